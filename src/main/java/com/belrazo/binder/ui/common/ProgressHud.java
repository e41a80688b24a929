/*
 * Shows one progress dialog at a time for the whole app and remembers the context that showed it.
 * Every show variant ends in showDialog, which dismisses any open dialog, refuses finishing
 * activities, builds a new ProgressHudDialog from the progress_hud layout and shows it.
 * dismiss(context) closes the dialog only for the context that opened it, while dismiss() and
 * dismiss2() close it whoever opened it. The spinner image starts animating when the dialog
 * window's focus changes.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class ProgressHud {
    private static final String tag = "ProgressHud";
    /**
     * Context passed to the latest showDialog; dismiss(context) compares against it by identity.
     */
    private static Context activeContext;
    /**
     * The current dialog, or null after a successful dismiss.
     */
    private static ProgressHudDialog activeDialog;

    /**
     * A call from another context leaves the dialog open, so one screen cannot close a dialog that
     * another screen put up.
     */
    public static void dismiss(Context context) {
        if (activeContext == context) {
            dismiss2();
            activeContext = null;
            activeDialog = null;
        }
    }

    public static void dismissFor(Context context) {
        dismiss(context);
    }

    /**
     * Returns true only when a showing dialog was dismissed. Exceptions from the dialog, for
     * example when its window is already gone, are logged and reported as false.
     */
    public static boolean dismiss2() {
        try {
            if (!(activeDialog == null || !activeDialog.isShowing())) {
                activeDialog.dismiss();
                activeDialog = null;
                return true;
            }
        } catch (Throwable e) {
            Log.e(tag, "dismiss() {}", e);
        }
        return false;
    }

    public static boolean dismiss() {
        return dismiss2();
    }

    /**
     * Shows a spinner with no text that the user can cancel.
     */
    public static void show(Context context) {
        showMessage(context, null);
    }

    public static void showMessage(Context context, CharSequence message) {
        showMessageWithListener(context, message, true, null);
    }

    public static void showWithMessage(Context context, CharSequence message) {
        showMessage(context, message);
    }

    public static void show(Context context, CharSequence message) {
        showMessage(context, message);
    }

    /**
     * Does nothing for a null context. isIndeterminate is passed on as the dialog's cancelable
     * flag, and the submessage line appears only for non-empty text.
     */
    public static void showDialog(Context context, CharSequence message, CharSequence submessage, boolean isIndeterminate, DialogInterface.OnCancelListener listener) {
        if (context == null) {
            return;
        }

        // The old dialog is closed before the finishing check, so a finishing activity is still
        // left with no dialog.
        dismiss2();

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                activeContext = null;
                Log.w(tag, "{} destroyed", activity);
                return;
            }
        }

        if (context != activeContext) {
            activeContext = context;
        }
        activeDialog = ProgressHudDialog.createDialog(context, message, false, isIndeterminate, listener);
        activeDialog.setMessage(message);
        if (!TextUtils.isEmpty(submessage))
            activeDialog.setSubMessage(submessage);
        activeDialog.show();
    }

    /**
     * editor decides whether the dialog can be cancelled.
     */
    public static void showMessageCancelable(Context context, CharSequence message, boolean editor) {
        showMessageWithListener(context, message, editor, null);
    }

    public static void showMessageWithListener(Context context, CharSequence message, boolean editor, DialogInterface.OnCancelListener listener) {
        showDialog(context, message, null, editor, listener);
    }

    /**
     * Spinner-only dialog; editor again sets whether it can be cancelled.
     */
    public static void showSpinner(Context context, boolean editor) {
        showMessageWithListener(context, null, editor, null);
    }

    /**
     * Registers itself as its own show, cancel and dismiss listener, and holds a spinning flag
     * that is read when focus changes.
     */
    protected static class ProgressHudDialog extends Dialog implements DialogInterface.OnDismissListener,
            DialogInterface.OnShowListener, DialogInterface.OnCancelListener {
        private boolean spinning;

        public ProgressHudDialog(Context context, int theme) {
            super(context, theme);
            bindListeners();
        }

        /**
         * Always shows the spinner and keeps the layout's text size and the window's size.
         */
        private static ProgressHudDialog createDialog(Context context, CharSequence text, boolean spinner, boolean editor, DialogInterface.OnCancelListener listener) {
            return createDialogWithDimAmount(context, text, spinner, editor, listener, true, 0.0f);
        }

        private static ProgressHudDialog createDialogWithDimAmount(Context context, CharSequence message, boolean isSpinner, boolean isMod, DialogInterface.OnCancelListener listener, boolean showProgress, float dimAmount) {
            return buildDialog(context, message, isSpinner, isMod, listener, showProgress, dimAmount, 0, 0);
        }

        /**
         * A width or height of 0 or less keeps the window's default for that side; the window is
         * centered either way.
         */
        private static ProgressHudDialog buildDialog(Context context, CharSequence message, boolean isSpinner, boolean isMod, DialogInterface.OnCancelListener listener,
                                                     boolean showProgress, float dimAmount, int width, int height) {
            ProgressHudDialog dialog = new ProgressHudDialog(context, R.style.ProgressHUD);
            dialog.setSpinning(showProgress);
            dialog.setTitle("");
            dialog.setContentView(R.layout.progress_hud);
            TextView tv = (TextView) dialog.findViewById(R.id.message);
            // dimAmount is used as a text size in sp.
            // createDialog passes 0, which keeps the layout's size.
            if (dimAmount > 0.0f) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimAmount);
            }
            dialog.setMessage(message);
            dialog.setCancelable(isMod);
            // Replaces the cancel listener that bindListeners installed; a null listener leaves
            // none.
            dialog.setOnCancelListener(listener);
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            if (width > 0) {
                lp.width = width;
            }
            if (height > 0) {
                lp.height = height;
            }
            dialog.getWindow().setAttributes(lp);
            return dialog;
        }

        private void bindListeners() {
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);
            setSpinning(true);
        }

        public boolean isSpinning() {
            return this.spinning;
        }

        public void setSpinning(boolean spinning) {
            this.spinning = spinning;
        }

        /**
         * Returns early when the layout has no message view.
         */
        public void setMessage(CharSequence message) {
            TextView txt = (TextView) findViewById(R.id.message);
            if (txt == null) {
                return;
            }
            int vis = findViewById(R.id.spinnerImageView).getVisibility();
            if (TextUtils.isEmpty(message)) {
                // The spacing follows the spinner's
                // visibility only when there is text.
                findViewById(R.id.spacing).setVisibility(View.GONE);
                txt.setVisibility(View.GONE);
                return;
            }
            findViewById(R.id.spacing).setVisibility(vis);
            txt.setVisibility(View.VISIBLE);
            txt.setText(message);
        }

        /**
         * The layout must have a submessage view; once shown, it stays visible for this dialog.
         */
        public void setSubMessage(CharSequence submessage) {
            TextView subtxt = (TextView) findViewById(R.id.submessage);
            subtxt.setText(submessage);
            subtxt.setVisibility(View.VISIBLE);
        }

        @Override
        public void onShow(DialogInterface dialog) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }

        /**
         * The spinner's background must be an AnimationDrawable, or the cast throws. A
         * non-spinning dialog hides the image instead.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            ImageView spinnerImageView = (ImageView) findViewById(R.id.spinnerImageView);
            if (!isSpinning()) {
                spinnerImageView.setVisibility(View.GONE);
                return;
            }
            spinnerImageView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) spinnerImageView.getBackground()).start();
        }
    }
}
