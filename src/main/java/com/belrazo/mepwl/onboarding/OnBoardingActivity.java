/*
 * Hosts the signed-out screens (unlocking, sign-up, login, SSO login and business card) as
 * fragments stacked in one container, with the unlocking fragment always added first as the base.
 * Static factory methods encode the wanted screen as "page" extras or a deep-link URI, and
 * handleIntent decodes them from both onCreate and onNewIntent. An SSO deep link carries a token
 * that is posted back to whichever login fragment is present. The static stayOnLoginPage flag is
 * shared by all instances and reports whether this screen is alive and not finishing.
 */
package com.belrazo.mepwl.onboarding;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.util.CommonUiUtils;
import com.belrazo.mepsdk.util.MeetLinkHandler;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.invitation.BusinessCardFragment;
import com.belrazo.mepwl.login.AddAccountView;
import com.belrazo.mepwl.login.LoginFragment;
import com.belrazo.mepwl.login.SsoLoginFragment;
import com.belrazo.mepwl.navigation.MepNavigator;
import com.belrazo.mepwl.onboarding.unlock.UnlockingFragment;
import com.belrazo.mepwl.password2.SignUpFragment;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;
import qiu.niorgai.StatusBarCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OnBoardingActivity extends BaseActivity {
    /**
     * Only fragments whose exact class appears here count as onboarding pages in onBackPressed;
     * subclasses do not match because contains compares Class objects by equality.
     */
    private static List<Class<? extends Fragment>> fragmentClasses = Arrays.asList(

            UnlockingFragment.class,
            SignUpFragment.class,
            LoginFragment.class,
            SsoLoginFragment.class,
            BusinessCardFragment.class);

    /**
     * Set only when an intent arrives carrying "save_intent"; it stays null otherwise.
     */
    private Intent savedIntent;

    /**
     * Set true at the end of each onCreate and reset only when a destroyed instance is finishing,
     * so a configuration-change recreation leaves it true.
     */
    private static boolean stayOnLoginPage;

    /**
     * The copy is retargeted to this activity and marked with "save_intent", so handleIntent keeps
     * it and getSavedIntent can return it later.
     */
    public static Intent buildSavedIntent(Context context, Intent intent) {
        Intent savedIntent = new Intent(intent);
        savedIntent.setClass(context, OnBoardingActivity.class);
        savedIntent.putExtras(intent);
        savedIntent.putExtra("save_intent", true);
        return savedIntent;
    }

    /**
     * The tag lookup keeps repeated calls from stacking a second SSO fragment; the one added goes
     * on the back stack so Back can remove it.
     */
    private void showSsoLoginFragment(Uri url) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(SsoLoginFragment.TAG);
        if (fragment == null) {
            fragment = SsoLoginFragment.newInstance(url);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, SsoLoginFragment.TAG);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    public static Intent createUriIntent(Context context, Uri uri) {
        return createDeepLinkIntent(context, uri, null);
    }

    /**
     * A null fromTag adds no extra, and showUnlockingFragment then passes no "from_tag" argument.
     */
    public static Intent createDeepLinkIntent(Context context, Uri uri, String fromTag) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        intent.setData(uri);
        if (fromTag != null) {
            intent.putExtra("from_tag", fromTag);
        }
        return intent;
    }

    /**
     * The user is carried as its two ids; handleIntent rebuilds an OrgUser only when both are
     * non-empty. FLAG_ACTIVITY_NEW_TASK is added when the context is the Application, since that
     * context has no task of its own.
     */
    public static Intent createBusinessCardIntent(Context context, String qrToken, OrgUser orgUser, boolean isQrCode) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("page", "business_card");
        intent.putExtra("qr_token", qrToken);
        if (orgUser != null) {
            intent.putExtra("object_id", orgUser.getObjectId());
            intent.putExtra("item_id", orgUser.getId());
        }
        intent.putExtra("is_qr_code", isQrCode);
        intent.putExtra("pop_back_stack", true);
        return intent;
    }

    public static Intent createSignUpIntent(Context context, String qrToken, boolean isQrCode) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle args = SignUpFragment.createQrArgs(qrToken, isQrCode);
        intent.putExtra("page", "signup");
        intent.putExtra("fragment_args", args);
        return intent;
    }

    public static Intent createSignUpIntentWithArgs(Context context, String token, OrgUser user, String email) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle args = SignUpFragment.createSignUpTokenArgs(token, user, email);
        intent.putExtra("page", "signup");
        intent.putExtra("fragment_args", args);
        intent.putExtra("pop_back_stack", true);
        return intent;
    }

    /**
     * Empty or null fields are left out and read back as null. keepStack false sets
     * "pop_back_stack", so handleIntent clears the back stack before adding the login page.
     */
    public static Intent createLoginIntent(Context context, String domain, String email, String phone, String qrToken, boolean keepStack) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("page", "login");
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }
        if (!TextUtils.isEmpty(qrToken)) {
            intent.putExtra("qr_token", qrToken);
        }
        intent.putExtra("pop_back_stack", !keepStack);
        return intent;
    }

    /**
     * Targets the class returned by MepNavigator.classForId rather than this activity, and clears
     * the existing task so the new screen starts alone.
     */
    public static Intent createLogoutIntent(Context context, boolean fromLogout) {
        Intent intent = new Intent(context, MepNavigator.classForId(1001));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("arg_from_logout", fromLogout);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Pops the back stack inclusively, which removes every added page but leaves the unlocking
     * fragment because it is never put on the back stack. A "page" extra wins and returns early,
     * and the URI is only examined when no page is given. For login, an existing LoginFragment is
     * kept as it is and the extras are ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("save_intent", false)) {
            savedIntent = intent;
        }
        boolean isPopBackStack = intent.getBooleanExtra("pop_back_stack", false);
        if (isPopBackStack) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        String page = intent.getStringExtra("page");
        if ("login".equals(page)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(LoginFragment.TAG);
            if (fragment == null) {
                String domain = intent.getStringExtra("domain");
                String email = intent.getStringExtra("email");
                String phone = intent.getStringExtra("phone");
                String qrToken = intent.getStringExtra("qr_token");
                showLoginFragment(domain, email, phone, qrToken);
            }
            return;
        } else if ("signup".equals(page)) {
            Bundle args = intent.getBundleExtra("fragment_args");
            if (args == null) {
                args = new Bundle();
            }
            showSignUpFragment(args);
            return;
        } else if ("business_card".equals(page)) {
            String qrToken = intent.getStringExtra("qr_token");
            String objectId = intent.getStringExtra("object_id");
            String itemId = intent.getStringExtra("item_id");
            boolean isQrCode = intent.getBooleanExtra("is_qr_code", false);
            // Both ids must be non-empty; otherwise the business card page is opened with a null
            // user.
            OrgUser orgUser = (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) ?
                    new OrgUser(objectId, itemId) : null;
            showInvitationFragment(qrToken, orgUser, isQrCode);
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String action = uri.getQueryParameter("action");
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if ("login".equalsIgnoreCase(action)) {
            String token = extractSsoToken(uri);

            // An empty or missing token leaves the current flow untouched. It is handed over once
            // the fragments are up (on a cold start the unlocking fragment has no view yet).
            if (!TextUtils.isEmpty(token)) {
                new Handler(Looper.getMainLooper()).post(() -> continueSsoLogin(token));
            }
        }
    }

    /**
     * The key tells the receiver which flow it is finishing: hybrid when a LoginFragment is
     * showing, pure when only the unlocking fragment is. Whichever fragment is found is cast to
     * AddAccountView, so both must implement it.
     */
    private void continueSsoLogin(String token) {
        String key;
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(LoginFragment.TAG);
        if (fragment == null) {
            key = "pure_sso_login_user_id";
            fragment = fm.findFragmentByTag("UnlockingFragment");
        } else {
            key = "hybrid_sso_login_user_id";
        }

        if (fragment != null) {
            ((AddAccountView) fragment).onAuthSuccess(key, token);
        } else {
            Log.w("OnBoardingActivity", "unable to continue login flow, can not find fragment");
        }
    }

    public static boolean isStayOnLoginPage() {
        Log.i("OnBoardingActivity", "isStayOnLoginPage: isStayOnLoginPage={}", stayOnLoginPage);
        return stayOnLoginPage;
    }

    /**
     * Example: the query "action=login&next=x%3Fa%3D1%26token%3Dabc" has no token at first,
     * because %26 is not split; decoding gives "next=x?a=1&token=abc", which yields "abc".
     */
    private static String extractSsoToken(Uri url) {
        // The token is read from the URL as is first. Failing that, decoding the whole URL once
        // and reparsing it lets an encoded nested query expose its token as a plain parameter.
        // "token" is preferred, then "access_token"; the result is null or empty when neither
        // is present.
        String token = url.getQueryParameter("token");
        if (TextUtils.isEmpty(token)) {
            token = url.getQueryParameter("access_token");
        }
        if (TextUtils.isEmpty(token)) {
            Uri uri = Uri.parse(Uri.decode(url.toString()));

            token = uri.getQueryParameter("token");
            if (TextUtils.isEmpty(token)) {
                token = uri.getQueryParameter("access_token");
            }
        }

        return token;
    }

    /**
     * The listener fires only when this activity was launched from the splash screen and the
     * meet-link screen is not already active. A null listener is skipped.
     */
    private void notifyEventListener(Context context) {
        if (CommonUiUtils.isFromSplash(getIntent())) {
            if (!MeetLinkHandler.getInstance().isActivityActive()) {
                EventListener<Context> meetLinkDetectedListener = ((MEPClientDelegate) MEPClient.getClientDelegate()).getMeetLinkDetectedListener();
                if (meetLinkDetectedListener != null) {
                    meetLinkDetectedListener.onEvent(this);
                }
            }
        }
    }

    /**
     * Unlike the login path, no tag check is made here, so each call adds a new business card
     * fragment on the back stack.
     */
    private void showInvitationFragment(String qrToken, OrgUser orgUser, boolean isQrCode) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = BusinessCardFragment.newInstance(qrToken, orgUser, isQrCode);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit);
        ft.add(R.id.fragment_container, fragment, BusinessCardFragment.TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showLoginFragment(String domain, String emai, String phone, String token) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = LoginFragment.newInstance(domain, emai, phone, token);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit);
        ft.add(R.id.fragment_container, fragment, LoginFragment.TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The tag check stops a second base fragment from being added after the fragment manager
     * restores the old one. Arguments are set only for a plain launch with no URI that is not
     * coming from logout, and they ask the fragment to handle fingerprint. The commit skips the
     * back stack so Back can never pop this fragment.
     */
    private void showUnlockingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("UnlockingFragment");
        if (fragment == null) {
            fragment = new UnlockingFragment();

            if(getIntent() != null) {
                if(getIntent().getData() == null && !getIntent().getBooleanExtra("arg_from_logout", false) ) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("key_handle_fingerprint", true);
                    if(getIntent().getStringExtra("from_tag") != null) {
                        bundle.putString("from_tag", getIntent().getStringExtra("from_tag"));
                    }
                    fragment.setArguments(bundle);
                }
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, "UnlockingFragment");
            ft.commit();
        }
    }

    private void showSignUpFragment(Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = SignUpFragment.newInstance(args);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit);
        ft.add(R.id.fragment_container, fragment, SignUpFragment.TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    public Intent getSavedIntent() {
        return savedIntent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * The URL is saved to preferences before either branch runs. With the embed flag on, it opens
     * in an in-app fragment. Otherwise it goes to an external viewer, and nothing happens when no
     * app can resolve it.
     */
    public void openSsoLoginUrl(Uri url) {
        Log.d("OnBoardingActivity", "open sso login url: " + url.toString());
        SharedPrefsUtils.putPreference(this, "key_sso_login_url", url.toString());

        if (FeatureFlags.getInstance().isEnabled(R.bool.sso_using_embed)) {
            showSsoLoginFragment(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            if (AppUtils.isIntentResolvable(this, intent)) {
                startActivity(intent);
            }
        }
    }

    /**
     * The top fragment may consume Back first. Otherwise only the pages listed in fragmentClasses
     * are counted. Example: unlocking plus login gives 2, so the default handling pops login;
     * unlocking alone gives 1, so the activity finishes.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseActivity.ItemChangeListener && ((BaseActivity.ItemChangeListener) fragment).onBackPressed()) {
            // the user interface is handled by the fragment
            return;
        }

        List<Fragment> fragments = new ArrayList<>(fm.getFragments());
        Iterator<Fragment> iterator = fragments.iterator();
        while (iterator.hasNext()) {
            fragment = iterator.next();
            if (!fragmentClasses.contains(fragment.getClass())) {
                iterator.remove();
            }
        }

        if (fragments.size() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.wl_activity_on_boarding);

        StatusBarCompat.translucentStatusBar(this);
        if (AppUtils.isPhone(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The session is cleared before any fragment is shown, so every onboarding page starts
        // signed out. The unlocking base must exist before handleIntent stacks other pages on it.
        MepClientInternal.clearSession();
        showUnlockingFragment();
        Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(this)) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        stayOnLoginPage = true;
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            stayOnLoginPage = false;
        }
        super.onDestroy();
    }

    /**
     * "next_task_intent" from the previous intent is copied onto the new one before it is
     * replaced, so it survives later deliveries; the new intent then goes through the same
     * handling as at creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("OnBoardingActivity", "onNewIntent");

        Intent oldIntent = getIntent();
        if (oldIntent != null) {
            Log.d("OnBoardingActivity", "onNewIntent: old extras={}", oldIntent.getExtras());
            if (oldIntent.hasExtra("next_task_intent")) {
                intent.putExtra("next_task_intent", (Parcelable) oldIntent.getParcelableExtra("next_task_intent"));
            }
        }

        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BinderAppManager.setCurrentActivity(null);
    }

    /**
     * The current activity is registered before listeners run. Queued tasks run in order while the
     * head reports ready; the first one that is not ready stops the loop and stays queued,
     * together with everything behind it.
     */
    @Override
    protected void onResume() {
        BinderAppManager.setCurrentActivity(this);
        notifyEventListener(this);
        super.onResume();

        // Notices queued by the signed-out screens (Contact us, Forgot password) show here.
        while (TaskQueue.getInstance().hasPending() && TaskQueue.getInstance().getQueue().peek().isReady(this)) {
            TaskQueue.getInstance().poll().run(this);
        }
    }

}
