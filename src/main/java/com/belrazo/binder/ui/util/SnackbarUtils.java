package com.belrazo.binder.ui.util;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Builds and shows snackbars. makeSnackbarFrom* show the snackbar at once; makeSnackbar returns it
 * unshown, optionally with a spinner for work in progress.
 */
public class SnackbarUtils {

    public static Snackbar makeSnackbarFromRes(View view, int resId, int duration) {
        if (view == null) {
            return null;
        }
        return makeSnackbarFromText(view, view.getContext().getString(resId), duration);
    }

    public static Snackbar makeSnackbarFromText(View view, CharSequence text, int duration) {
        if (view == null) {
            return null;
        }
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbar(View view, int resId, int duration) {
        return makeSnackbarFromRes(view, resId, duration);
    }

    public static Snackbar showSnackbar(View view, CharSequence text, int duration) {
        return makeSnackbarFromText(view, text, duration);
    }

    public static Snackbar makeSnackbar(Context context, View view, CharSequence text, int duration, boolean withProgress) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        if (withProgress) {
            ViewGroup layout = (ViewGroup) snackbar.getView();
            // The snackbar's content layout is its first child; the spinner goes after the text.
            ViewGroup content = layout.getChildCount() > 0 && layout.getChildAt(0) instanceof ViewGroup
                    ? (ViewGroup) layout.getChildAt(0) : layout;
            content.addView(new ProgressBar(context));
        }
        return snackbar;
    }
}
