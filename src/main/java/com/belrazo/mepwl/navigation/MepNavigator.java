/*
 * Static routing helpers. They launch the home screen, choosing DashboardActivity or MainActivity
 * from the group's dashboard flag. They launch onboarding, optionally with a deep-link URI and a
 * cleared back stack. They also check which of these activities are running and map numeric ids to
 * classes.
 */
package com.belrazo.mepwl.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.login.LoginFragment;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

public class MepNavigator {
    /**
     * Filled once in the static block. classForId reads only this map, so an id stored only in
     * loginClassesById is not found.
     */
    private static SparseArray<Class> classesById = new SparseArray<>();

    private static SparseArray<Class> loginClassesById = new SparseArray<>();

    static {
        classesById.put(1001, OnBoardingActivity.class);
        loginClassesById.put(1101, LoginFragment.class);
    }

    /**
     * Example: 1001 returns OnBoardingActivity, while 1101 throws IllegalArgumentException because
     * it is stored only in loginClassesById.
     */
    public static Class classForId(int id) {
        final Class clazz = classesById.get(id);

        if (clazz == null) {
            throw new IllegalArgumentException(String.format("Class not found for <%d>", id));
        }

        return clazz;
    }

    /**
     * True only when neither home variant that openHome can start, MainActivity or
     * DashboardActivity, is running.
     */
    public static boolean isNotInHome(Context context) {
        if (AppUtils.isActivityRunning(context, MainActivity.class.getName())) return false;
        if (AppUtils.isActivityRunning(context, DashboardActivity.class.getName())) return false;
        return true;
    }

    public static boolean isOnBoardingNotRunning(Context context) {
        return !AppUtils.isActivityRunning(context, OnBoardingActivity.class.getName());
    }

    public static void openHome(Context context) {
        context.startActivity(
                CoreSdk.getInstance().getGroupManager().getGroup().isDashboardEnabled()
                        ? DashboardActivity.newIntent(context)
                        : MainActivity.newIntent(context));
    }

    public static void openHomeWithIntent(Context context, Intent intent) {
        context.startActivity(
                CoreSdk.getInstance().getGroupManager().getGroup().isDashboardEnabled()
                        ? DashboardActivity.newIntentFrom(context, intent)
                        : MainActivity.newIntentFrom(context, intent));
    }

    /**
     * Makes the same dashboard choice as openHome. The URI becomes intent data only when given, so
     * a null URI leaves the data unset.
     */
    public static void openHomeWithUri(Context context, Uri uri, String from) {
        Intent intent;
        if (CoreSdk.getInstance().getGroupManager().getGroup().isDashboardEnabled()) {
            intent = DashboardActivity.newIntentWithTag(context, from);
            if (uri != null) intent.setData(uri);
        } else {
            intent = MainActivity.newIntentWithTag(context, from);
            if (uri != null) intent.setData(uri);
        }
        context.startActivity(intent);
    }

    public static void openOnBoarding(Context context) {
        // Uses the stored registration URI, if any, with no source tag.
        navigateToRegister(context, null);
    }

    public static void navigateToOnBoarding(Context context,Uri uri, String from, boolean isClearHistoryStack) {
        Log.d("MEPNavigator", "navigateToOnBoardingView: data={}, fromTag={}, clearTop={}",uri,from,isClearHistoryStack);
        Intent intent = OnBoardingActivity.createDeepLinkIntent(context, uri, from);
        // Both clearing flags are added only when the caller asks for a cleared history stack.
        if (isClearHistoryStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    public static void navigateToRegister(Context context, String from) {
        // An unset or empty "register_uri" preference yields a null URI rather than parsing an
        // empty string.
        String regURI = (String) SharedPrefsUtils.getPreference(context, "register_uri", "");
        navigateToOnBoarding(context, !TextUtils.isEmpty(regURI) ? Uri.parse(regURI) : null, from, false);
    }
}
