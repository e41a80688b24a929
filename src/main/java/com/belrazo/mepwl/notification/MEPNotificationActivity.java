/*
 * Turns notification taps into in-app actions. onCreate first makes sure a suitable screen exists.
 * It then routes the intent either to accept-to-join handling or to remote-notification parsing,
 * which dispatches to MIA, meeting, chat or default handling. If the user is not linked or the
 * home screen is absent, the work is queued as an ActivityTask that runs once OnBoardingActivity,
 * MainActivity or DashboardActivity appears; otherwise it runs here after one second. Intents for
 * another account go through switchAccount first. Handlers are static and act on whichever
 * Activity runs them, and finishNotificationActivity finishes only instances of this class.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AppUtils;

import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.notification.NotificationHandler;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPErrorCode;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.navigation.MepNavigator;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.Map;

public class MEPNotificationActivity extends AppCompatActivity {

    /**
     * Created with the activity on the UI thread, so the delayed handleIntent calls run there.
     */
    private Handler delayHandler = new Handler();

    /**
     * Keys routed to handleNormalNotification; a null or other key gives false.
     */
    private static boolean isMeetingActionKey(String actionKey) {
        return "BHA".equals(actionKey) || "CHA".equals(actionKey) || "MVA".equals(actionKey) || "MUA".equals(actionKey) || "MCA".equals(actionKey);
    }

    /**
     * Opens the chat named by the "chat_id" entry at the given feed sequence, and finishes this
     * activity on success or error alike. A not-found error only adds a log line.
     */
    private static void openChat(final Activity activity, Map<String, String> result, long feedSequence) {
        Log.d("MEPNotificationActivity", "openChat: activity={}", activity);
        MEPClient.openChat(result.get("chat_id"), feedSequence, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                finishNotificationActivity(activity);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (errorCode == MEPErrorCode.MEPObjectNotFoundError.getErrorCode()) {
                    Log.w("MEPNotificationActivity", "openChat: show main window");
                }
                finishNotificationActivity(activity);
            }
        });
    }

    /**
     * Broadcasts a session-timeout check built from the intent, then finishes; no dialog is
     * created in this class.
     */
    private static void showSessionExpiredDialog(Activity activity, Intent intent) {
        Log.d("MEPNotificationActivity", "showSessionExpiredDialog: activity={}", activity);
        UserDisplayUtils.broadcastSessionTimeoutCheck(intent);
        finishNotificationActivity(activity);
    }

    /**
     * With no stored account for userId, the activity simply finishes and callback is never
     * invoked. Otherwise checkSwitchConditions lets the user confirm or cancel. Confirming shows a
     * progress snackbar and switches, with accountCallback handling the result. The caller's
     * callback hears only about success, because failures and cancels finish the activity here
     * without calling it.
     */
    private static void switchAccount(final Activity activity, String userId, final Intent intent, ResultCallback callback) {
        Log.d("MEPNotificationActivity", "switchAccount: ");
        AccountInteractorImpl accountInteractor = new AccountInteractorImpl();
        AccountEntity account2Switch = accountInteractor.findAccountByUserId(userId);
        if (account2Switch != null) {

            final Snackbar progressSnackbar = MepClientInternal.createSwitchingSnackbar(activity);

            final ResultCallback accountCallback = new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i("MEPNotificationActivity", "switchAccount: success");
                    if (progressSnackbar != null && progressSnackbar.isShown()) {
                        progressSnackbar.dismiss();
                    }

                    finishNotificationActivity(activity);

                    // From API level 28 onward showWindow is passed false; on earlier versions it
                    // is passed true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        MepClientInternal.showWindow(activity, false);
                    } else {
                        MepClientInternal.showWindow(activity, true);
                    }

                    // The caller's follow-up, such as opening a chat or joining a meeting, runs
                    // only after this activity is finished and the window shown.
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (progressSnackbar != null && progressSnackbar.isShown()) {
                        progressSnackbar.dismiss();
                    }

                    Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", errorCode, message);
                    // Only error code 408 also sends the session-timeout broadcast; every error
                    // finishes the activity.
                    if (errorCode == 408) {
                        showSessionExpiredDialog(activity, intent);
                    }

                    finishNotificationActivity(activity);
                }
            };

            MepClientInternal.checkSwitchConditions(activity, account2Switch, new MepClientInternal.AccountSwitchListener() {
                @Override
                public void onAccountSelected(AccountEntity accountEntity) {
                    progressSnackbar.show();
                    AccountManager accountManager = AccountManager.getInstance();
                    accountManager.switchAccount(accountEntity, accountCallback);
                }

                @Override
                public void onCancel() {
                    finishNotificationActivity(activity);
                }
            });
        } else {
            finishNotificationActivity(activity);
        }
    }

    /**
     * Queued handlers may run on another screen such as MainActivity. Only an instance of this
     * class is finished, so that host screen stays open.
     */
    private static void finishNotificationActivity(Activity activity) {
        Log.d("MEPNotificationActivity", "finishNotificationActivity: activity={}", activity);
        if (activity instanceof MEPNotificationActivity) {
            activity.finish();
        }
    }

    /**
     * Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK; from an
     * Activity context the flag is left off.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MEPNotificationActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_notification_holder);

        final Intent intent = getIntent();
        Log.d("MEPNotificationActivity", "onCreate: intent={}", intent);

        // Not linked: if onboarding is not already running, queue the intent for
        // OnBoardingActivity and launch it in logout mode; otherwise handle the intent here after
        // one second. In both cases this activity finishes at once, before the intent is handled.
        if (!MEPClient.isLinked()) {
            //go to login screen(OnBoading page)
            Log.d("MEPNotificationActivity", "onCreate: not logged in");
            if (MepNavigator.isOnBoardingNotRunning(this)) {
                ActivityTask activityTask = new ActivityTask(intent) {
                    @Override
                    public boolean isReady(Activity activity) {
                        Log.d("MEPNotificationActivity", "match: activity={}", activity);
                        return activity instanceof OnBoardingActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        handleIntent(activity, intent);
                    }
                };
                TaskQueue.getInstance().enqueue(activityTask);
                startActivity(OnBoardingActivity.createLogoutIntent(this, true));
            } else {
                delayHandler.postDelayed(() -> {
                    handleIntent(MEPNotificationActivity.this, intent);
                }, 1000);
            }

            finish();
            return;
        }

        if (intent == null) {
            finish();
            return;
        }

        //If home(mainView or MainActivity) isn't launched,
        // then queue this action.
        boolean mainViewAbsent = MepNavigator.isNotInHome(this);
        Log.d("MEPNotificationActivity", "onCreate: mainViewAbsent={}", mainViewAbsent);
        // Home absent: queue the intent for MainActivity or DashboardActivity and start the splash
        // screen to get there; otherwise handle it here after one second.
        if (mainViewAbsent) {
            ActivityTask activityTask = new ActivityTask(intent) {
                @Override
                public boolean isReady(Activity activity) {
                    Log.d("MEPNotificationActivity", "match: activity={}", activity);
                    return (activity instanceof MainActivity || activity instanceof DashboardActivity);
                }

                @Override
                public void run(Activity activity) {
                    Log.d("MEPNotificationActivity", "run: activity={}", activity);
                    handleIntent(activity, intent);
                }
            };
            TaskQueue.getInstance().enqueue(activityTask);
            startActivity(SplashActivity.createIntent(this));
            finish();
        } else {
            delayHandler.postDelayed(() -> {
                handleIntent(MEPNotificationActivity.this, intent);
            }, 1000);
        }

        // Both branches above reach this point, so a registered account session also receives the
        // intent.
        BinderSession session = MepClientInternal.getAccountCallback();
        if (session != null) {
            session.handleIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("MEPNotificationActivity", "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Only the explicit accept-to-join action goes to handleAcceptToJoin. Any other action,
     * including null, is treated as a remote notification.
     */
    private static void handleIntent(Activity activity, Intent intent) {
        Log.d("MEPNotificationActivity", "handleIntent: activity={}, intent={}", activity, intent);

        if (intent != null) {
            String action = intent.getAction();
            Log.d("MEPNotificationActivity", "handleIntent: action={}", action);

            if ("com.belrazo.action.ACCEPT_TO_JOIN_MEET".equals(action))
                handleAcceptToJoin(activity, intent);
            else
                handleRemoteNotification(activity, intent);
        }
    }

    /**
     * For the current user, a linked session joins at once and a timed-out one gets the expiry
     * broadcast; any other state just finishes. For another user, the account is switched first
     * and the join happens only if the switch succeeds.
     */
    private static void handleAcceptToJoin(final Activity activity, final Intent intent) {
        if (intent == null) {
            Log.w("MEPNotificationActivity", "handleAcceptToJoin: empty intent!");
            return;
        }

        final String meetId = intent.getStringExtra("meetId");
        final String userId = intent.getStringExtra("userId");
        Log.d("MEPNotificationActivity", "handleAcceptToJoin: meetId={}, userId={}, notificationIntent={}", meetId, userId, intent.getExtras());
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MEPClient.isLinked()) {
                Log.d("MEPNotificationActivity", "handleAcceptToJoin: current user is linked");
                acceptToJoin(meetId);
            } else if (MepClientInternal.isSessionTimedOutForIntent(intent)) {
                Log.d("MEPNotificationActivity", "handleAcceptToJoin: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            }
            finishNotificationActivity(activity);
        } else {
            Log.d("MEPNotificationActivity", "handleAcceptToJoin: meet from another account");
            switchAccount(activity, userId, intent, new ResultCallback() {
                @Override
                public void onCompleted(Object o) {
                    acceptToJoin(meetId);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", i, s);
                }
            });
        }
    }

    /**
     * Fetches the meeting binder and ignores an ended meeting. If canAcceptMeet allows, it joins
     * without a password; otherwise it starts ringing for the binder. Failures show the
     * Join_Failed toast on the app context, since no activity is held here.
     */
    private static void acceptToJoin(final String meetId) {
        Log.i("MEPNotificationActivity", "acceptToJoin: meetId={}", meetId);
        LiveMeetManager.getInstance().joinMeet(meetId, true, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                Log.d("MEPNotificationActivity", "retrieveMeetBinder(), onCompleted");
                if (binder.isMeetEnded()) {
                    return;
                }

                if (MepClientInternal.canAcceptMeet(binder)) {
                    MEPClient.joinMeetWithoutPassword(meetId, null);
                } else {
                    RingCallManager.getInstance().startRingForBinderWithOption(binder, true);
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MEPNotificationActivity", "retrieveMeetBinder(), errorCode={}, message={}", errorCode, message);
                UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Join_Failed);
            }
        });
    }

    private static void handleChatNotification(final Map<String, String> result, String userId, final Activity activity, final Intent intent) {
        Log.d("MEPNotificationActivity", "handleChatNotification: result={}, userId={}, activity={}, notificationIntent={}",
                result, userId, activity, intent);
        // Stays 0 when "feed_sequence" is missing, empty or not a long: "42" gives 42, "4x" gives
        // 0.
        long feedSequence = 0;
        String feedSeqStr = result.get("feed_sequence");
        if (!TextUtils.isEmpty(feedSeqStr)) {
            try {
                feedSequence = Long.parseLong(feedSeqStr);
            } catch (NumberFormatException ignored) {
            }
        }

        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MEPClient.isLinked()) {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is linked");
                openChat(activity, result, feedSequence);
            } else if (MepClientInternal.isSessionTimedOutForIntent(intent)) {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is unlinked");
            }
        } else {
            // The anonymous callback can capture only effectively final locals, and feedSequence
            // is reassigned above, so it is copied here.
            final long feedSequenceTmp = feedSequence;
            switchAccount(activity, userId, intent, new ResultCallback() {
                @Override
                public void onCompleted(Object o) {
                    Log.d("MEPNotificationActivity", "switchAccount: success");
                    openChat(activity, result, feedSequenceTmp);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", i, s);
                }
            });
        }
    }


    /**
     * NotificationHandler handles the intent when linked. It also does so for a timed-out session
     * or another account, but only if site names are enabled; a timed-out session without site
     * names gets the expiry broadcast instead. The activity finishes after every branch.
     */
    private static void handleMIA(String userId, final Activity activity, final Intent intent) {
        Log.d("MEPNotificationActivity", "handleMIA: userId={}, meetId={}, activity={}, notificationIntent={}",
                userId, intent.getStringExtra("session_key"), activity, intent);
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MEPClient.isLinked()) {
                Log.d("MEPNotificationActivity", "handleMIA: current user is linked");
                NotificationHandler.handle(activity, intent);
            } else if (MepClientInternal.isSessionTimedOutForIntent(intent)) {
                Log.d("MEPNotificationActivity", "handleMIA: current user is session timeout");
                if (AppUtils.isSiteNameEnabled(activity)) {
                    NotificationHandler.handle(activity, intent);
                } else {
                    showSessionExpiredDialog(activity, intent);
                }
            }
        } else {
            if (AppUtils.isSiteNameEnabled(activity)) {
                Log.d("MEPNotificationActivity", "handleMIA: switching account...");
                NotificationHandler.handle(activity, intent);
            }
        }

        finishNotificationActivity(activity);
    }

    /**
     * For the current user, a linked session opens home and a timed-out one gets the expiry
     * broadcast. For another account, switchAccount does all the work and finishes the activity
     * itself, so the callback is empty.
     */
    private static void handleNormalNotification(String userId, final Activity activity, final Intent intent) {
        Log.d("MEPNotificationActivity", "handleNormalNotification: userId={}, activity={}, notificationIntent={}", userId, activity, intent);
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MEPClient.isLinked()) {
                Log.d("MEPNotificationActivity", "handleNormalNotification: current user is linked");
                //start mainview
                MepNavigator.openHome(activity);
            } else if (MepClientInternal.isSessionTimedOutForIntent(intent)) {
                Log.d("MEPNotificationActivity", "handleNormalNotification: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            }

            finishNotificationActivity(activity);
        } else {
            switchAccount(activity, userId, intent, new ResultCallback() {
                @Override
                public void onCompleted(Object o) {
                    //finished in switchAccount
                }

                @Override
                public void onError(int i, String s) {
                    //finished in switchAccount
                }
            });
        }
    }

    /**
     * The user id comes from the "user_id" extra here, whereas accept-to-join reads "userId".
     */
    private static void handleRemoteNotification(final Activity activity, final Intent intent) {
        Log.d("MEPNotificationActivity", "handleRemoteNotification: ");
        final String userId = intent.getStringExtra("user_id");

        MEPClient.parseRemoteNotification(intent, new ApiCallback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> result) {
                Log.i("MEPNotificationActivity", "parseRemoteNotification: result={}", result);
                // The route is chosen by the intent's "action_loc_key", checked in order: MIA
                // first, then the meeting keys, then any parsed map with "chat_id". A chat
                // notification that carries a meeting key is therefore handled as a meeting.
                // Unmatched notifications and parse errors just finish the activity.
                if (result != null) {
                    boolean isChat = result.containsKey("chat_id");
                    String key = intent.getStringExtra("action_loc_key");
                    if ("MIA".equals(key)) {
                        handleMIA(userId, activity, intent);
                    } else if (isMeetingActionKey(key)) {
                        handleNormalNotification(userId, activity, intent);
                    } else if (isChat) {
                        handleChatNotification(result, userId, activity, intent);
                    } else {
                        finishNotificationActivity(activity);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MEPNotificationActivity", "parseRemoteNotification: errorCode={}, errorMsg={}", errorCode, errorMsg);
                finishNotificationActivity(activity);
            }
        });
    }
}
