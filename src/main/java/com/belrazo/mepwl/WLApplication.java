/*
 * Base application class that sets up the client SDK when the app starts in its main process, then
 * tracks every activity to run session-timeout, billing and logged-out-account checks. It handles
 * two setups, picked by AppUtils.isSiteNameEnabled: a multi-account mode, where timed-out account
 * domains are collected in sessionTimedOutList and the earliest one is logged out first, and a
 * single-session mode, where the client is unlinked locally and a session-expired dialog is shown.
 * Timeout checks run on timeoutHandler on the main looper every 30 seconds, and also when a local
 * broadcast asks for one. The flags sessionExpired and localUnlink carry state from those checks
 * to onDone, which runs when a logout or unlink finishes and chooses where the user goes next.
 */
package com.belrazo.mepwl;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import app.host.core.CoreCallbackImpl;
import app.host.log.LogLevel;
import app.host.module.ModuleInstaller;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.mvp.map.DeviceMap;
import com.belrazo.binder.filebrowser.DeviceDrive;
import com.belrazo.binder.filebrowser.FileBrowserRegistry;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.meet.ring.AbstractRingActivity;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MailUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.ClientDelegate;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.BillingExpiredFragment;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkClickHandler;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.MeetLinkHandler;
import com.belrazo.mepwl.acra.AcraInitializer;
import com.belrazo.mepwl.biometric.BiometricPrefs;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.meet.JoinMeetEventListener;
import com.belrazo.mepwl.navigation.ContactUsConfig;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;
import com.radaee.pdf.Global;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract, so the concrete application must subclass it; it registers itself as the SDK's done,
 * session, error and module-install listener and as its own activity lifecycle callback.
 */
