/*
 * Static entry point of the messaging SDK. The caller passes in the Application through initialize
 * first, then a domain through setupDomain, which builds the core SDK; linkWithAccessToken goes
 * through ensureInitialized, which throws unless some domain is recorded and builds the core SDK
 * when it is not yet initialized. Shared static state is the Application, a lazily created
 * delegate that is also registered as the API client's state listener, a logger that forwards to
 * android.util.Log, and pendingJoin, the one in-flight JoinSession that each anonymous meet join
 * or token link cancels and replaces. Other methods parse push notifications into maps, open chats
 * and meets, and turn lower-layer error codes into MEPErrorCode values for the caller's
 * ApiCallback.
 */
package com.belrazo.mepsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.host.log.LogLevel;
import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.BinderLookup;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.ConversationManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.mepsdk.domain.JoinMeet;
import com.belrazo.mepsdk.domain.LinkWithAccessToken;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.attach.SrDetailFragment;
import com.belrazo.mepsdk.upgrade.JoinSession;
import com.belrazo.mepsdk.util.TransactionUtils;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.LinkConfig;
import com.belrazo.sdk.Logger;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.SDKVersionFactoryImpl;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetRepoImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.util.Log;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class MEPClient {

    /**
     * Set by initialize; joinMeet and openChat use it as the context for navigation and
     * startActivity, so it is null before initialize runs.
     */
    static Application application;
    /**
     * Volatile so the double-checked lazy creation in getClientDelegate publishes a fully built
     * instance to other threads.
     */
    private static volatile ClientDelegate clientDelegate;
    /**
     * Volatile for the same double-checked pattern in getLogger.
     */
    private static volatile Logger logger;
    /**
     * At most one join or link flow is tracked here: joinMeetAnonymously and linkWithAccessToken
     * both cancel the previous session and clear this field before creating a new one.
     */
    private static JoinSession pendingJoin;

    /**
     * Passes when any one of the three domains is non-empty, e.g. an empty base domain with an
     * HTTPS domain set. It throws only when all three are empty, and it rebuilds the core SDK only
     * while BinderAppManager reports it as not initialized.
     */
    static void ensureInitialized() {
        String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        String httpsDomain = ChatClientDelegateImpl.getInstance().getHttpsDomain();
        String wssDomain = ChatClientDelegateImpl.getInstance().getWssDomain();
        LinkConfig linkConfig = ChatClientDelegateImpl.getInstance().getLinkConfig();
        if (TextUtils.isEmpty(baseDomain) && TextUtils.isEmpty(httpsDomain) && TextUtils.isEmpty(wssDomain)) {
            throw new IllegalStateException("Please call setupDomain() first!");
        }
        if (!BinderAppManager.getInstance().isSdkInitialized()) {
            initCoreSdk(baseDomain, httpsDomain, wssDomain, linkConfig);
        }
    }

    /**
     * The return value means "refused": true tells the caller to stop, and the listener, if any,
     * has already received the error. It returns false only when the user is linked, the group has
     * ACD enabled and the current user is a client user. Not linked gives MEPNotLinkedError; an
     * internal user or a group with ACD disabled gives MEPPermissionError.
     */
    static boolean checkLiveChatAllowed(ApiCallback<Void> listener) {
        if (!isLinked()) {
            Log.w("MEPClient", "openLiveChat: not logged in!");
            if (listener != null) {
                listener.onError(MEPErrorCode.MEPNotLinkedError.getErrorCode(), MEPErrorCode.MEPNotLinkedError.getMessage());
            }
            return true;
        }
        if (CoreSdk.getInstance().getGroupManager().getGroup().isAcdEnabled()) {
            if (SessionManager.getInstance().getCurrentUser().isClientUser()) {
                return false;
            } else {
                Log.w("MEPClient", "openLiveChat: only client can start live chat!");
                if (listener != null) {
                    listener.onError(MEPErrorCode.MEPPermissionError.getErrorCode(), MEPErrorCode.MEPPermissionError.getMessage());
                }
                return true;
            }
        } else {
            Log.w("MEPClient", "openLiveChat: admin disabled live chat capability!");
            if (listener != null) {
                listener.onError(MEPErrorCode.MEPPermissionError.getErrorCode(), MEPErrorCode.MEPPermissionError.getMessage());
            }
            return true;
        }
    }

    /**
     * Double-checked locking on ClientDelegate.class creates one MEPClientDelegate. initCoreSdk
     * casts this same instance to ApiClient.StateListener, so the delegate type has to implement
     * that interface or those casts throw.
     */
    public static ClientDelegate getClientDelegate() {
        if (clientDelegate == null) {
            synchronized (ClientDelegate.class) {
                if (clientDelegate == null) {
                    clientDelegate = new MEPClientDelegate();
                }
            }
        }
        Log.d("MEPClient", "getClientDelegate: {}", clientDelegate);
        return clientDelegate;
    }

    /**
     * Alias of getClientDelegate that returns the same shared instance.
     */
    public static ClientDelegate getDelegate() {
        return getClientDelegate();
    }

    /**
     * Returns 0 when not linked. While BinderAppManager reports interaction as blocked, the
     * current time counts as activity: it is stored through MepClientInternal and returned.
     * Otherwise the stored value is returned unchanged.
     */
    public static long getLastActiveTimestamp() {
        long lastActiveTimestamp = 0;
        if (isLinked()) {
            if (BinderAppManager.getInstance().isInteractionBlocked()) {
                lastActiveTimestamp = System.currentTimeMillis();
                MepClientInternal.updateLastActiveTime(lastActiveTimestamp);
            } else {
                lastActiveTimestamp = MepClientInternal.getLastActiveTime();
            }
        }
        Log.d("MEPClient", "getLastActiveTimestamp: {}", lastActiveTimestamp);
        return lastActiveTimestamp;
    }

    /**
     * Lazily builds a Logger that forwards every level, with or without a Throwable, to the
     * same-named android.util.Log method with the caller's tag; initialize installs it through
     * Log.setLogger.
     */
    private static Logger getLogger() {
        if (logger == null) {
            synchronized (MEPClient.class) {
                if (logger == null) {
                    logger = new Logger() {
                        @Override
                        public void v(String tag, String message) {
                            android.util.Log.v(tag, message);
                        }

                        @Override
                        public void v(String tag, String message, Throwable tr) {
                            android.util.Log.v(tag, message, tr);
                        }

                        @Override
                        public void d(String tag, String message) {
                            android.util.Log.d(tag, message);
                        }

                        @Override
                        public void d(String tag, String message, Throwable tr) {
                            android.util.Log.d(tag, message, tr);
                        }

                        @Override
                        public void i(String tag, String message) {
                            android.util.Log.i(tag, message);
                        }

                        @Override
                        public void i(String tag, String message, Throwable tr) {
                            android.util.Log.i(tag, message, tr);
                        }

                        @Override
                        public void w(String tag, String message) {
                            android.util.Log.w(tag, message);
                        }

                        @Override
                        public void w(String tag, String message, Throwable tr) {
                            android.util.Log.w(tag, message, tr);
                        }

                        @Override
                        public void e(String tag, String message) {
                            android.util.Log.e(tag, message);
                        }

                        @Override
                        public void e(String tag, String message, Throwable tr) {
                            android.util.Log.e(tag, message, tr);
                        }
                    };
                }
            }
        }
        return logger;
    }

    /**
     * Pass-through to NotificationHelper; the debug log is the only addition.
     */
    public static String getNotificationMessageText(Context context, Intent notificationIntent) {
        String text = NotificationHelper.getNotificationMessageText(context, notificationIntent);
        Log.d("MEPClient", "getNotificationMessageText: {}", text);
        return text;
    }

    /**
     * Yields 0 when not linked or when the core SDK has no conversation manager yet, so callers
     * cannot tell "none unread" from "unavailable".
     */
    public static int getUnreadMessageCount() {
        int unreadCount = 0;
        if (isLinked()) {
            ConversationManager conversationManager = CoreSdk.getInstance().getConversationManager();
            if (conversationManager != null) {
                // Only the count from the conversation manager is returned; the false argument is
                // passed as is.
                unreadCount = conversationManager.getUnreadCount(false);
            }
        } else {
            Log.w("MEPClient", "getUnreadMessageCount: user not linked!");
        }
        Log.d("MEPClient", "getUnreadMessageCount: {}", unreadCount);
        return unreadCount;
    }

    /**
     * Runs from setupDomain on every call and from ensureInitialized when the SDK is
     * uninitialized. The app data folder is always created. Server-related state is replaced only
     * when MepClientInternal reports a domain change, and the remaining initialization runs only
     * in the main process.
     */
    private static void initCoreSdk(String baseDomain, String httpsDomain, String wssDomain, LinkConfig linkConfig) {
        Log.i("MEPClient", "initCoreSdk() called. baseDomain={}, httpsDomain={}, wssDomain={}, linkConfig={}", baseDomain, httpsDomain, wssDomain, linkConfig);
        boolean isDomainChanged = MepClientInternal.isDomainChanged(baseDomain, httpsDomain, wssDomain);
        Context appContext = BinderAppManager.getAppContext();
        BinderAppManager.getInstance().createAppDataFolder(appContext);
        Log.i("MEPClient", "initCoreSdk: domain changed={}", isDomainChanged);
        if (isDomainChanged) {
            // Cleanup comes before the delegate is reset and the new domain is stored, so no state
            // built for the old server survives into the new one.
            BinderAppManager.getInstance().cleanup(true);
            // The user state of the old server goes with it: the new client's first NONE, which
            // the delegate hears on registering, is no logout (an account switch keeps the account).
            ((ApiClient.StateListener) MEPClient.getClientDelegate()).onUserStateChanged(null, 0);
            // A non-empty base domain wins; otherwise the HTTPS and WSS pair is used. E.g.
            // setupDomain("host", cfg) arrives here as ("host", null, null) and takes the
            // base-domain branch.
            if (!StringUtils.isEmpty(baseDomain)) {
                ChatClientDelegateImpl.getInstance().setBaseDomain(baseDomain);
            } else {
                ChatClientDelegateImpl.getInstance().setDomain(httpsDomain, wssDomain);
            }
            // Same preference as above, so the stored domain and the biz server factory always
            // describe the same server.
            SDKBizServerFactory bizServerFactory = null;
            if (!StringUtils.isEmpty(baseDomain)) {
                bizServerFactory = new SDKBizServerFactory(baseDomain);
            } else {
                bizServerFactory = new SDKBizServerFactory(httpsDomain, wssDomain);
            }
            BinderAppManager.getInstance().setBizServerFactory(bizServerFactory);
        }
        // Set on every call, including in a remote process and when the domain is unchanged.
        BinderAppManager.getInstance().setVersionFactory(new SDKVersionFactoryImpl());
        boolean isRemoteProcess = AppUtils.isInRemoteProcess(appContext);
        // In a process AppUtils reports as remote, the method ends after the version factory, so
        // neither the internal SDK nor the state listener is set up there.
        if (!isRemoteProcess) {
            BinderAppManager.getInstance().initialize();
            // Stays null when no LinkConfig was given; otherwise the certificate public key,
            // organization and ignore-bad-certificate flag are copied from it.
            BinderSdkCertConfig bindersdkCertConfig = null;
            if (linkConfig != null) {
                bindersdkCertConfig = new BinderSdkCertConfig();
                bindersdkCertConfig.sslPemstring = linkConfig.getCertPublicKey();
                bindersdkCertConfig.certOrgnization = linkConfig.getCertOrganization();
                bindersdkCertConfig.ignorBadCert = linkConfig.isIgnoreBadCert();
            }
            BinderAppManager.getInstance().initInternalSdk(bindersdkCertConfig);
            // The one delegate instance is registered as the client's state listener.
            SessionManager.getApiClient().registerStateListener((ApiClient.StateListener) MEPClient.getClientDelegate());

            Log.i("MEPClient", "initCoreSdk() ended");
        }
    }

    /**
     * Call once with the Application before any other method. BinderAppManager gets the
     * application before Log.setLogger installs the forwarding logger.
     */
    public static void initialize(Application app) {
        // The order matters: the application is stored and handed to BinderAppManager before the
        // forwarding logger is installed, and both come before the internal clients are set up and
        // the stored user ID is read.
        Log.i("MEPClient", "initialize");
        application = app;
        BinderAppManager.getInstance().setApplication(app);
        Log.setLogger(MEPClient.getLogger());
        ChatClientInternal.initialize(app);
        MepClientInternal.init();
        BinderAppManager.readUserIdFromLocal(app);
        String packageName = app.getPackageName();
        // The channel ID is the package name plus "$meet", e.g. "com.example.app$meet", and its
        // title comes from R.string.Meet; it is skipped when the package name is empty.
        if (!TextUtils.isEmpty(packageName)) {
            MepClientInternal.createNotificationChannel(app, packageName + "$meet", app.getString(R.string.Meet));
        }
        // Initializes the ThreeTen backport's time zone data for the java.time-style APIs.
        AndroidThreeTen.init(app);
    }

    /**
     * True only when the intent is a valid SDK notification, has no action_loc_key extra and has a
     * non-empty badge extra; e.g. badge "3" with no action gives true, while any action key gives
     * false.
     */
    public static boolean isBadgeNotification(Intent notificationIntent) {
        boolean isBadgeNotification = false;
        if (!isMEPNotification(notificationIntent) || !TextUtils.isEmpty(notificationIntent.getStringExtra("action_loc_key")) || TextUtils.isEmpty(notificationIntent.getStringExtra("badge"))) {
            isBadgeNotification = false;
        } else {
            isBadgeNotification = true;
        }
        Log.d("MEPClient", "isBadgeNotification: {}", isBadgeNotification);
        return isBadgeNotification;
    }

    /**
     * Reads the link state from ChatClientInternal and only adds a debug log.
     */
    public static boolean isLinked() {
        boolean isLinked = ChatClientInternal.isLinked();
        Log.d("MEPClient", "isLinked: {}", isLinked);
        return isLinked;
    }

    /**
     * Validity is decided by NotificationHelper; this wrapper only logs the result.
     */
    public static boolean isMEPNotification(Intent notificationIntent) {
        boolean isMEPNotification = NotificationHelper.isValidRemoteNotification(notificationIntent);
        Log.d("MEPClient", "isMEPNotification: {}", isMEPNotification);
        return isMEPNotification;
    }

    /**
     * Same as joinMeet with a null password.
     */
    public static void joinMeetWithoutPassword(String meetID, final ApiCallback<Void> listener) {
        joinMeet(meetID, null, listener);
    }

    /**
     * Refused with MEPAnotherMeetInProgressError while LiveMeetManager reports a meeting in
     * progress. Otherwise the repository joins, and on success the UI is opened before the
     * listener gets onCompleted(null).
     */
    public static void joinMeet(final String meetID, final String password, final ApiCallback<Void> listener) {
        Log.i("MEPClient", "joinMeet: meetID={}", meetID);
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w("MEPClient", "joinMeet: already in another meeting!");
            if (listener != null) {
                listener.onError(MEPErrorCode.MEPAnotherMeetInProgressError.getErrorCode(), MEPErrorCode.MEPAnotherMeetInProgressError.getMessage());
            }
        } else {
            MeetRepoImpl meetRepo = new MeetRepoImpl();
            meetRepo.joinMeet(meetID, password, new ApiCallback<MeetSession>() {
                @Override
                public void onCompleted(MeetSession session) {
                    MeetImpl meetCore = (MeetImpl) session.getMeet();
                    // A session without a meet, or with a meet that is not a UC meet, opens the
                    // generic live meet screen with no extra data; a UC meet opens the meet screen
                    // with its host under "call_peer_user".
                    if (meetCore == null || !meetCore.isUCMeet()) {
                        ActivityNavigator.navigateToLiveMeet(MEPClient.application, null);
                    } else {
                        Bundle data = new Bundle();
                        data.putParcelable("call_peer_user", meetCore.getHost());
                        ActivityNavigator.navigateToMeet(MEPClient.application, meetCore, data);
                    }
                    if (listener != null) {
                        listener.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Lower-layer codes 11, 6, 12 and 7 become MEPMeetEndedError,
                    // MEPPermissionError, MEPIncorrectMeetPasswordError and
                    // MEPObjectNotFoundError. Only the permission case keeps the server's message;
                    // other codes pass through unchanged.
                    if (errorCode == 11) {
                        if (listener != null) {
                            listener.onError(MEPErrorCode.MEPMeetEndedError.getErrorCode(), MEPErrorCode.MEPMeetEndedError.getMessage());
                        }
                    } else if (errorCode == 6) {
                        if (listener != null) {
                            listener.onError(MEPErrorCode.MEPPermissionError.getErrorCode(), message);
                        }
                    } else if (errorCode == 12) {
                        if (listener != null) {
                            listener.onError(MEPErrorCode.MEPIncorrectMeetPasswordError.getErrorCode(), MEPErrorCode.MEPIncorrectMeetPasswordError.getMessage());
                        }
                    } else if (errorCode == 7) {
                        if (listener != null) {
                            listener.onError(MEPErrorCode.MEPObjectNotFoundError.getErrorCode(), MEPErrorCode.MEPObjectNotFoundError.getMessage());
                        }
                    } else if (listener != null) {
                        listener.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Wrong calls throw rather than calling back: IllegalStateException when BinderAppManager
     * reports the SDK as uninitialized, and IllegalArgumentException for an empty meet ID. A
     * meeting already in progress is reported through the listener. No linked account is checked
     * here.
     */
    public static void joinMeetAnonymously(final String meetID, final String username, final String email, final String accessToken, final ApiCallback<Void> listener) {
        Log.i("MEPClient", "joinMeetAnonymously: meetID={}, username={}, email={}", meetID, username, email);
        if (!BinderAppManager.getInstance().isSdkInitialized()) {
            throw new IllegalStateException("Please call initialize() first!");
        } else if (TextUtils.isEmpty(meetID)) {
            throw new IllegalArgumentException("Meet ID is required!");
        } else if (LiveMeetManager.isMeetInProgress()) {
            Log.w("MEPClient", "joinMeetAnonymously: already in another meeting!");
            if (listener != null) {
                listener.onError(MEPErrorCode.MEPAnotherMeetInProgressError.getErrorCode(), MEPErrorCode.MEPAnotherMeetInProgressError.getMessage());
            }
        } else {
            // Cancels any earlier join or link before replacing it, so only the newest flow stays
            // in pendingJoin.
            if (pendingJoin != null) {
                pendingJoin.cancel();
                pendingJoin = null;
            }
            // Only failures surface here: a cancel gives MEPUnknownError and a failed connect
            // gives MEPNetworkError. A successful join is reported by JoinMeet, which gets the
            // same listener.
            pendingJoin = new JoinSession(new JoinSession.JoinSessionListener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onCancelled() {
                    if (listener != null) {
                        Log.i("MEPClient", "joinMeetAnonymously: cancelled");
                        listener.onError(MEPErrorCode.MEPUnknownError.getErrorCode(), MEPErrorCode.MEPUnknownError.getMessage());
                    }
                }

                @Override
                public void onConnectResult(boolean connected) {
                    if (!connected && listener != null) {
                        Log.i("MEPClient", "joinMeetAnonymously: timeout");
                        listener.onError(MEPErrorCode.MEPNetworkError.getErrorCode(), MEPErrorCode.MEPNetworkError.getMessage());
                    }
                }
            }, 100);
            // The params carry the meet ID, display name, email and access token that the session
            // passes to JoinMeet when it starts.
            JoinMeet.JoinMeetParams joinMeetParams = new JoinMeet.JoinMeetParams();
            joinMeetParams.meetId = meetID;
            joinMeetParams.name = username;
            joinMeetParams.email = email;
            joinMeetParams.accessToken = accessToken;
            JoinMeet joinMeet = new JoinMeet(listener);
            pendingJoin.start(joinMeet, joinMeetParams);
        }
    }

    /**
     * ensureInitialized runs first, so calling this before setupDomain throws
     * IllegalStateException. An empty token is refused with MEPInvalidAccountError.
     */
    public static void linkWithAccessToken(final String accessToken, final ApiCallback<Void> listener) {
        Log.i("MEPClient", "linkWithAccessToken");
        ensureInitialized();
        if (IdUtils.isEmpty(accessToken)) {
            if (listener != null) {
                listener.onError(MEPErrorCode.MEPInvalidAccountError.getErrorCode(), MEPErrorCode.MEPInvalidAccountError.getMessage());
            }
        } else if (isLinked()) {
            Log.i("MEPClient", "linkWithAccessToken(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i("MEPClient", "linkWithAccessToken(), logout current user done!");
                    linkWithAccessToken(accessToken, listener);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i("MEPClient", "linkWithAccessToken(), logout current user failed with errorCode={}, errMsg={}!", errorCode, errorMsg);
                    if (listener != null) {
                        listener.onError(MepClientInternal.convertErrorCode(errorCode), errorMsg);
                    }
                }
            });
        } else {
            // Replaces any pending join or link, as in joinMeetAnonymously.
            if (pendingJoin != null) {
                pendingJoin.cancel();
                pendingJoin = null;
            }
            pendingJoin = new JoinSession(new JoinSession.JoinSessionListener() {
                @Override
                public void onReady() {
                    // Once the session is ready, the SDK is initialized again if BinderAppManager
                    // reports it as uninitialized.
                    MEPClient.ensureInitialized();
                }

                @Override
                public void onCancelled() {
                    if (listener != null) {
                        listener.onError(MEPErrorCode.MEPInvalidAccountError.getErrorCode(), MEPErrorCode.MEPInvalidAccountError.getMessage());
                    }
                }

                @Override
                public void onConnectResult(boolean connected) {
                    // Only a failed connect while still unlinked counts as a timeout: the partial
                    // link is undone with unlink(null) before MEPNetworkError is reported. A
                    // successful link is reported by LinkWithAccessToken, which holds the same
                    // listener.
                    if (!isLinked() && !connected) {
                        Log.i("MEPClient", "linkWithAccessToken: timeout");
                        unlink(null);
                        if (listener != null) {
                            listener.onError(MEPErrorCode.MEPNetworkError.getErrorCode(), MEPErrorCode.MEPNetworkError.getMessage());
                        }
                    }
                }
            }, 100);
            LinkWithAccessToken linkWithAccessToken = new LinkWithAccessToken(listener);
            pendingJoin.start(linkWithAccessToken, accessToken);
        }
    }

    /**
     * Delegates to ChatClientInternal.localUnlink and, unlike unlink, does not release the account
     * session.
     */
    public static void localUnlink(ApiCallback<Void> listener) {
        Log.i("MEPClient", "localUnlink");
        ChatClientInternal.localUnlink(listener);
    }

    /**
     * Looks the chat up by ID and checks it before opening anything. A missing chat reports
     * MEPObjectNotFoundError. An ACD or signature request chat is refused for internal users, and
     * an ACD chat also when its routing channel is not found locally.
     */
    public static void openChat(final String chatID, final long feedSequence, final ApiCallback<Void> listener) {
        // The chat is fetched asynchronously, and every outcome reaches the listener.
        // onCompleted(null) is sent only after the permission checks pass and before any screen
        // opens.
        Log.i("MEPClient", "openChat: chatID={}, feedSequence={}", chatID, feedSequence);
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinder(chatID, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (binder == null) {
                    if (listener != null) {
                        listener.onError(MEPErrorCode.MEPObjectNotFoundError.getErrorCode(), MEPErrorCode.MEPObjectNotFoundError.getMessage());
                    }
                } else {
                    if (binder != null && (binder.isAcd() || binder.isSignatureRequest()) && SessionManager.getInstance().getCurrentUser().isInternalUser()) {
                        if (listener != null) {
                            listener.onError(MEPErrorCode.MEPPermissionError.getErrorCode(), MEPErrorCode.MEPPermissionError.getMessage());
                        }
                        return;
                    }
                    // An ACD chat is refused when BinderLookup cannot find its routing channel.
                    if (binder != null && binder.isAcd() && BinderLookup.findBinderById(binder.getRoutingChannel()) == null) {
                        if (listener != null) {
                            listener.onError(MEPErrorCode.MEPPermissionError.getErrorCode(), MEPErrorCode.MEPPermissionError.getMessage());
                        }
                        return;
                    }
                    if (listener != null) {
                        listener.onCompleted(null);
                    }
                    // A signature request chat opens a detail fragment, with the chat copied into
                    // a UserBinderVO and wrapped by Parceler under "UserBinderVO" as the fragment
                    // argument.
                    if (binder != null && binder.isSignatureRequest()) {
                        if (SessionManager.getInstance().getCurrentUser().isInternalUser()) {
                            if (listener != null) {
                                listener.onError(MEPErrorCode.MEPPermissionError.getErrorCode(), MEPErrorCode.MEPPermissionError.getMessage());
                                return;
                            }
                        }
                        Bundle args = new Bundle();
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.copyFrom(binder);
                        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                        UiUtils.showFragment(BinderAppManager.getAppContext(), ActivityNavigator.getActivityClass(8), SrDetailFragment.class.getName(), args, SrDetailFragment.TAG);
                    } else if (binder.isTransaction()) {
                        List<Transaction> transactions = binder.retrieveTransactions();
                        if (!transactions.isEmpty()) {
                            TransactionUtils.openTransactionDetail(MEPClient.application, transactions.get(0));
                        }
                    } else {
                        Intent intent = OpenChat.ChatActivity.getFeedIntent(MEPClient.application, binder, String.valueOf(feedSequence));
                        MEPClient.application.startActivity(intent);
                    }
                }
            }

            // Fetch errors go to the listener unchanged, without MEPErrorCode conversion.
            @Override
            public void onError(int errCode, String errMessage) {
                if (listener != null) {
                    listener.onError(errCode, errMessage);
                }
            }
        });
    }

    /**
     * A null intent gives MEPObjectNotFoundError, and a missing notification manager gives
     * MEPNotLinkedError. Otherwise IDs come from the JSON "request" extra first, then from plain
     * extras, and the listener always gets the map, which may be empty.
     */
    public static void parseRemoteNotification(Intent notificationIntent, ApiCallback<Map<String, String>> listener) {
        if (notificationIntent == null) {
            Log.w("MEPClient", "parseRemoteNotification: no notification content!");
            if (listener != null) {
                listener.onError(MEPErrorCode.MEPObjectNotFoundError.getErrorCode(), MEPErrorCode.MEPObjectNotFoundError.getMessage());
            }
            return;
        }
        Log.d("MEPClient", "parseRemoteNotification: notificationIntent={}", notificationIntent);
        Map<String, String> map = new HashMap<>();
        if (ChatClientDelegateImpl.getInstance().getNotificationManager() == null) {
            Log.i("MEPClient", "parseRemoteNotification: user not linked!");
            if (listener != null) {
                listener.onError(MEPErrorCode.MEPNotLinkedError.getErrorCode(), MEPErrorCode.MEPNotLinkedError.getMessage());
            }
            return;
        }
        String action = notificationIntent.getStringExtra("action_loc_key");
        // An action_loc_key of "MIA" marks a meeting notification, which fills meet_id and
        // meet_started instead of chat_id and feed_sequence.
        boolean isMeetNotification = "MIA".equals(action);
        String req = notificationIntent.getStringExtra("request");
        String chatId = null;
        String feedSequence = null;
        String meetID = null;
        boolean contains_session_key = false;
        if (TextUtils.isEmpty(req)) {
            Log.i("MEPClient", "parseRemoteNotification, no request field.");
        } else {
            JSONObject jsonReq = null;
            try {
                jsonReq = new JSONObject(req);
            } catch (JSONException err) {
                Log.i("MEPClient", "parseRemoteNotification, malformed request field.");
                err.printStackTrace();
            }
            if (jsonReq != null) {
                JSONObject jsonObject = jsonReq.optJSONObject("object");
                if (jsonObject == null) {
                    Log.i("MEPClient", "parseRemoteNotification, no object field.");
                } else {
                    JSONObject sessionJsonObject = jsonObject.optJSONObject("session");
                    if (sessionJsonObject != null) {
                        // When the session has a session_key, a meet uses it as meet ID and a chat
                        // uses original_board_id. optString yields "" for a missing key, so a chat
                        // with session_key but no original_board_id ends without chat_id, because
                        // the board_id fallback below is skipped.
                        contains_session_key = sessionJsonObject.has("session_key");
                        if (contains_session_key) {
                            if (isMeetNotification) {
                                meetID = sessionJsonObject.optString("session_key");
                            } else {
                                chatId = sessionJsonObject.optString("original_board_id");
                            }
                        }
                    }
                    JSONObject jsonBoard = jsonObject.optJSONObject("board");
                    // Without a session_key, the board's id and the sequence of its first feed are
                    // used, e.g. {"object":{"board":{"id":"B1","feeds":[{"sequence":"42"}]}}}
                    // gives chat_id B1 and feed_sequence 42.
                    if (!contains_session_key) {
                        if (jsonBoard != null) {
                            chatId = jsonBoard.optString("id");
                            JSONArray jsFeedsAry = jsonBoard.optJSONArray("feeds");
                            if (jsFeedsAry != null && jsFeedsAry.length() > 0) {
                                JSONObject feed = jsFeedsAry.optJSONObject(0);
                                if (feed != null) {
                                    feedSequence = feed.optString("sequence");
                                }
                            }
                        }
                    }
                }
            }
        }
        if (isMeetNotification) {
            if (TextUtils.isEmpty(meetID)) {
                meetID = notificationIntent.getStringExtra("session_key");
            }
            if (!TextUtils.isEmpty(meetID)) {
                map.put("meet_id", meetID);
            }
            // Always set for a meeting notification, even when no meet ID was found.
            map.put("meet_started", "true");
        } else {
            // The board_id extra is used only when JSON gave no chat ID and carried no
            // session_key; the feed_sequence extra fills in whenever JSON gave none.
            if (TextUtils.isEmpty(chatId) && !contains_session_key) {
                chatId = notificationIntent.getStringExtra("board_id");
            }
            if (!TextUtils.isEmpty(chatId)) {
                map.put("chat_id", chatId);
            }
            if (TextUtils.isEmpty(feedSequence)) {
                feedSequence = notificationIntent.getStringExtra("feed_sequence");
            }
            if (!TextUtils.isEmpty(feedSequence)) {
                map.put("feed_sequence", feedSequence);
            }
        }
        if (listener != null) {
            listener.onCompleted(map);
        }
    }

    /**
     * Links with no username and no callback, so the caller gets no result.
     */
    public static void linkUser(String firstName, String lastName, String email) {
        linkUserWithCallback(firstName, lastName, null, email, null);
    }

    /**
     * Everything is forwarded to MepClientInternal.registerNotification with a null first
     * argument.
     */
    public static void linkUserWithCallback(String firstName, String lastName, String username, String email, final ApiCallback<Void> listener) {
        MepClientInternal.registerNotification(null, firstName, lastName, username, email, listener);
    }

    /**
     * A null level sets the fixed value 100 instead of a LogLevel's value.
     */
    public static void setLogLevel(LogLevel level) {
        if (level != null) {
            Log.setLogLevel(level.getValue());
        } else {
            Log.setLogLevel(100);
        }
    }

    /**
     * The LinkConfig is stored before initCoreSdk runs, so ensureInitialized can later read the
     * same config. The domain is passed as base domain, with null HTTPS and WSS domains.
     */
    public static void setupDomain(String domain, LinkConfig linkConfig) {
        Log.i("MEPClient", "setupDomain: domain={}", domain);
        ChatClientDelegateImpl.getInstance().setLinkConfig(linkConfig);
        initCoreSdk(domain, null, null, linkConfig);
    }

    /**
     * Identical to setupDomain.
     */
    public static void setupDomain2(String domain, LinkConfig linkConfig) {
        setupDomain(domain, linkConfig);
    }

    /**
     * The group's dashboard flag selects the screen: the dashboard when enabled, else the main
     * landing activity.
     */
    public static void showMEPWindow(Context context) {
        Log.i("MEPClient", "showMEPWindow: ");
        Intent intent;
        if (CoreSdk.getInstance().getGroupManager().getGroup().isDashboardEnabled()) {
            intent = DashboardActivity.createIntent(context);
        } else {
            intent = MainActivity.newIntent(context);
        }
        context.startActivity(intent);
    }

    /**
     * The account session is released right after ChatClientInternal.unlink returns, not from its
     * callback.
     */
    public static void unlink(ApiCallback<Void> callback) {
        Log.i("MEPClient", "unlink");
        ChatClientInternal.unlink(callback);
        BinderSession session = MepClientInternal.getAccountCallback();
        if (session != null) {
            session.release();
        }
    }

}
