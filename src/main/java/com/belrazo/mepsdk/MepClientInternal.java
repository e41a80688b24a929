/*
 * Static layer behind the public client that links accounts by email or phone, tracks user
 * activity for session timeouts, registers push tokens, opens the main window and shows
 * session-expired dialogs. init wires process-wide local broadcast receivers, a meet launcher and
 * a plan-limit listener. A link request passes through linkWithEmail2 or linkWithPhoneNumber2,
 * which may first unlink locally and retry, or query the stored account's status through a link
 * callback. It then reaches linkWithEmailInternal or linkWithPhoneInternal, and finally
 * subscribeOrganization, which reports the result. Host callbacks are kept in static fields behind
 * paired setters and getters.
 */
package com.belrazo.mepsdk;

import support.core.account.AccountPrefs;
import support.core.module.ModuleRegistry;
import support.core.ui.UiEventHandler;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.ObservableField;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.util.LocalBoardUtils;
import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.ExtendedLimitListener;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.meetedit.MeetDetailsFragment;
import com.belrazo.mepsdk.receiver.HideDataReceiver;
import com.belrazo.mepsdk.selectmember.SelectMembersFragment;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.spi.module.Module;
import com.belrazo.spi.provider.Provider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ServiceLoader;

import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;
import org.parceler.Parcels;

public class MepClientInternal {
    private static final String TAG = "MEPClientInternal";
    /**
     * Created when the class loads, so it is bound to the looper of that thread;
     * checkSwitchConditions posts the account choice through it after leaving a meet.
     */
    private static Handler mainHandler = new Handler();
    /**
     * Session timeout in seconds, read by readSessionExpiredConfig2 only when the group supplies
     * no interval; 0 means unset.
     */
    public static long localSessionTimeout;

    /**
     * Host hooks kept in static fields: each stays null until its setter runs, and a later set
     * replaces the earlier listener.
     */
    private static QuickLinkListener quickLinkCallback;
    private static FileListener fileCallback;
    private static SessionListener sessionCallback;
    private static ErrorListener errorCallback;
    private static UriListener uriCallback;
    private static BinderSession accountCallback;

    /**
     * quick link clicked
     */
    public interface QuickLinkListener
    {
        void onQuickLinkSelected(final String id, BinderFolder folder, QuickLinkData data, Fragment fragment);
    }

    public interface FileListener
    {
        void onFileUriReady(Uri uri);
    }

    public interface UriListener
    {
        void onUriReady(Uri uri);
    }

    public interface SessionListener
    {
        void onSessionExpired();
    }

    /**
     * Wires the process-wide pieces in order: local receivers, the meet launcher, the UI event
     * handler and the plan-limit listener.
     */
    public static void init()
    {
        registerBroadcastReceivers();
        BinderAppManager.getInstance().setMeetLauncher(new ActivityNavigator.Launcher()
        {
            @Override
            public void launch(Context context, Bundle extras)
            {
                // A non-activity context is ignored, so a launch from a service or application
                // context opens nothing.
                if (context instanceof Activity) {
                    Class clazz = ActivityNavigator.getActivityClass(8);
                    UiUtils.startFragmentForResult(context, null, 133, clazz,
                            MeetDetailsFragment.class.getName(), extras, MeetDetailsFragment.TAG);
                }
            }
        });
        BinderAppManager.getInstance().setUiEventHandler(new UiEventHandler());
        // Only installs the limit listener; the dialogs appear later, when that listener's
        // callbacks fire.
        showBinderPlanLimitDialogs();
    }

    /**
     * The receivers go on the application-wide LocalBroadcastManager, so they only see
     * broadcasts sent inside this process.
     */
    private static void registerBroadcastReceivers()
    {
        HideDataReceiver hideDataReceiver = new HideDataReceiver();
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction(IntentActions.ACTION_HIDE_DATA);
        // Registration goes through MEPClient.application, so that field needs to be set before
        // init runs. The hide-data receiver is a new instance per call, while the other receivers
        // are the shared static ones.
        LocalBroadcastManager.getInstance(MEPClient.application).registerReceiver(hideDataReceiver, dataFilter);

        IntentFilter activityFilter = new IntentFilter();
        activityFilter.addAction(IntentActions.ACTION_USER_ACTIVE);
        LocalBroadcastManager.getInstance(MEPClient.application).registerReceiver(activityReceiver, activityFilter);


        IntentFilter openChatFilter = new IntentFilter();
        openChatFilter.addAction(IntentActions.ACTION_OPEN_CHAT);
        // a conversation's jump to another (Jump after a copy there) opens that one the same way
        openChatFilter.addAction(IntentActions.INTENT_JUMP_TO_BINDER);
        LocalBroadcastManager.getInstance(MEPClient.application).registerReceiver(chatOpenReceiver, openChatFilter);
        LocalBroadcastManager.getInstance(MEPClient.application).registerReceiver(inviteMembersReceiver,
                new IntentFilter(IntentActions.INVITE_MEMBERS));
    }