public abstract class WLApplication extends MultiDexApplication implements ClientDelegate.DoneListener,
        Application.ActivityLifecycleCallbacks, MepClientInternal.SessionListener, MepClientInternal.ErrorListener, ModuleInstaller.InstallHandler {
    /**
     * Must match the literal that sessionCheckReceiver compares against; the two are written
     * separately, so change both together.
     */
    private static final String ACTION_SESSION_TIMEOUT_CHECK = "com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT";
    /**
     * Set to true when a timeout starts a logout (checkM1SessionTimeout, the logoutTask in
     * showAccountSessionExpiredDialog) and cleared by showSessionExpiredDialog and
     * checkNextTimeout; onDone, showLoginPage and onActivityResumed read it to tell an expiry from
     * an ordinary logout.
     */
    private boolean sessionExpired;
    /**
     * Last code passed to onErrorCode; each new code overwrites it, and onActivityResumed sets it
     * back to 0 only after it has shown a billing landing page for it.
     */
    private int pendingAction;
    /**
     * Package-visible; its owner activity is set when shown, so onActivityDestroyed can dismiss it
     * along with that activity.
     */
    AlertDialog sessionExpiredDialog;
    /**
     * Dialog returned by the MepClientInternal dialogs on the notification-intent path of both
     * timeout checks; its listeners read this field when a button is clicked.
     */
    private AlertDialog sessionTimeoutDialog;
    /**
     * True while a logout that this class started because of a timeout is in progress; onDone then
     * skips disabling the biometric switch and opens the login page with isFromLogout false, and
     * resets it afterwards.
     */
    private boolean localUnlink = false;
    /**
     * Null until onCreate finishes setup, and stays null in skipped processes, which is why
     * disableBiometricSwitch checks it.
     */
    private BiometricPrefs biometricPrefs;

    /**
     * Fires the SDK's meet-link-detected listener with the given activity; does nothing when no
     * listener is set.
     */
    private void notifyEventListener(Context context) {
        MEPClientDelegate clientDelegate = (MEPClientDelegate) MEPClient.getClientDelegate();
        EventListener<Context> eventListener = clientDelegate.getMeetLinkDetectedListener();
        if(eventListener != null) {
            eventListener.onEvent(context);
        }
    }

    @Override
    public void onSessionExpired() {

    }

    /**
     * When this returns true, onCreate skips all SDK wiring, timers and receivers and only calls
     * super.onCreate; subclasses may override it to skip more processes.
     */
    protected boolean shouldSkipSetup() {
        return AppUtils.isAcraProcess((Context)this) || AppUtils.isInRemoteProcess((Context)this);
    }

    /**
     * Parses the session_expired_interval string resource as a long, e.g. "600000" gives 600000;
     * an empty or unparsable value falls back to 3000000000. onCreate stores the result in
     * AccountManager.defaultSessionTimeout or MepClientInternal.localSessionTimeout, depending on
     * the mode.
     */
    private long readSessionExpiredInterval() {
        String interval = this.getResources().getString(R.string.session_expired_interval);
        if(!TextUtils.isEmpty(interval)) {
            try {
                return Long.parseLong(interval);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 3000000000L;
            }
        } else {
            return 3000000000L;
        }
    }

    /**
     * Hook for subclasses; here every module is allowed.
     */
    protected boolean canInstallModule(String moduleName) {
        return true;
    }

    protected void onModuleInstallRejected(String moduleName) {

    }

    /**
     * A refused module goes to onModuleInstallRejected and the listener is never called; otherwise
     * the module is loaded synchronously and a true or false result becomes INSTALLED or FAILED. A
     * null listener is allowed.
     */
    @Override
    public void requestModuleInstall(String moduleName, ModuleInstaller.InstallCallback listener) {
        if (!canInstallModule(moduleName)) {
            onModuleInstallRejected(moduleName);
            return;
        }
        boolean result = MepClientInternal.loadModule(moduleName);
        Log.i("WLApp", "requestModuleInstall: result={}", result);
        if (listener != null) {
            listener.onResult(result ? ModuleInstaller.InstallStatus.INSTALLED : ModuleInstaller.InstallStatus.FAILED);
        }
    }

    @Override
    public void onErrorCode(int error) {
        // Only stored here; the matching landing page is shown when the next OnBoardingActivity
        // resumes.
        this.pendingAction = error;
    }

    @Override
    public void onBillingExpired() {
        // Limited to BaseActivity because showLandingPage casts any activity that is not an
        // OnBoardingActivity to BaseActivity.
        if (BinderAppManager.getCurrentActivity() instanceof BaseActivity) {
            showLandingPage(BinderAppManager.getCurrentActivity(), 3);
        }
    }

    @Override
    public void onDone() {
        // Captured now, so onAccountSwitched later shows the window over the activity that was on
        // top when the logout finished.
        Activity curActivity = ActivityTracker.getInstance().getTopActivity();
        Log.i("WLApp", "onUserLoggedOut: top activity={}", curActivity);
        if (AppUtils.isSiteNameEnabled(this)) {
            Log.d("WLApp", "onUserLoggedOut: mIsSessionExpired={}, mIsLocalUnlink={}", sessionExpired, localUnlink);
            // After an expiry the session is not released and nothing is navigated to here; only
            // the biometric switch may be turned off.
            if (sessionExpired) {
                if (!localUnlink) {
                    disableBiometricSwitch();
                }
                // Cleared so the next logout is not taken for a local timeout unlink.
                localUnlink = false;
            } else {
                // a logout (not an expired session, which keeps notifications) gives the push token
                // up, as MEPClient.unlink does
                BinderSession session = MepClientInternal.getAccountCallback();
                if (session != null) {
                    session.release();
                }
                // Navigation only happens in the foreground; a logout that finishes in the
                // background just releases the session.
                ForegroundTracker tracker = ForegroundTracker.init(this);
                if (tracker.isForeground()) { // 前台
                    Log.d("WLApp", "onUserLoggedOut: foreground");
                    if (!AccountManager.getInstance().isLoggingOut()) {
                        AccountEntity lastAccount = AccountManager.getInstance().getLastAccount();
                        // Copied into a final local so the callback sees the value from the time
                        // of the call.
                        final boolean isFromLogout = !localUnlink;
                        Log.d("WLApp", "onUserLoggedOut: isFromLogout={}", isFromLogout);
                        // Removes the last used account and either switches to another one or
                        // reports that none is left.
                        AccountManager.getInstance().deleteAndSwitchAccount(lastAccount, new AccountManager.AccountListener() {
                            @Override
                            public void onLastAccountRemoved(AccountEntity removedAccount) {
                                WLApplication.this.showLoginPage(isFromLogout);
                                // Queued so that the next MainActivity, DashboardActivity or
                                // OnBoardingActivity to resume shows the logged-out dialog for it.
                                AccountManager.getInstance().addPendingAccount(removedAccount);
                            }

                            @Override
                            public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
                                MepClientInternal.showWindow(curActivity);
                                AccountManager.getInstance().addPendingAccount(oldAccount);
                            }

                            @Override
                            public void onAccountRemoved(AccountEntity oldAccount) {

                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {

                            }
                        });
                    } else {
                        Log.d("WLApp", "onUserLoggedOut: unsolicited");
                        // The login page only opens if no account is still logged in;
                        // setLoggingOut(false) runs right after the query is issued, not inside
                        // its callback.
                        AccountManager.getInstance().queryLoggedInAccount(new ResultCallback<AccountEntity>() {
                            @Override
                            public void onCompleted(AccountEntity result) {
                                if (result == null) {
                                    WLApplication.this.showLoginPage(!localUnlink);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {

                            }
                        }, true);
                        AccountManager.getInstance().setLoggingOut(false);
                    }
                } else {
                    Log.d("WLApp", "onUserLoggedOut: background");
                }
            }
        } else if (!sessionExpired) {
            if (!localUnlink) {
                disableBiometricSwitch();
            }
            showLoginPage(!localUnlink);
            localUnlink = false;
        }
    }

    /**
     * Returns without doing anything while AddAccountActivity asks to stay and no session has
     * expired. A saved referrer URI wins: it is removed before the scheme activity starts, so it
     * is used only once. Otherwise the onboarding logout screen opens unless it is already on top,
     * which avoids stacking a second copy.
     */
    private void showLoginPage(boolean isFromLogout) {
        Log.d("WLApp", "showLoginPage: isFromLogout={},mIsSessionExpired={}",isFromLogout,sessionExpired);
        if (AddAccountActivity.isStayOnAddAccountPage() && !sessionExpired) {
            Log.w("WLApp", "showLoginPage: stay on adding account page!");
            return;
        }
        Activity topActivity = ActivityTracker.getInstance().getTopActivity();
        Log.d("WLApp", "showLoginPage: topActivity={}",topActivity);
        String referrerUri = (String) SharedPrefsUtils.getPreference(this, "referrer_register_uri", "");
        if (!TextUtils.isEmpty(referrerUri)) {
            SharedPrefsUtils.removePreference(this, "referrer_register_uri");
            Intent intent = MoxoSchemeActivity.createIntent(this, Uri.parse(referrerUri), true);
            startActivity(intent);
        } else if(!(topActivity instanceof OnBoardingActivity)){
                Intent intent = OnBoardingActivity.createLogoutIntent(this, isFromLogout);
                startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Checks run in a fixed order: billing landing for a pending error code, the queued logged-out
     * account dialog, billing landing for BaseActivity screens, session-expiry dialogs, the
     * meet-link listener, and then the sweep of logged-out accounts. A landing page that is shown
     * ends the method early.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("WLApp", "onActivityResumed(), activity={}, becomeForeground={}", activity.getClass().getSimpleName(), ForegroundTracker.init(this).isForegroundOnStart());
        final Activity curActivity = activity;
        // Code 80000 shows landing status 1 and 80010 shows status 2; if showLandingPage shows
        // nothing, pendingAction keeps its value and is tried again on the next resume.
        if (curActivity instanceof OnBoardingActivity) {
            //订阅续订
            if (pendingAction == 80000) {
                if (showLandingPage(activity, 1)) {
                    pendingAction = 0;
                    return;
                }
            } else if (pendingAction == 80010) {
                if (showLandingPage(activity, 2)) {
                    pendingAction = 0;
                    return;
                }
            }
        }
        // One queued account is polled per resume, so several queued accounts show their dialogs
        // across later resumes. The three listeners email the account's support address, show the
        // logged-out snackbar, and open AddAccountActivity for the account's domain.
        if ((curActivity instanceof MainActivity || curActivity instanceof DashboardActivity || curActivity instanceof OnBoardingActivity) && AccountManager.getInstance().hasPendingAccounts()) {
            final AccountEntity account = AccountManager.getInstance().pollPendingAccount();
            Log.d("WLApp", "onActivityResumed: account={}", account);
            AccountManager.getInstance().showLoggedOutDialog(curActivity, account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String email = account.getSupportEmail();
                    MailUtils.sendEmail(curActivity, email, null, null);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AccountManager.getInstance().showLoggedOutSnackbar(curActivity, account);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AddAccountActivity.start(curActivity, account.getDomain());
                }
            });
        }

        // Only BaseActivity and OnBoardingActivity screens get the session-expiry checks below.
        boolean shouldCheckSession;
        if (!(curActivity instanceof BaseActivity) && !(curActivity instanceof OnBoardingActivity)) {
            shouldCheckSession = false;
        } else {
            shouldCheckSession = true;
        }

        // When a billing landing page is shown on a BaseActivity, the session checks and the
        // account sweep are skipped for this resume.
        if (curActivity instanceof BaseActivity) {
            if(showLandingPage(curActivity, 3)){
                return;
            }
        }

        Log.d("WLApp", "onActivityResumed: isInSessionExpiredWhitelist={}, mIsSessionExpired={}", shouldCheckSession, sessionExpired);
        // Multi-account mode shows the dialog for the account recorded with the smallest
        // timestamp; single-session mode shows the generic dialog when the flag is set.
        if (shouldCheckSession) {
            if (AppUtils.isSiteNameEnabled(this)) {
                Log.d("WLApp", "onActivityResumed: mSessionTimedOutList={}", this.sessionTimedOutList);
                AccountEntity a = this.getEarliestTimedOutAccount();
                if (a != null) {
                    this.showAccountSessionExpiredDialog(curActivity, a, null);
                }
            } else if (this.sessionExpired) {
                this.showSessionExpiredDialog(curActivity);
            }
        }

        // Only when the app came to the foreground with this start, the screen is not the splash
        // screen, and no meet-link activity is already active.
        if (ForegroundTracker.init(this).isForegroundOnStart() && !(curActivity instanceof SplashActivity) && !MeetLinkHandler.getInstance().isActivityActive()) {
            this.notifyEventListener(curActivity);
        }

        // Because && binds tighter than ||, this reads: (came to foreground) or (one of the three
        // main screens and started from splash), and then all the exclusions. The sweep runs only
        // in multi-account mode while no session is marked expired.
        if ((ForegroundTracker.init(this).isForegroundOnStart() || (curActivity instanceof MainActivity || curActivity instanceof DashboardActivity || curActivity instanceof OnBoardingActivity) && CommonUiUtils.isFromSplash(curActivity.getIntent()))
                && !(curActivity instanceof SplashActivity)
                && !(curActivity instanceof MoxoSchemeActivity)
                && !(curActivity instanceof MEPNotificationActivity)
                && !(curActivity instanceof AccountActivity)
                && AppUtils.isSiteNameEnabled(this)
                && !this.sessionExpired) {
            // Same outcomes as in onDone, except that a single removed account gets its dialog
            // right away instead of being queued, and its snackbar button re-runs
            // handleAllAccountState with no listener.
            AccountManager.AccountListener l = new AccountManager.AccountListener() {
                @Override
                public void onLastAccountRemoved(AccountEntity removedAccount) {
                    WLApplication.this.showLoginPage(true);
                    AccountManager.getInstance().addPendingAccount(removedAccount);
                }

                @Override
                public void onAccountRemoved(AccountEntity removedAccount) {
                    AccountManager.getInstance().showLoggedOutDialog(curActivity, removedAccount, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String email = removedAccount.getSupportEmail();
                            MailUtils.sendEmail(curActivity, email, null, null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AccountManager.getInstance().showLoggedOutSnackbar(curActivity, removedAccount);
                            AccountManager.getInstance().handleAllAccountState(null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AddAccountActivity.start(curActivity, removedAccount.getDomain());
                        }
                    });
                }

                @Override
                public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
                    MepClientInternal.showWindow(curActivity);
                    AccountManager.getInstance().addPendingAccount(oldAccount);
                }

                public void onError(int errorCode, String errorMsg) {
                }
            };
            Log.d("WLApp", "onActivityResumed: will delete all logged out accounts");
            AccountManager.getInstance().handleAllAccountState(l);
        }

    }

    /**
     * Shows the billing-expired dialog only in multi-account mode when the group's billing status
     * is 200 or 300, and returns whether it did. The activity must be an OnBoardingActivity or a
     * BaseActivity, since either one is cast to reach its fragment manager.
     */
    private boolean showLandingPage(Activity activity, int status) {
        if (AppUtils.isSiteNameEnabled(this) && (CoreSdk.getInstance().getAccountContext().getGroup().getBillingStatus() == 200 || CoreSdk.getInstance().getAccountContext().getGroup().getBillingStatus() == 300)) {
            if (activity instanceof OnBoardingActivity) {
                BillingExpiredFragment.newInstance(status).showDialog(((OnBoardingActivity) activity).getSupportFragmentManager());
            } else {
                BillingExpiredFragment.newInstance(status).showDialog(((BaseActivity) activity).getSupportFragmentManager());
            }
            return true;
        }
        return false;
    }

    /**
     * Package-visible setter that logs every change to the flag.
     */
    final void setSessionExpired(boolean sessionExpired) {
        Log.d("WLApp", "setSessionExpired: expired={}", sessionExpired);
        this.sessionExpired = sessionExpired;
    }

    /**
     * The dialog only appears when the client is no longer linked; both buttons call onDone and it
     * cannot be cancelled. The context must be an Activity because of the setOwnerActivity cast.
     * sessionExpired is cleared even when no dialog is shown, but not when the context is null.
     */
    private void showSessionExpiredDialog(Context context) {
        if(context == null) {
            return;
        }

        if(!MEPClient.isLinked()) {
            TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(context);
            builder.setTitle(BinderAppManager.getLocalizedString(R.string.session_expired))
                    .setMessage(BinderAppManager.getLocalizedString(R.string.To_continue_please_log_in_again))
                    .setPositiveButton(BinderAppManager.getLocalizedString(R.string.Log_In), (dialogInterface, which) -> {
                        Log.d("WLApp", "showSessionExpiredDialog: click positive button");
                        WLApplication.this.onDone();
                    }).setNegativeButton(BinderAppManager.getLocalizedString(R.string.Dismiss), (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                        WLApplication.this.onDone();
                    }).setCancelable(false);
            this.sessionExpiredDialog = builder.show();
            this.sessionExpiredDialog.setOwnerActivity((Activity)context);
        }
        sessionExpired = false;
    }

    /**
     * Does nothing while an earlier sessionExpiredDialog is still showing, so a later poll or
     * resume has to try again. Otherwise it reads the account's org and then logs the account out
     * with notifications kept, giving the result to SessionExpiredCallback.
     */
    private void showAccountSessionExpiredDialog(final Context context, final AccountEntity a, final Intent notificationIntent) {
        if(!(context instanceof Activity)) {
            Log.w("WLApp", "showSessionExpiredDialog: invalid context!");
        } else if(this.sessionExpiredDialog != null && this.sessionExpiredDialog.isShowing()) {
            Log.d("WLApp", "showSessionExpiredDialog: waiting for old dialog dismiss...");
        } else {
            Log.d("WLApp", "showSessionExpiredDialog: context={}, a={}, notificationIntent={}", new Object[]{context, a, notificationIntent});
            final Activity activity = (Activity)context;
            if(a != null) {
                // The timestamp reset and both flags are set before the logout starts, so when
                // onDone runs it sees an expiry that this class started locally.
                final Runnable logoutTask = () -> {
                    boolean isSelf = a.isMyself();
                    ActivityLogHelper.logUserSessionExpiredWithId(a.getObjectId());
                    AccountManager.setLastActiveTimestamp(a.getDomain(), 0L);
                    WLApplication.this.setSessionExpired(true);
                    WLApplication.this.localUnlink = true;
                    AccountManager.getInstance().logoutAccountWithNotificationEnabled(a, new SessionExpiredCallback(WLApplication.this, activity, a, context, isSelf, notificationIntent));
                };
                // The logout task runs whether the org read succeeds or fails, so a failed read
                // never blocks the logout.
                a.readOrg(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        logoutTask.run();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.d("WLApp", "readGroupObject: errorCode={}, message={}", errorCode, errorMsg);
                        logoutTask.run();
                    }
                });
            } else {
                Log.w("WLApp", "showSessionExpiredDialog: invalid account!");
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MeetLinkHandler.getInstance().cancelPendingChecks();
        // the user was active on this screen until now: the session's last active time is stamped
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IntentActions.ACTION_USER_ACTIVE));
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Dismissing a dialog before its owner activity goes away prevents a leaked window; only
     * dialogs owned by the activity being destroyed are touched.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if(this.sessionExpiredDialog != null && this.sessionExpiredDialog.isShowing() && this.sessionExpiredDialog.getOwnerActivity() == activity) {
            Log.d("WLApp", "onActivityDestroyed: dismissing session timeout dialog...");
            this.sessionExpiredDialog.dismiss();
            this.sessionExpiredDialog = null;
        }

        if(this.sessionTimeoutDialog != null && this.sessionTimeoutDialog.isShowing() && this.sessionTimeoutDialog.getOwnerActivity() == activity) {
            Log.d("WLApp", "onActivityDestroyed: dismissing current session timeout dialog...");
            this.sessionTimeoutDialog.dismiss();
            this.sessionTimeoutDialog = null;
        }
    }

    /**
     * Maps an account domain to its last active timestamp at the moment it timed out; put replaces
     * the entry, so each domain appears once.
     */
    Map<String, Long> sessionTimedOutList = new HashMap<>(5);

    /**
     * With a notification intent, it replaces any old dialog with a per-account dialog for the
     * intent's account. Its negative button calls handleTimeoutAction, and dismissing it over a
     * ring screen finishes that screen. Without one, it records every expired account and starts a
     * logout for the one with the smallest timestamp.
     */
    private void checkM0SessionTimeout(final Intent notificationIntent) {
        Log.d("WLApp", "checkM0SessionTimeout: notificationIntent={}", notificationIntent);
        if (notificationIntent != null) {
            if (sessionExpiredDialog != null && sessionExpiredDialog.isShowing()) {
                Log.d("WLApp", "checkM0SessionTimeout: dismiss old session timeout dialog");
                sessionExpiredDialog.dismiss();
                sessionExpiredDialog = null;
            }
            final AccountEntity a = MepClientInternal.getAccountFromIntent(notificationIntent);
            // True when the intent belongs to the current user; handleTimeoutAction then switches
            // to the next account instead of staying.
            final boolean switchAcct = MepClientInternal.isCurrentUserIntent(notificationIntent);
            Log.d("WLApp", "checkM0SessionTimeout: accountFromNotificationIntent={}, switch={}", a, switchAcct);
            if (a != null) {
                // Shown on whatever activity is on top when the org read returns, which may differ
                // from the top activity when the check started.
                final Runnable showDialogTask = () -> {
                    sessionTimeoutDialog = MepClientInternal.showSessionExpiredDialogForAccount(ActivityTracker.getInstance().getTopActivity(), a, notificationIntent, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_NEGATIVE && sessionTimeoutDialog != null) {
                            handleTimeoutAction(sessionTimeoutDialog.getOwnerActivity(), a, switchAcct, false, notificationIntent);
                        }
                    }, dialog -> {
                        if (sessionTimeoutDialog != null && sessionTimeoutDialog.getOwnerActivity() instanceof AbstractRingActivity) {
                            Log.d("WLApp", "checkM0SessionTimeout: finish ringer screen");
                            sessionTimeoutDialog.getOwnerActivity().finish();
                        }
                    });
                };
                a.readOrg(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        showDialogTask.run();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        showDialogTask.run();
                    }
                });
            }
        } else {
            // The periodic poll takes this path, because its messages carry no intent; the expired
            // domain is also saved through AccountManager.saveSessionTimeout.
            List<AccountEntity> accounts = AccountManager.getInstance().getAccountList();
            Log.d("WLApp", "checkM0SessionTimeout: accounts={}", accounts);
            for (AccountEntity account : accounts) {
                if (AccountManager.isSessionExpired(account)) {
                    String domain = account.getDomain();
                    Log.d("WLApp", "checkM0SessionTimeout: session expired in {}", domain);
                    sessionTimedOutList.put(domain, AccountManager.getLastActiveTimestamp(account));
                    AccountManager.saveSessionTimeout(domain);
                }
            }
            Log.d("WLApp", "checkM0SessionTimeout: mSessionTimedOutList={}", sessionTimedOutList);
            AccountEntity earliestAccount = this.getEarliestTimedOutAccount();
            Log.d("WLApp", "checkM0SessionTimeout: a={}", earliestAccount);
            if (earliestAccount != null) {
                this.showAccountSessionExpiredDialog(ActivityTracker.getInstance().getTopActivity(), earliestAccount, notificationIntent);
            }
        }
    }

    /**
     * With a notification intent, its positive button opens the onboarding logout screen and
     * carries the intent as next_task_intent. Without one, a timed-out session is marked expired
     * and unlinked locally, and the dialog is shown once the unlink succeeds. If the unlink fails,
     * only a log line is written, but sessionExpired stays true, so the next BaseActivity or
     * OnBoardingActivity resume calls showSessionExpiredDialog.
     */
    private void checkM1SessionTimeout(final Intent notificationIntent) {
        Log.d("WLApp", "checkM1SessionTimeout: notificationIntent={}", notificationIntent);
        if(notificationIntent != null) {
            if(this.sessionExpiredDialog != null && this.sessionExpiredDialog.isShowing()) {
                Log.d("WLApp", "checkM1SessionTimeout: dismiss old session timeout dialog");
                this.sessionExpiredDialog.dismiss();
                this.sessionExpiredDialog = null;
            }

            this.sessionTimeoutDialog = MepClientInternal.showSessionExpiredDialog(ActivityTracker.getInstance().getTopActivity(), notificationIntent, (dialog, which) -> {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = OnBoardingActivity.createLogoutIntent(this,false);
                    if (notificationIntent != null) {
                        intent.putExtra("next_task_intent", notificationIntent);
                    }
                    startActivity(intent);
                }

            }, dialog -> {});
        } else if (MepClientInternal.isSessionTimedOut()) {
            Log.i("WLApp", "checkM1SessionTimeout: Session expired");
            ActivityLogHelper.logUserSessionExpired();
            this.sessionExpired = true;
            AccountManager.saveSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());
            this.localUnlink = true;
            MEPClient.localUnlink(new ApiCallback<Void>() {
                public void onCompleted(Void response) {
                    Log.i("WLApp", "localUnlink: show session expired dialog");
                    WLApplication.this.showSessionExpiredDialog(ActivityTracker.getInstance().getTopActivity());
                }

                public void onError(int errorCode, String errorMsg) {
                    Log.e("WLApp", "localUnlink onError: errorCode={}, msg={}", errorCode, errorMsg);
                }
            });
        }

    }

    /**
     * Runs on the main looper, so the checks it makes can touch dialogs and activities. Every
     * handled message 100 schedules another one 30000 ms later with no intent, including messages
     * that came from sessionCheckReceiver.
     */
    Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if(msg.what == 100) {
                if(AppUtils.isSiteNameEnabled(WLApplication.this)) {
                    WLApplication.this.checkM0SessionTimeout((Intent)msg.obj);
                } else {
                    WLApplication.this.checkM1SessionTimeout((Intent)msg.obj);
                }

                super.sendEmptyMessageDelayed(100, 30000L);
            }
        }
    };

    /**
     * Clears the expired flag first so the rescan's dialog flow is not treated as an expiry still
     * in progress, then rescans all accounts to handle the next timed-out one.
     */
    private void checkNextTimeout() {
        Log.d("WLApp", "checkNextTimeout: ");
        this.setSessionExpired(false);
        this.checkM0SessionTimeout((Intent)null);
    }

    /**
     * Finds the smallest timestamp and returns the account of the first entry holding it; with
     * equal timestamps the pick follows HashMap iteration order. Example: {x: 500, y: 200} gives
     * min 200, domain y, and then getAccountByDomain("y"). An empty map or empty domain gives
     * null.
     */
    private AccountEntity getEarliestTimedOutAccount() {
        if(this.sessionTimedOutList != null && !this.sessionTimedOutList.isEmpty()) {
            Long min = (Long)Collections.min(this.sessionTimedOutList.values());
            Log.d("WLApp", "getEarliestTimedOutAccount: min={}", min);
            Iterator<Map.Entry<String, Long>> iterator = this.sessionTimedOutList.entrySet().iterator();

            String domain;
            while(true) {
                if(!iterator.hasNext()) {
                    domain = null;
                    break;
                }
                Map.Entry<String, Long> entry = iterator.next();
                if(entry.getValue().equals(min)) {
                    domain = (String)entry.getKey();
                    break;
                }
            }

            Log.d("WLApp", "getEarliestTimedOutAccount: earliestDomain={}", domain);
            return !TextUtils.isEmpty(domain)?AccountManager.getInstance().getAccountByDomain(domain):null;
        } else {
            return null;
        }
    }

    private boolean hasSessionTimedOutAccount() {
        Log.d("WLApp", "hasSessionTimedOutAccount: mSessionTimedOutList={}", this.sessionTimedOutList);
        return !this.sessionTimedOutList.isEmpty();
    }

    /**
     * When the native PDF library fails to initialise while its flag is on, the flag's consumeOnce
     * is called and, as the log says, the system API is used instead.
     */
    private void initPdfLibrary() {
        if (!Global.Init(this)
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_native_pdf)) {
            FeatureFlags.getInstance().consumeOnce(R.bool.enable_native_pdf);
            Log.d("WLApp", "PDF library is not licensed, use system API instead.");
        }
    }

    /**
     * Forwards the broadcast to timeoutHandler so the check runs on the main looper; the optional
     * next_task_intent extra becomes msg.obj and chooses the notification path.
     */
    private BroadcastReceiver sessionCheckReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT".equals(intent.getAction())) {
                Log.i("WLApp", "onReceive: ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
                Message message = Message.obtain();
                message.what = 100;
                message.obj = intent.getParcelableExtra("next_task_intent");
                WLApplication.this.timeoutHandler.sendMessage(message);
            }
        }
    };

    /**
     * With switchAcct, it shows a switching snackbar and moves to the next account, and every
     * outcome dismisses the snackbar. Without it, the add-account page opens when requested;
     * otherwise, if more timed-out accounts remain, the next one is handled. The context must be
     * an Activity for the snackbar cast.
     */
    final void handleTimeoutAction(final Context context, final AccountEntity a, boolean switchAcct, final boolean showAddAcctPage, final Intent notificationIntent) {
        Log.d("WLApp", "handleTimeoutAction: a={}, switchAcct={}, showAddAcctPage={}", new Object[]{a, Boolean.valueOf(switchAcct), Boolean.valueOf(showAddAcctPage)});
        if (switchAcct) {
            Log.d("WLApp", "handleTimeoutAction: switching to the next account...");
            final Snackbar snackbar = MepClientInternal.createSwitchingSnackbar((Activity) context);
            AccountManager.getInstance().switchToNextAccount(a, new AccountManager.AccountListener() {

                @Override
                public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
                    Log.d("WLApp", "handleTimeoutAction: show MEP window");
                    if(WLApplication.this.sessionExpiredDialog != null && WLApplication.this.sessionExpiredDialog.isShowing()) {
                        Log.d("WLApp", "handleTimeoutAction: dismiss dialog before MEP window shown");
                        // Dismissed but not set to null; the isShowing checks elsewhere still
                        // treat it as gone.
                        WLApplication.this.sessionExpiredDialog.dismiss();
                    }
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }

                    MepClientInternal.showWindow(context);
                    if (showAddAcctPage) {
                        WLApplication.this.showAddAccountPage(context, a.getDomain(), notificationIntent);
                    }
                }

                @Override
                public void onLastAccountRemoved(AccountEntity lastAccount) {
                    Log.d("WLApp", "onLoggedOut: ");
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    WLApplication.this.showLoginPage(!localUnlink);
                    if (showAddAcctPage) {
                        WLApplication.this.showAddAccountPage(context, a.getDomain(), notificationIntent);
                    }
                }

                @Override
                public void onAccountRemoved(AccountEntity oldAccount) {

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
            });
        } else if (showAddAcctPage) {
            this.showAddAccountPage(context, a.getDomain(), notificationIntent);
        } else if (hasSessionTimedOutAccount()) {
            checkNextTimeout();
        }
    }

    /**
     * Starts the activity class registered under 23, which onCreate sets to AddAccountActivity in
     * multi-account mode. The domain extra is added only when it is not empty, and the
     * notification intent travels as next_task_intent.
     */
    private void showAddAccountPage(Context context, String baseDomain, Intent notificationIntent) {
        Log.d("WLApp", "showAddAcctPage: ");
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(23));
        if (!TextUtils.isEmpty(baseDomain)) {
            intent.putExtra("domain", baseDomain);
        }
        if (notificationIntent != null) {
            intent.putExtra("next_task_intent", notificationIntent);
        }
        context.startActivity(intent);
    }

    /**
     * Only the two SSO marker user IDs have their switch turned off; the key is the switch key
     * with the user ID appended.
     */
    private void disableBiometricSwitch() {
        if (biometricPrefs != null) {
            String userId = biometricPrefs.getString("key_biometric_user_id", "");
            if ("pure_sso_login_user_id".equals(userId) || "hybrid_sso_login_user_id".equals(userId)) {
                biometricPrefs.putBoolean("key_biometric_switch_enable" + userId, false);
            }
        }
    }

    /**
     * Registers a default channel under channelId and a high-importance channel under channelId +
     * "(HIGH)". The high one has lights, a communication-request sound and a 32-value vibration
     * pattern of 1000 ms steps, which the platform reads as an initial delay followed by
     * alternating on and off times.
     */
    private void createNotificationChannels(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String name = getString(R.string.app_name);
            String description = null;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            String high = getString(R.string.app_name) + " High Priority";
            importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channelHigh = new NotificationChannel(channelId + "(HIGH)", high, importance);
            channelHigh.setDescription(description);
            channelHigh.enableVibration(true);
            channelHigh.setVibrationPattern(new long[] {1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000});
            channelHigh.enableLights(true);
            channelHigh.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131886093"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build());
            notificationManager.createNotificationChannel(channelHigh);
        }
    }

    /**
     * The log level is set in every process and super.onCreate runs last. The first timeout
     * message is only queued here and runs after onCreate returns on the main thread, so the
     * mode-specific timeout values assigned below are already set when the first check runs.
     */
    @Override
    public void onCreate() {
        MEPClient.setLogLevel(LogLevel.VERBOSE);
        if(!this.shouldSkipSetup()) {
            IntentFilter intentFilter = new IntentFilter(ACTION_SESSION_TIMEOUT_CHECK);
            LocalBroadcastManager.getInstance(this).registerReceiver(sessionCheckReceiver, intentFilter);
            ModuleInstaller.init(this);
            // Links the SDK reports open through the scheme activity as a VIEW intent without a
            // transition animation.
            MepClientInternal.setUriCallback(uri -> {
                Intent intent = MoxoSchemeActivity.createIntent(this,uri, false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            });
            FeatureConfig.setSaveMeetFilesEnabled(true);
            MepClientInternal.setQuickLinkCallback(new QuickLinkClickHandler(this));
            MepClientInternal.setFileCallback(this.uriHandler);
            MepClientInternal.setSessionCallback(this);
            BinderAppManager.getInstance().setCoreCallback(new CoreCallbackImpl());
            // Session timeout is judged per domain, using the base domain of the current chat
            // client.
            BinderAppManager.getInstance().setSessionTimeoutChecker(() -> AccountManager.isSessionTimedOut(ChatClientDelegateImpl.getInstance().getBaseDomain()));
            BinderAppManager.getInstance().setEnvironmentName("Example Android");
            // the host's map and location services: the device's own (stand-in for a map SDK)
            BinderAppManager.getInstance().setUiCallback(new DeviceMap(this));
            // the host's cloud drive: its attach-menu entry and the file browser's provider
            DeviceDrive drive = new DeviceDrive();
            // One DeviceDrive instance is both the session's drive and the file browser's
            // provider, so the two share state.
            BinderAppManager.getInstance().setSession(drive);
            FileBrowserRegistry.getInstance().setProvider(drive);
            AcraInitializer.getInstance().init(this);
            SessionManager.init(this);
            MEPClient.initialize(this);

            // A base domain saved in preferences overrides the built-in resource value.
            final String defaultHostUrl = (String) SharedPrefsUtils.getPreference(this,"key_pref_app_base_domain",getString(R.string.moxo_base_domain));
            MEPClient.setupDomain2(defaultHostUrl,ContactUsConfig.createLinkConfig());

            MEPClient.getClientDelegate().setEventListener(this);
            MepClientInternal.setErrorCallback(this);

            this.biometricPrefs = new BiometricPrefs(this.getApplicationContext(), "key_biometric_file_name");

            createNotificationChannels(getString(R.string.notification_channel_id));

            // Starts the polling chain; a check runs right away, and each handled message
            // schedules the next one.
            this.timeoutHandler.sendEmptyMessage(100);
            this.registerActivityLifecycleCallbacks(this);
            this.initPdfLibrary();
            ((MEPClientDelegate) MEPClient.getClientDelegate()).setOnMeetLinkDetectedListener(new JoinMeetEventListener());
            // The join-link flag and the web-file permission are copied from feature flags once,
            // at startup.
            MeetLinkHandler.joinLinkFlag = FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);
            MeetFeatureFlags.getMeetData().setWebAllowed(FeatureFlags.getInstance().isEnabled(R.bool.enable_add_web_file));
            // IDs 22 to 24 are registered only in multi-account mode, and showAddAccountPage
            // relies on 23.
            if(AppUtils.isSiteNameEnabled(this)) {
                AccountManager.defaultSessionTimeout = this.readSessionExpiredInterval();
                ActivityNavigator.registerActivityClass(22, MultiMeetRingActivity.class);
                ActivityNavigator.registerActivityClass(23, AddAccountActivity.class);
                ActivityNavigator.registerActivityClass(24, MEPNotificationActivity.class);
            } else {
                MepClientInternal.localSessionTimeout = this.readSessionExpiredInterval();
            }
        }

        super.onCreate();
    }

    /**
     * Field initialisers run before onCreate, so this handler already exists when onCreate passes
     * it to setFileCallback; it unlinks the client and gives the URI to OpenUriCallback.
     */
    private final MepClientInternal.FileListener uriHandler = uri -> {
        MEPClient.unlink(new OpenUriCallback(this, uri));
    };
}
