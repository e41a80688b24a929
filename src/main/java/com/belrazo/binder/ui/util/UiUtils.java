package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * Screen helpers shared by the fragments: starting a stack activity that hosts a fragment (with or
 * without a result), pushing a fragment onto the current stack, finishing, toasts, the keyboard
 * and unit conversion.
 */
public class UiUtils {
    private static final String TAG = "UiUtils";

    /**
     * Starts activityClass (usually the stack activity, class #8) with fragmentClass as its primary
     * fragment, the way MXStackActivity reads it.
     */
    public static void startFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args, null);
    }

    public static void showFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void showFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args,
                                    String tag) {
        startFragment(context, activityClass, fragmentClass, args, tag);
    }

    public static void startActivityWithFragment(Context context, Class<?> activityClass, String fragmentClass,
                                                 Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args, tag);
    }

    public static void startFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args,
                                     String tag) {
        if (context == null || activityClass == null) {
            Log.w(TAG, "startFragment: no context or activity class for {}", fragmentClass);
            return;
        }
        Log.d(TAG, "startFragment: fragment={}, tag={}", fragmentClass, tag);
        Intent intent = buildFragmentIntent(context, activityClass, fragmentClass, args);
        // Without an activity there is no task to start in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Like startFragment, but the result comes back to fragment's onActivityResult, or to the
     * activity's when fragment is null.
     */
    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode,
                                              Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, fragmentClass, args, null);
    }

    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode,
                                              Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        if (context == null || activityClass == null) {
            Log.w(TAG, "startFragmentForResult: no context or activity class for {}", fragmentClass);
            return;
        }
        Log.d(TAG, "startFragmentForResult: fragment={}, requestCode={}, tag={}", fragmentClass, requestCode, tag);
        Intent intent = buildFragmentIntent(context, activityClass, fragmentClass, args);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            Log.w(TAG, "startFragmentForResult: no activity to return the result to");
        }
    }

    private static Intent buildFragmentIntent(Context context, Class<?> activityClass, String fragmentClass,
                                              Bundle args) {
        Intent intent = new Intent(context, activityClass);
        if (!TextUtils.isEmpty(fragmentClass)) {
            intent.putExtra("primary_fragment_clazz", fragmentClass);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        return intent;
    }

    /**
     * Puts fragment on top of the activity's fragment stack (layout_stack), optionally on the back
     * stack so that back returns to the fragment below.
     */
    public static void pushFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack) {
        pushFragment(activity, fragment, args, addToBackStack, null);
    }

    public static void pushFragment(FragmentActivity activity, Fragment fragment, Bundle args, boolean addToBackStack,
                                    String tag) {
        if (activity == null || fragment == null) {
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layout_stack, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
    }

    public static void navigateBack(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.onBackPressed();
        }
    }

    public static void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public static void closeActivity(Activity activity) {
        finishActivity(activity);
    }

    public static void setResult(Activity activity, int resultCode, Intent data) {
        if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    public static void setResultAndFinish(Activity activity, int resultCode, Intent data) {
        setResult(activity, resultCode, data);
        finishActivity(activity);
    }

    public static void finishWithResult(Activity activity, int resultCode, Intent data) {
        setResultAndFinish(activity, resultCode, data);
    }

    /**
     * Hides the keyboard and drops the focus of the activity's focused view, before it finishes.
     */
    public static void prepareToFinish(Activity activity) {
        if (activity == null) {
            return;
        }
        hideKeyboard(activity);
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    /**
     * Closes a picker shown over the screen once its pick is made: every dialog fragment the
     * activity shows, and the picker's activity itself.
     */
    public static void closeAllDialogs(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
        activity.finish();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        AppUtils.hideKeyboard(activity, view);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void dismissKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        AppUtils.showKeyboard(activity, activity.getCurrentFocus());
    }

    public static void showKeyboardDelayed(final View view, final Activity activity, long delayMillis) {
        if (view == null) {
            return;
        }
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                AppUtils.showKeyboard(activity, view);
            }
        }, delayMillis);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dipToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dpToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * The display density: the factor from dp sizes to pixels.
     */
    public static float getUiScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId));
        }
    }

    public static void showSuccessToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showToast(final Context context, final CharSequence message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        // Toasts need a looper thread; callbacks from the SDK may come from elsewhere.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showMessage(final Context context, final CharSequence message) {
        showToast(context, message);
    }

    public static void showErrorMessage(final Context context, final CharSequence message) {
        showToast(context, message);
    }

    /**
     * Shows view as a long toast, centred.
     */
    public static void showCustomToast(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showNoProviderError(Context context) {
        showToast(context, R.string.Unable_to_access_files);
    }

    public static void showReauthenticationError(Context context) {
        showToast(context, R.string.To_continue_please_log_in_again);
    }

    public static void showGeneralError(Context context) {
        AppUtils.showSomethingWentWrongAlert(context, null);
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        return AppUtils.isIntentResolvable(context, intent);
    }

    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url);
        }
        startView(context, uri, null);
    }

    public static void playVideo(Context context, Uri uri) {
        startView(context, uri, "video/*");
    }

    public static void openMediaFile(Context context, Uri uri) {
        startView(context, uri, "audio/*");
    }

    private static void startView(Context context, Uri uri, String type) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (type != null) {
            intent.setDataAndType(uri, type);
        } else {
            intent.setData(uri);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity to view {}", uri);
            showToast(context, R.string.This_file_format_is_not_currently_supported);
        }
    }
}