    private static void showBinderPlanLimitDialogs()
    {
        // Only onParticipantLeft and onMeetDurationExceeded act; every other event is accepted and
        // dropped.
        BinderSettings.setNetworkState(new ExtendedLimitListener()
        {
            @Override
            public void onDocumentUpdated(String binderId, long remaining, long extraDuration)
            {
            }

            @Override
            public void onParticipantJoined(String binderId, long extraDuration)
            {
            }

            @Override
            public void onParticipantRemoved(String binderId, long extraDuration)
            {
            }


            @Override
            public void onParticipantLeft(long remainingCount)
            {
                // Shown on the application context rather than an activity, with remainingCount
                // inserted into the upgrade message.
                MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                        BinderAppManager.formatString(
                                R.string.to_invite_more_than_x_participants_upgrade_your_plan
                                , remainingCount)
                        , null);
            }

            @Override
            public void onParticipantLimitExceeded(String binderId, long extraDuration)
            {
            }

            @Override
            public void onMeetDurationExceeded(long extraDuration)
            {
                // With the epoch as the reference, a date extraDuration milliseconds after it is
                // formatted as PrettyTime's relative phrase for that span, and that phrase is
                // placed in the message.
                PrettyTime pt = new PrettyTime(new Date(0L));
                String extra = pt.format(new Date(extraDuration));

                MXAlertDialog.showAlert(BinderAppManager.getAppContext()
                        , BinderAppManager.formatString(R.string.to_schedule_longer_than_upgrade_your_plan, extra)
                        , null);
            }

            @Override
            public void onMeetStarted()
            {
            }

            @Override
            public void onMeetEnded()
            {
            }

            @Override
            public void onParticipantMuted(long extra)
            {
            }

            @Override
            public void onConnected()
            {
            }

            @Override
            public void onDisconnected(String message, long timestamp)
            {
            }
        });
    }

    /**
     * Each user-active broadcast stamps the current wall-clock time as the last activity through
     * updateLastActiveTime.
     */
    private static BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (IntentActions.ACTION_USER_ACTIVE.equals(action)) {
                updateLastActiveTime(System.currentTimeMillis());
            }
        }
    };

    private static BroadcastReceiver chatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (IntentActions.ACTION_OPEN_CHAT.equals(action) || IntentActions.INTENT_JUMP_TO_BINDER.equals(action)) {
                // An unwrapped value that comes back null is passed on as null, not converted, so
                // the folder intent may be built with no binder or no folder.
                UserBinderVO userBinderVO = Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
                BinderFolderVO folderVO = Parcels.unwrap(intent.getParcelableExtra("BinderFolderVO"));
                Intent mIntent = OpenChat.ChatActivity.getFolderIntent(context,
                        userBinderVO != null ? userBinderVO.toUserBinder() : null,
                        folderVO != null ? folderVO.toBinderFolder() : null);
                mIntent.putExtra("remove_conversation_fragment", true);
                context.startActivity(mIntent);
            }
        }
    };

    /**
     * Opens the member picker a search filter asks for: in a search inside one binder the binder's
     * members (SelectMembersFragment), else the contact picker; the picks come back as an event.
     * Started from the SDK's application (the broadcast manager keeps the first context it got).
     */
    private static BroadcastReceiver inviteMembersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra("binder_search", false)) {
                UiUtils.startFragment(MEPClient.application, ActivityNavigator.getActivityClass(8),
                        SelectMembersFragment.class.getName(), intent.getExtras(), SelectMembersFragment.TAG);
            } else {
                // All of the broadcast's extras are copied over. FLAG_ACTIVITY_NEW_TASK is needed
                // because an Application context has no task of its own to start the activity
                // into.
                MEPClient.application.startActivity(new Intent(MEPClient.application, InviteActivity.class)
                        .putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    };

    /**
     * Runs the login with no pre-checks. On success it refreshes the theme, records the server
     * domains and the email, clears the base domain's session timeout, and hands the callback to
     * subscribeOrganization, which reports completion. A login failure goes straight to callback
     * with the login's own code and message.
     */
    static void linkWithEmailInternal(final String email,
                                      final String password,
                                      final String deviceId,
                                      final boolean forceLink, final ApiCallback<Void> callback)
    {
        // The phone slot is null here; linkWithPhoneInternal fills that slot and leaves the email
        // slot null instead.
        InteractorFactory.getInstance().makeLoginInteractor().login(email, null, password, deviceId, forceLink, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void object)
            {
                ThemeManager.getInstance().refresh();
                Log.i(TAG, "linkWithEmail: success");
                LastUserPrefs.saveDomains(BinderAppManager.getAppContext(),
                        ChatClientDelegateImpl.getInstance().getBaseDomain(),
                        ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                        ChatClientDelegateImpl.getInstance().getWssDomain());
                // linkWithEmail2 compares the next request's email with this stored value to
                // decide whether to unlink first.
                LastUserPrefs.saveEmail(BinderAppManager.getAppContext(), email);
                AccountManager.removeSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());
                subscribeOrganization(callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg)
            {
                Log.w(TAG, "linkWithEmail: onError() called with: errorCode = {}, errorMsg = {}", errorCode,
                        errorMsg);
                // The login error is passed through as is, with no code conversion, unlike
                // openLiveChat and registerNotification.
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }


        });
    }

    /**
     * Mirrors linkWithEmailInternal with the email slot null. On success it stores the phone
     * number, which linkWithPhoneNumber2 compares on the next request.
     */
    static void linkWithPhoneInternal(final String phoneNumber,
                                      final String password,
                                      final String deviceId,
                                      final boolean forceLink,
                                      final ApiCallback<Void> callback)
    {
        InteractorFactory.getInstance().makeLoginInteractor().login(null, phoneNumber, password, deviceId, forceLink, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void object)
            {
                ThemeManager.getInstance().refresh();
                Log.i(TAG, "linkWithPhoneNumber: success");
                LastUserPrefs.saveDomains(BinderAppManager.getAppContext(),
                        ChatClientDelegateImpl.getInstance().getBaseDomain(),
                        ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                        ChatClientDelegateImpl.getInstance().getWssDomain());
                LastUserPrefs.savePhoneNumber(BinderAppManager.getAppContext(), phoneNumber);
                AccountManager.removeSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());
                subscribeOrganization(callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg)
            {
                Log.w(TAG, "linkWithPhoneNumber: onError() called with: errorCode = {}, errorMsg = {}",
                        errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * subscribe the current user's organization, if any, before reporting success
     */
    private static void subscribeOrganization(final ApiCallback<Void> callback)
    {
        // A user with no org id completes at once; otherwise completion waits for the org entity
        // to report back.
        if (!TextUtils.isEmpty(SessionManager.getInstance().getCurrentUser().getOrgId())) {
            final OrgEntity org = new OrgEntity(SessionManager.getInstance(),
                    SessionManager.getInstance().getCurrentUser().getOrgId());
            // The error and the subscribed outcomes both clean up the entity and report success,
            // so an org failure never fails the link. Group updates that arrive before then are
            // ignored.
            org.addListener(new OrgEntity.OrgListener() {
                @Override
                public void onError(int errorCode, String message)
                {
                    Log.i(TAG, "subscribe: errorCode={}, message={}", errorCode, message);
                    org.cleanup();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onGroupSubscribed()
                {
                    org.cleanup();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onGroupUpdated()
                {
                }
            });
        } else if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Brings up an activity of tClass, reusing an existing instance where it can. If context is
     * already such an activity, it is recreated. If a tracked instance exists and isCleanTop is
     * set, that instance is recreated, others are optionally finished, and nothing new starts. If
     * an instance exists without isCleanTop, the activities above it are finished and then intent
     * is started. With no instance, intent is simply started. finishOthers then closes all tracked
     * activities except those of tClass.
     */
    private static <T extends Activity> void showMepWindowInternal(Context context, Class<T> tClass,
                                                                   boolean isCleanTop, Intent intent,
                                                                   boolean finishOthers)
    {
        Log.d(TAG, "internalShowMEPWindow: context={}, tClass={}, refresh={}, finishActivities={}",
                context, tClass, isCleanTop, finishOthers);

        if (tClass.isInstance(context)) {
            ((Activity) context).recreate();
        } else {
            Activity existedDashboardActivity2 = ActivityTracker.getInstance().findActivity(tClass);
            Log.d(TAG, "internalShowMEPWindow: activity={}", existedDashboardActivity2);
            if (existedDashboardActivity2 != null && isCleanTop) {
                Log.d(TAG, "internalShowMEPWindow: recreate current activity");
                existedDashboardActivity2.recreate();
                if (finishOthers) {
                    ActivityTracker.getInstance().finishActivitiesExcept(tClass);
                }

                // Returning here keeps intent from being started on top of the instance that was
                // just recreated.
                return;
            }

            if (existedDashboardActivity2 != null) {
                ActivityTracker.getInstance().finishActivitiesAbove(existedDashboardActivity2);
            }

            context.startActivity(intent);

            if (finishOthers) {
                ActivityTracker.getInstance().finishActivitiesExcept(tClass);
            }
        }
    }

    /**
     * True only when the intent names a non-empty user id equal to the signed-in user's id; an
     * intent carrying no id never matches.
     */
    public static boolean isCurrentUserIntent(Intent intent)
    {
        String userId = getUserIdFromIntent(intent);
        return !TextUtils.isEmpty(userId) && TextUtils.equals(userId, BinderAppManager.getUserId());
    }

    /**
     * Reads "user_id" first and falls back to "userId" when that is empty; a null intent gives
     * null.
     */
    public static String getUserIdFromIntent(Intent intent) {
        String userId = null;
        if (intent != null) {
            userId = intent.getStringExtra("user_id");
            if (TextUtils.isEmpty(userId)) {
                userId = intent.getStringExtra("userId");
            }
        }
        return userId;
    }

    /**
     * In multi-site mode the time is kept per base domain through AccountManager; otherwise it
     * goes under a single shared preference key.
     */
    static void updateLastActiveTime(long now)
    {
        // update timestamp
        if (AppUtils.isSiteNameEnabled(MEPClient.application)) {
            AccountManager.setLastActiveTimestamp(ChatClientDelegateImpl.getInstance().getBaseDomain(), now);
        } else {
            SharedPrefsUtils.putPreference(MEPClient.application,
                    "last_active_timestamp",
                    now);
        }
    }

    /**
     * An intent for another user, or with no user id, never counts as timed out. In multi-site
     * mode the check uses the domain of the stored account matching the intent's user, and returns
     * false when no such account exists. In single-site mode it uses the current base domain.
     */
    public static boolean isSessionTimedOutForIntent(Intent intent)
    {
        if (!isCurrentUserIntent(intent)) {
            return false;
        }

        boolean isCurrentSessionTimedOut;
        if (AppUtils.isSiteNameEnabled(MEPClient.application)) {
            AccountEntity accountEntity = getAccountFromIntent(intent);
            if (accountEntity != null) {
                isCurrentSessionTimedOut = AccountManager.isSessionTimedOut(accountEntity.getDomain());
            } else {
                isCurrentSessionTimedOut = false;
            }
        } else {
            isCurrentSessionTimedOut =
                    AccountManager.isSessionTimedOut(ChatClientDelegateImpl.getInstance().getBaseDomain());
        }
        Log.d(TAG, "isCurrentSessionTimeout: timeout={}", isCurrentSessionTimedOut);
        return isCurrentSessionTimedOut;
    }

    /**
     * Returns null when no accounts are stored; otherwise it returns the stored account whose user
     * id matches the intent, which may also be null.
     */
    public static AccountEntity getAccountFromIntent(Intent intent)
    {
        if (AccountPrefs.hasAccounts(MEPClient.application)) {
            AccountInteractorImpl interactor = new AccountInteractorImpl();
            return interactor.findAccountByUserId(getUserIdFromIntent(intent));
        }
        return null;
    }

    /**
     * link with email
     *
     * @param email            email
     * @param password         password
     * @param verificationCode verification code
     * @param forceLink        flag indicates if switch.
     * @param callback         link callback
     */
    public static void linkWithEmail2(final String email, final String password,
                                      final String verificationCode, final boolean forceLink,
                                      final ApiCallback<Void> callback)
    {
        Log.i(TAG, "linkWithEmail() called");
        MEPClient.ensureInitialized();
        String localEmail = LastUserPrefs.getEmail(BinderAppManager.getAppContext());
        // When already linked, a different non-empty stored email leads to a local unlink, a prefs
        // wipe and a fresh call. The same email, or no stored email, reports success without
        // logging in again. When not linked and accounts are stored, the base domain's account
        // status is queried first so that a logged-out entry can be removed before login.
        // Otherwise login runs directly.
        if (MEPClient.isLinked()) {
            boolean emailChanged = !TextUtils.isEmpty(localEmail)
                    && !TextUtils.equals(localEmail, email);
            if (emailChanged) {
                // from A to B
                MEPClient.localUnlink(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void object)
                    {
                        LastUserPrefs.clear(BinderAppManager.getAppContext());
                        // Re-runs the whole decision after the unlink; if the unlink fails, its
                        // error goes to callback instead and nothing is retried.
                        linkWithEmail2(email, password, verificationCode, forceLink, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg)
                    {
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                });
            } else if (callback != null) {
                // The requested account is already linked, so success is reported without a server
                // round trip.
                callback.onCompleted(null);
            }
        } else {
            boolean hasLastUser = AccountPrefs.hasAccounts(BinderAppManager.getAppContext());
            if (hasLastUser) {
                String lastUserDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
                // EmailLinkCallback receives the status of the account stored for the current base
                // domain and decides whether to remove it before logging in.
                AccountManager.getInstance().queryAccountStatusByDomain(lastUserDomain,
                        new EmailLinkCallback(email, password, verificationCode, forceLink,
                                callback));
            } else {
                linkWithEmailInternal(email, password, verificationCode, forceLink, callback);
            }
        }
    }

    /**
     * Logs out the stored account for domain, and reports MEPInvalidAccountError when no account
     * is stored for it. The switched and removed outcomes forward to onLastAccountRemoved, so all
     * three success paths end in cb.onCompleted.
     */
    public static void logoutAccount(String domain, final ApiCallback<Void> cb)
    {
        AccountEntity account = AccountManager.getInstance().getAccountByDomain(domain);
        if (account == null) {
            if (cb != null) {
                cb.onError(MEPErrorCode.MEPInvalidAccountError.getErrorCode(), MEPErrorCode.MEPInvalidAccountError.getMessage());
            }
            return;
        }
        AccountManager.getInstance().logoutAccount(account, new AccountManager.AccountListener() {
            @Override
            public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
                onLastAccountRemoved(oldAccount);
            }

            @Override
            public void onAccountRemoved(AccountEntity account) {
                onLastAccountRemoved(account);
            }

            @Override
            public void onLastAccountRemoved(AccountEntity account) {
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (cb != null) {
                    cb.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * link with phone
     *
     * @param phoneNumber      phone number
     * @param password         password
     * @param verificationCode verification code
     * @param forceLink        flag indicates if switch.
     * @param callback         link callback
     */
    public static void linkWithPhoneNumber2(final String phoneNumber, final String password,
                                            final String verificationCode, final boolean forceLink,
                                            final ApiCallback<Void> callback)
    {
        Log.i(TAG, "linkWithPhoneNumber() called");
        MEPClient.ensureInitialized();
        // Same decision tree as linkWithEmail2, keyed on the stored phone number; the status query
        // goes through PhoneLinkCallback and the login through linkWithPhoneInternal.
        String localPhoneNumber = LastUserPrefs.getPhoneNumber(BinderAppManager.getAppContext());
        if (MEPClient.isLinked()) {
            boolean phoneChanged = !TextUtils.isEmpty(localPhoneNumber)
                    && !TextUtils.equals(localPhoneNumber, phoneNumber);
            if (phoneChanged) {
                // from A to B
                MEPClient.localUnlink(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void object)
                    {
                        LastUserPrefs.clear(BinderAppManager.getAppContext());
                        linkWithPhoneNumber2(phoneNumber, password, verificationCode, forceLink,
                                callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg)
                    {
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (AccountPrefs.hasAccounts(BinderAppManager.getAppContext())) {
                // switch account
                String lastUserDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
                AccountManager.getInstance().queryAccountStatusByDomain(lastUserDomain,
                        new PhoneLinkCallback(phoneNumber, password, verificationCode, forceLink,
                                callback));
            } else {
                linkWithPhoneInternal(phoneNumber, password, verificationCode, forceLink,
                        callback);
            }
        }
    }

    /**
     * True when a non-empty domain differs from the base domain, or when mdomain and wsdomain are
     * both given and either differs from the current HTTPS or WSS domain. Example: domain empty,
     * mdomain equal, wsdomain different gives true. If wsdomain is empty, the pair is ignored and
     * only domain counts.
     */
    public static boolean isDomainChanged(String domain, String mdomain, String wsdomain)
    {
        boolean domainChanged = !TextUtils.isEmpty(domain)
                && !TextUtils.equals(domain, ChatClientDelegateImpl.getInstance().getBaseDomain());

        if (!TextUtils.isEmpty(mdomain) && !TextUtils.isEmpty(wsdomain)
                && (!TextUtils.equals(mdomain, ChatClientDelegateImpl.getInstance().getHttpsDomain())
                || !TextUtils.equals(wsdomain, ChatClientDelegateImpl.getInstance().getWssDomain()))) {
            domainChanged = true;
        }

        return domainChanged;
    }

    /**
     * Returns whether a module is registered for className after the call. On a registry miss, the
     * ServiceLoader provider for the mapped class creates one, which is stored under className.
     * With no provider, the registry is left unchanged and the method returns false.
     */
    public static final boolean loadModule(String className)
    {
        Class<?> clazz = ModuleRegistry.getModuleClass(className);
        Module module = ModuleRegistry.getModule(clazz);
        if (module == null) {
            Log.i(TAG, "load: create fresh module");
            ServiceLoader<?> sl = ServiceLoader.load(clazz, clazz.getClassLoader());
            if (sl.iterator().hasNext()) {
                // Only the first provider found is used; any others are never consulted.
                Provider provider = (Provider) sl.iterator().next();
                module = provider.create();
                ModuleRegistry.putModule(className, module);
            }
        }

        Log.i(TAG, "load: module={}", module);
        return module != null;
    }

    /**
     * Reports completion as soon as the open is requested, without waiting for the chat screen to
     * appear.
     */
    private static void openChatRoom(final String binderID, final ApiCallback<Void> callback)
    {
        MEPClient.openChat(binderID, 0L, null);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * start live chat for channel with validation
     * <p>
     * If the channel doesn't have a chat room yet, one is created first; the chat room is then opened.
     *
     * @param channel  The support channel
     * @param callback result
     */
    public static void openLiveChat(final BinderItem channel, final ApiCallback<Void> callback)
    {
        // A null channel fails with MEPObjectNotFoundError before the live-chat check runs.
        if (channel == null) {
            Log.w(TAG, "openLiveChat: {}", "invalid channel");
            if (callback != null) {
                callback.onError(MEPErrorCode.MEPObjectNotFoundError.getErrorCode(),
                        "invalid channel");
            }
            return;
        }

        // A true result ends the request here; any report to callback on that path comes from
        // checkLiveChatAllowed.
        if (MEPClient.checkLiveChatAllowed(callback)) {
            return;
        }

        // A channel with no binder id gets a new board created from its sequence, and that board
        // is opened by the id it returns; a channel that has an id is opened directly.
        if (channel == null || TextUtils.isEmpty(channel.getBinderId())) {
            LocalBoardUtils.createAcdBoard(new ResultCallback<String>() {
                @Override
                public void onCompleted(final String id)
                {
                    openChatRoom(id, callback);
                }

                @Override
                public void onError(int errorCode, String message)
                {
                    Log.e(TAG, "errorCode=" + errorCode + ", message=" + message);
                    if (callback != null) {
                        // Two-step conversion: the internal code is first mapped to an SDK code,
                        // then into the mepsdk range by convertErrorCode.
                        callback.onError(convertErrorCode(ErrorCodeUtils
                                .convertToSDKErrorCode(errorCode)), message);
                    }
                }
            }, "", channel.getSequence());
        } else {
            openChatRoom(channel.getBinderId(), callback);
        }
    }

    /**
     * Shorthand for registerNotification with no transaction channel and no result callback.
     */
    public static void registerDeviceToken(String userId, String deviceToken, String channelId,
                                           String clickAction)
    {
        registerNotification(userId, deviceToken, channelId, null, clickAction,
                null);
    }

    /**
     * Sends the push token along with an FCM extra from createFcmNotificationInfo. An empty token
     * returns at once and never calls apiCallback.
     */
    public static void registerNotification(final String userId, String deviceToken,
                                            String channelId, String tchannelId,
                                            String clickAction,
                                            final ApiCallback<Void> apiCallback)
    {
        if (TextUtils.isEmpty(deviceToken)) {
            Log.e(TAG, "registerNotification: no device token!");
            return;
        }
        // The package is null when the application is not set; the extra then carries no
        // restricted package either.
        String pkgName = MEPClient.application == null ? null :
                MEPClient.application.getPackageName();
        String extra = createFcmNotificationInfo(MEPClient.application, channelId, tchannelId,
                clickAction);
        boolean multiAccounts = false;
        Log.i(TAG, "registerNotification: extra={}", extra);

        // Per-account updates only log their responses, and completion is reported right after the
        // requests are issued, not when the server answers.
        if (AppUtils.isSiteNameEnabled(MEPClient.application)) {
            if (TextUtils.isEmpty(userId)) {
                Log.d(TAG, "registerNotification: update all accounts");
                AccountInteractorImpl interactor = new AccountInteractorImpl();
                List<AccountEntity> accountEntities = interactor.listAccounts();
                // With exactly one stored account this stays false, so the global update below
                // also runs and reports the result.
                multiAccounts = accountEntities.size() > 1;
                for (AccountEntity account : accountEntities) {
                    SessionManager.getInstance().updateDeviceTokenWithAccount(account.getId(), deviceToken, null, extra, pkgName,
                            new ApiClient.ResponseCallback() {
                                @Override
                                public void onResponse(Response resp, String s)
                                {
                                    Log.d(TAG, "updateDeviceTokenWithAccount: response={}", resp);
                                }
                            });
                }
                if (multiAccounts && apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            } else {
                Log.d(TAG, "registerNotification: accountId={}", userId);
                SessionManager.getInstance().updateDeviceTokenWithAccount(userId, deviceToken, null, extra, pkgName,
                        new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(Response resp, String s)
                            {
                                Log.d(TAG, "updateDeviceTokenWithAccount: response={}", resp);
                            }
                        });
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }
        }

        Log.d(TAG, "registerNotification: hasMultiAccts={}", multiAccounts);
        // Reached with an empty userId outside multi-site mode, or in multi-site mode with at most
        // one stored account. Only on this path does apiCallback hear the real server success or
        // failure.
        if (!multiAccounts && TextUtils.isEmpty(userId)) {

            SessionManager.getInstance().updateDeviceToken(deviceToken, null, extra, pkgName, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(Response resp, String s)
                {
                    // Only a SUCCESS status completes. Any other status reports the server's
                    // message with its code mapped server to SDK to mepsdk, as in openLiveChat.
                    if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
                        if (apiCallback != null) {
                            apiCallback.onCompleted(null);
                        }
                    } else {
                        if (apiCallback != null) {
                            int code = ErrorCodeUtils.convertToSDKErrorCode(resp.getErrorCode());
                            int eCode = convertErrorCode(code);
                            apiCallback.onError(eCode, resp.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * create notification extra string
     */
    static String createFcmNotificationInfo(Context context, String notiChid, String tchId,
                                            String clickAction)
    {
        Log.i(TAG, "createFcmNotificationInfo: notificationChannelId={}, transactionChannelId={}," +
                " clickAction={}", notiChid, tchId, clickAction);
        // Builds, for example,
        // {"restricted_package_name":"pkg","notification":{"click_action":"OPEN","android_channel_id":"chat"}}.
        // Empty channel ids are left out, and so is the package when context is null.
        String packageName = context == null ? null : context.getPackageName();
        JSONObject extra = new JSONObject();
        try {
            if (!TextUtils.isEmpty(packageName)) {
                extra.put("restricted_package_name", packageName);
            }
            JSONObject noti = new JSONObject();
            // A null clickAction leaves the key out, since JSONObject.put removes the mapping when
            // the value is null.
            noti.put("click_action", clickAction);
            if (!TextUtils.isEmpty(notiChid)) {
                noti.put("android_channel_id", notiChid);
            }
            if (!TextUtils.isEmpty(tchId)) {
                noti.put("android_transaction_channel_id", tchId);
            }
            extra.put("notification", noti);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return extra.toString();
    }

    /**
     * create notification channel for push notification, if necessary
     *
     * @param context context
     * @param chId    channel id
     * @param chName  channel name
     */
    public static void createNotificationChannel2(Context context, String chId, String chName)
    {
        // Notification channels exist from Android O (API 26), so below that this does nothing.
        // Creating a channel again with an existing id does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "createNotificationChannel: channelId={}, name={}", chId, chName);
            int id = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel curChannel = new NotificationChannel(chId, chName, id);
            curChannel.setDescription(null);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(curChannel);
        }
    }

    /**
     * Delegates unchanged to createNotificationChannel2.
     */
    public static void createNotificationChannel(Context context, String chId, String chName)
    {
        createNotificationChannel2(context, chId, chName);
    }

    /**
     * convert old error code to mepsdk error code
     *
     * @param errorCode old error code
     * @return mepsdk error code
     */
    public static int convertErrorCode(int errorCode)
    {
        // Many-to-one table. For example 3, 4, 8 and 10 all give 107, 6 gives 102, and any value
        // outside 1 to 11 (0, negatives, 12 and up) falls to 108.
        switch (errorCode) {
            case 1:
                return 103;
            case 2:
            case 5:
                return 104;
            case 3:
            case 4:
            case 8:
            case 10:
                return 107;
            case 6:
                return 102;
            case 7:
            case 9:
                return 105;
            case 11:
                return 106;
            default:
                return 108;
        }
    }


    /**
     * Returns null when the activity has no content view, so callers need to check the result
     * before using it.
     */
    public static Snackbar createSwitchingSnackbar(Activity dashboardActivity)
    {
        View rootView = dashboardActivity.findViewById(android.R.id.content);
        if (rootView != null) {
            return SnackbarUtils.makeSnackbar(dashboardActivity, rootView,
                    dashboardActivity.getString(R.string.switching),
                    0, true);
        }
        return null;
    }

    /**
     * With no meet in progress, the account is selected at once. During a meet, the user is asked
     * to end it: confirming leaves the meet and then selects the account whether leaving succeeded
     * or failed, and any other button calls onCancel.
     */
    public static void checkSwitchConditions(final Context dashboardActivity,
                                             final AccountEntity entity,
                                             final AccountSwitchListener callback)
    {
        Log.d(TAG, "checkSwitchConditions: ");

        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "safeSwitchAccount: meet existing");
            CommonUiUtils.showEndCurrentMeetDialog(dashboardActivity, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ProgressHud.show(dashboardActivity);
                    LiveMeetManager.getInstance().leaveMeet2(new MeetCallback<Void>() {
                        @Override
                        public void onCompleted(Void result)
                        {
                            ProgressHud.dismiss();
                            if (callback != null) {
                                // Success is posted through mainHandler, while the failure path
                                // below calls onAccountSelected directly on whatever thread
                                // reports the failure.
                                mainHandler.post(() -> {
                                    callback.onAccountSelected(entity);
                                });
                            }
                        }

                        @Override
                        public void onFailed(MeetError error)
                        {
                            ProgressHud.dismiss();
                            if (callback != null) {
                                callback.onAccountSelected(entity);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        Log.d(TAG, "checkSwitchConditions: cancel switching");
                        callback.onCancel();
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onAccountSelected(entity);
            }
        }
    }

    public static void setUriCallback(UriListener uriListener)
    {
        uriCallback = uriListener;
    }

    public static UriListener getUriCallback()
    {
        return uriCallback;
    }

    public static void setSessionCallback(SessionListener listener)
    {
        sessionCallback = listener;
    }

    public static SessionListener getSessionCallback()
    {
        return sessionCallback;
    }

    /**
     * 0 means no activity has been recorded yet; isSessionTimedOut treats that as never timed out.
     * Reads the key updateLastActiveTime writes: per base domain in multi-account mode.
     */
    static long getLastActiveTime()
    {
        // The cast expects a Long under the key; the 0L default covers a missing key.
        return (Long) SharedPrefsUtils.getPreference(MEPClient.application,
                AppUtils.isSiteNameEnabled(MEPClient.application) ? String.format("%s.last_active_ts", ChatClientDelegateImpl.getInstance().getBaseDomain()) : "last_active_timestamp", 0L);
    }

    public interface AccountSwitchListener
    {
        void onCancel();

        void onAccountSelected(AccountEntity entity);
    }

    public static void setAccountCallback(BinderSession binderSession)
    {
        accountCallback = binderSession;
    }

    public static BinderSession getAccountCallback()
    {
        return accountCallback;
    }

    public static void setQuickLinkCallback(QuickLinkListener callback)
    {
        quickLinkCallback = callback;
    }

    public static QuickLinkListener getQuickLinkCallback()
    {
        return quickLinkCallback;
    }

    public static Fragment createMeetFragment(final UserBinder userBinder,
                                              final ActionListener callback)
    {
        return MeetDetailsFragment.newInstance(userBinder, callback, true);
    }

    /**
     * Log In starts the login activity, carrying nextTaskIntent and the account's domain. Dismiss
     * logs the account out with no listener. Both then call dismissListener with a null dialog.
     * account needs to be non-null, because its brand name is read to build the title.
     */
    public static void showSessionExpiredActivityDialog(final Activity activity,
                                                        final AccountEntity account,
                                                        final Intent nextTaskIntent,
                                                        final DialogInterface.OnDismissListener dismissListener)
    {
        Log.d(TAG, "showSessionExpiredActivityDialog: activity={}, a={}", activity, account);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredActivityDialog: invalid context!");
            return;
        }

        MXAlertDialog
                .showDialogWithCallbacks(activity,
                        BinderAppManager.formatString(R.string.Brand_name_Session_expired,
                                account.getBrandName()),
                        BinderAppManager.getString(R.string.To_continue_please_log_in_again),
                        R.string.Log_In, R.string.Dismiss,
                        new MXAlertDialog.PositiveCallback() {
                            @Override
                            public void onPositive()
                            {
                                Class<?> loginActivityClass =
                                        ActivityNavigator.getActivityClass(23);
                                Intent loginIntent =
                                        new Intent(activity, loginActivityClass);
                                loginIntent.putExtra("next_task_intent", nextTaskIntent);
                                loginIntent.putExtra("domain", account.getDomain());
                                activity.startActivity(loginIntent);

                                if (dismissListener != null) {
                                    dismissListener.onDismiss(null);
                                }
                            }

                            @Override
                            public void onDismiss()
                            {
                                AccountManager.getInstance().logoutAccount(account, null);
                                if (dismissListener != null) {
                                    dismissListener.onDismiss(null);
                                }
                            }
                        });
    }

    public static void setFileCallback(FileListener fileListener)
    {
        fileCallback = fileListener;
    }

    public static FileListener getFileCallback()
    {
        return fileCallback;
    }

    /**
     * These getters hand out shared observable fields, so a change made through any holder is seen
     * by every observer.
     */
    public static ObservableField<Boolean> getLoadingState()
    {
        return FeatureConfig.sharedFlag;
    }

    public static ObservableField<Boolean> getOnlineState()
    {
        return MeetFeatureFlags.userPresence;
    }

    public static ObservableField<Boolean> getStatusState()
    {
        return MeetFeatureFlags.showOooOnly;
    }

    public interface ErrorListener
    {
        void onErrorCode(int errorCode);

        /**
         * The signed-in user's org has no paid subscription (canceled or expired).
         */
        void onBillingExpired();
    }

    /**
     * The host's holder of meeting settings; the home window refreshes it when the org's meeting
     * settings change. Null while the host has none.
     */
    public interface MeetingSettingsHolder
    {
        void refresh();
    }

    private static MeetingSettingsHolder meetingSettingsHolder;

    public static MeetingSettingsHolder getMeetingSettingsHolder()
    {
        return meetingSettingsHolder;
    }

    public static void setErrorCallback(ErrorListener callback)
    {
        errorCallback = callback;
    }

    public static ErrorListener getErrorCallback()
    {
        return errorCallback;
    }

    public static void clearSession()
    {
        MEPClient.ensureInitialized();
    }

    /**
     * Non-cancelable, so only the two buttons close it; both forward to clickListener with their
     * button id. Unlike the account variant, starting a login is left to clickListener. Returns
     * null for a null activity.
     */
    public static AlertDialog showSessionExpiredDialog(Activity activity, Intent intent,
                                                       DialogInterface.OnClickListener clickListener,
                                                       DialogInterface.OnDismissListener dismissListener)
    {
        Log.d(TAG, "showSessionExpiredDialog: activity={}", activity);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }

        TintedAlertDialogBuilder alertDialog = new TintedAlertDialogBuilder(activity);
        alertDialog.setTitle(BinderAppManager.getString(R.string.session_expired))
                .setMessage(BinderAppManager.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(BinderAppManager.getString(R.string.Log_In),
                        (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click positive button");
                            if (clickListener != null) {
                                clickListener.onClick(dialog, which);
                            }
                        })
                .setNegativeButton(BinderAppManager.getString(R.string.Dismiss),
                        (dialog, which) -> {
                            dialog.dismiss();
                            if (clickListener != null) {
                                clickListener.onClick(dialog, which);
                            }
                        }).setCancelable(false);
        AlertDialog dialog = alertDialog.show();
        // dismissListener is attached to the dialog after show() and fires however the dialog
        // closes.
        dialog.setOwnerActivity(activity);
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    /**
     * Needs both activity and account, otherwise it returns null and shows nothing. Log In
     * dismisses the dialog, starts the login activity with nextTaskIntent and the domain, then
     * calls onClick. Dismiss logs the account out, calls onClick, then dismisses, which fires
     * dismissListener.
     */
    public static AlertDialog showSessionExpiredDialogForAccount(final Activity activity,
                                                                 final AccountEntity account, final Intent nextTaskIntent,
                                                                 DialogInterface.OnClickListener onClick,
                                                                 DialogInterface.OnDismissListener dismissListener)
    {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, a={}", activity, account);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }

        if (account == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
            return null;
        }

        String title = account.getBrandName();
        String domain = account.getDomain();

        TintedAlertDialogBuilder alertDialog = new TintedAlertDialogBuilder(activity);
        Log.d(TAG, "showSessionExpiredDialog: brandName={}, domain={}", title, domain);
        alertDialog.setTitle(BinderAppManager.formatString(R.string.Brand_name_Session_expired, title))
                .setMessage(BinderAppManager.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(BinderAppManager.getString(R.string.Log_In),
                        (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click positive button");
                            dialog.dismiss();
                            Class<?> loginActiviy =
                                    ActivityNavigator.getActivityClass(23);
                            Intent loginIntent = new Intent(activity, loginActiviy);
                            loginIntent.putExtra("next_task_intent", nextTaskIntent);
                            loginIntent.putExtra("domain", domain);
                            activity.startActivity(loginIntent);
                            if (onClick != null) {
                                onClick.onClick(dialog, which);
                            }

                        })
                .setNegativeButton(BinderAppManager.getString(R.string.Dismiss),
                        (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click negative button");
                            if (account != null) {
                                AccountManager.getInstance().logoutAccount(account, null);
                            }
                            if (onClick != null) {
                                onClick.onClick(dialog, which);
                            }
                            dialog.dismiss();
                        }).setCancelable(false);

        AlertDialog dialog = alertDialog.show();
        dialog.setOwnerActivity(activity);
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    public static void showMainWindow(Context context, boolean refresh, boolean finishOthers)
    {
        // The group's dashboard setting picks DashboardActivity or MainActivity; the reuse and
        // recreate logic lives in showMepWindowInternal.
        if (CoreSdk.getInstance().getGroupManager().getGroup().isDashboardEnabled()) {
            showMepWindowInternal(context, DashboardActivity.class, refresh,
                    DashboardActivity.createIntent(context), finishOthers);
        } else {
            showMepWindowInternal(context, MainActivity.class, refresh, MainActivity.newIntent
                    (context), finishOthers);
        }
    }

    /**
     * Same as showWindow(context, false): no forced recreate, and all other tracked activities are
     * finished.
     */
    public static void showWindow(Context context)
    {
        showWindow(context, false);
    }

    public static void showWindow(Context context, boolean refresh)
    {
        showMainWindow(context, refresh, true);
    }

    /**
     * check if session timed out
     *
     * @return timeout or not
     */
    public static boolean isSessionTimedOut()
    {
        // A last-active time of zero never times out. Example: an interval of 1800 s becomes
        // 1,800,000 ms; last active at 1,000,000 with now at 2,800,000 gives a gap of exactly
        // 1,800,000, which counts as timed out because the test is >=.
        long lastActiveTime = MEPClient.getLastActiveTimestamp();
        long expired3 = readSessionExpiredConfig2();
        Log.d(TAG, "calcSessionTimedOut: lastActiveTime={}, timeout={}", lastActiveTime,
                expired3);
        long s = System.currentTimeMillis();

        return lastActiveTime != 0 && s - lastActiveTime >= expired3;
    }

    /**
     * Takes the group's interval in seconds, or else localSessionTimeout, and converts it to
     * milliseconds. Example: group 0 and local 600 give 600,000 ms. When both are 0, the fixed
     * fallback is returned as is, without the ×1000 scaling.
     */
    private static long readSessionExpiredConfig2()
    {
        long interval = CoreSdk.getInstance().getGroupManager().getGroup().getSessionTimeoutInterval();
        if (interval == 0L) {
            Log.d(TAG, "readSessionExpiredConfig: use local config");
            interval = localSessionTimeout;
        }

        if (interval == 0L) {
            interval = 3000000000L;
        } else {
            interval = interval * 1000;
        }

        Log.v(TAG, "readSessionExpiredConfig() return {} seconds", String.valueOf(interval / 1000));
        return interval;
    }

    /**
     * Checks run in order and the first failure returns false: meet ended, another meet in
     * progress, user not online, permissions missing, then an ongoing phone call for UC meets.
     */
    public static boolean canAcceptMeet(UserBinder userBinder)
    {
        if (userBinder.isMeetEnded()) {
            Log.d(TAG, "canAccept: meet ended");
            return false;
        }

        if (LiveMeetManager.isMeetInProgress()) {
            Log.d(TAG, "canAccept: already in a meet");
            return false;
        }

        if (SessionManager.getInstance().getUserState() != ApiClient.UserState.ONLINE) {
            Log.d(TAG, "canAccept: user offline");
            return false;
        }

        Context context = BinderAppManager.getAppContext();
        List<String> permissions = new ArrayList<>();
        // The permission list depends on flags. For example, with auto-join off, a non-UC meet and
        // auto-video on, only CAMERA is checked; with both flags off and a non-UC meet, the list
        // is empty.
        if (MeetFeatureFlags.isVoipAutoJoinAllowed() || userBinder.isUCMeet()) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (MeetFeatureFlags.isAutoStartVideoAllowed()) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (!PermissionHelper.hasPermissions(context, permissions.toArray(new String[0]))) {
            Log.d(TAG, "canAccept: no permissions");
            return false;
        }

        // Only UC meets are refused during a phone call; other meets pass this check.
        if (userBinder.isUCMeet() && AppUtils.isInCall(BinderAppManager.getAppContext())) {
            Log.d(TAG, "canAccept: in phone call");
            return false;
        }

        return true;
    }

}
