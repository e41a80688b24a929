/*
 * Splash screen that decides where the app opens. Each time the window gains focus, showNextScreen
 * routes a linked client straight home, switches away from a timed-out stored account, or runs the
 * JoinSession init task. After the task's action, SessionWaitTask polls for the group and its
 * settings. Then, as also happens on a cancel or a failed connection, showLoginOrMainScreen opens
 * home when linked and onboarding otherwise. onDestroy cancels both tasks.
 */
package com.belrazo.mepwl.splash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import support.core.account.AccountPrefs;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.meet.MeetIgnored;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.GroupManager;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.BaseAction;
import com.belrazo.mepsdk.upgrade.JoinSession;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.navigation.MepNavigator;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;

@MeetIgnored
public class SplashActivity extends Activity implements JoinSession.JoinSessionListener {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private JoinSession initTask;
    private SessionWaitTask waitTask;

    /**
     * Create an intent to launch SplashActivity.
     *
     * @param context  the context
     * @return the intent
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK because
        // there is no calling task to join.
        if (context instanceof Application) {
            // Set the Intent.FLAG_ACTIVITY_NEW_TASK for Application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() start");
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.wl_activity_splash);

        ImageView poweredBy = (ImageView)findViewById(R.id.powered_by_belrazo);
        // The powered-by logo shows unless the hide_belrazo_logo flag is on; a layout without the
        // view skips this step.
        if (poweredBy != null) {
            boolean hideLogo = FeatureFlags.getInstance().isEnabled(R.bool.hide_belrazo_logo);
            poweredBy.setVisibility(hideLogo ? View.GONE : View.VISIBLE);
        }

        // Get the callback from MepClient
        BinderSession callback = MepClientInternal.getAccountCallback();
        if (callback != null) {
            callback.attachActivity(this);
        }

        Log.d(TAG, "onCreate() end");
    }

    @Override
    protected void onDestroy() {
        // Cancelling the AsyncTask keeps its onPostExecute from running after destruction; the
        // init task is cancelled and dropped the same way.
        super.onDestroy();
        if (initTask != null) {
            initTask.cancel();
            initTask = null;
        }
        if (waitTask != null) {
            waitTask.cancel(true);
            waitTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Navigation starts on focus rather than in onCreate. Focus can return more than once, so
     * showNextScreen may run repeatedly; runInitTask's null guard keeps it to a single init task.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            showNextScreen();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Creates the task at most once per activity. Its action re-initialises the theme, clears the
     * session and then waits for the group settings before choosing a screen.
     */
    private void runInitTask() {
        Log.d(TAG, "runInitTask: ");
        if (initTask != null) {
            return;
        }
        initTask = new JoinSession(this, 10);
        initTask.start(new BaseAction<String, Void>(null) {
            @Override
            public void run(String result) {
                ThemeManager.getInstance().initialize();
                MepClientInternal.clearSession();
                waitTask = new SessionWaitTask();
                waitTask.execute();
            }
        }, null);
    }

    /**
     * An onboarding URI saved under register_uri is passed along, and an empty or missing value
     * sends null. The activity finishes so it is not left behind the next screen.
     */
    private void showBoardingView() {
        Log.d(TAG, "showBoardingView: ");
        String action = (String)SharedPrefsUtils.get(SplashActivity.this, "register_uri", "");
        Uri uri = TextUtils.isEmpty(action) ? null : Uri.parse(action);
        MepNavigator.navigateToOnBoarding(SplashActivity.this, uri, "splash", true);
        super.finish();
    }

    private void showLoginOrMainScreen() {
        Log.d(TAG, "showLoginOrMainScreen: ");
        if (MEPClient.isLinked()) {
            showMainView();
        } else {
            showBoardingView();
        }
    }

    private void showMainView() {
        Log.d(TAG, "showMainView: ");
        MepNavigator.openHomeWithUri(SplashActivity.this, null, "splash");
        super.finish();
    }

    /**
     * A timed-out session is acted on only when a base domain exists and maps to a stored account;
     * otherwise, as with no stored accounts at all, the init task runs. After a switch, home opens
     * when another account takes over, and the init task runs when the last account is removed or
     * the switch fails.
     */
    private void showNextScreen() {
        if (MEPClient.isLinked()) {
            Log.d(TAG, "showNextScreen: linked");
            showMainView();
        } else if (AccountPrefs.hasAccounts(this)) {
            String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
            Log.d(TAG, "showNextScreen: baseDomain={}", baseDomain);
            AccountEntity currentAcct = AccountManager.getInstance().getAccountByDomain(baseDomain);
            Log.d(TAG, "showNextScreen: currentAcct={}", currentAcct);
            if (TextUtils.isEmpty(baseDomain) || !AccountManager.isSessionTimedOut(baseDomain) || currentAcct
                    == null) {
                runInitTask();
            } else {
                Log.d(TAG, "showNextScreen: last account is timed out, switching to the next...");
                AccountManager.getInstance().switchToNextAccount(currentAcct, new AccountManager.AccountListener() {
                    @Override
                    public void onLastAccountRemoved(AccountEntity accountEntity) {
                        Log.d(TAG, "onLoggedOut: ");
                        runInitTask();
                    }

                    @Override
                    public void onAccountSwitched(AccountEntity oldAcct, AccountEntity newAcct) {
                        Log.d(TAG, "onSwitched: ");
                        showMainView();
                    }

                    @Override
                    public void onAccountRemoved(AccountEntity accountEntity) {
                    }

                    @Override
                    public void onError(int error, String message) {
                        runInitTask();
                    }
                });
            }
        } else {
            runInitTask();
        }
    }

    @Override
    public void onReady() {
        //nothing
    }

    @Override
    public void onConnectResult(boolean connected) {
        // Connected: the init task goes on and picks the screen; without a connection it is picked here.
        if (!connected) {
            showLoginOrMainScreen();
        }
    }

    /**
     * A cancelled init task still routes the user, by link state alone.
     */
    @Override
    public void onCancelled() {
        showLoginOrMainScreen();
    }

    /**
     * Polls every 200 ms for up to 3000 ms: after 15 sleeps elapsedMillis reaches 3000, and the
     * next failed check ends the wait. The boolean is only logged, so success, timeout and
     * interrupt all lead to the same screen choice.
     */
    private class SessionWaitTask extends AsyncTask<Void, Void, Boolean> {
        private GroupManager session;
        private long elapsedMillis;

        @Override
        protected void onPreExecute() {
            // The group manager is fetched on the main thread before the background loop starts
            // reading it.
            session = CoreSdk.getInstance().getGroupManager();
            elapsedMillis = 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            while (true) {
                try {
                    if (session.hasGroup() && session.hasSettings()) {
                        result = true;
                        break;
                    } else if (elapsedMillis < 3000) {
                        Thread.sleep(200);
                        elapsedMillis += 200;
                        continue;
                    } else {
                        Log.w(TAG, "doInBackground: timed out!");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "onPostExecute: result={}", result);
            showLoginOrMainScreen();
        }
    }
}
