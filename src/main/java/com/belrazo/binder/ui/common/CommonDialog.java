/*
 * AlertDialogBuilder packs an alert's texts, button labels, positive colour and cancelable flag
 * into the fragment's arguments, and onCreateDialog rebuilds the AlertDialog from them. The
 * listeners given to the builder live only in fields. When those fields are null, the view
 * provider and the button listener are looked up on the target fragment and then on the activity,
 * but the dismiss listener has no such fallback. setPositiveEnabled may run before the button
 * exists, so its value is kept and applied again when the dialog is shown.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/**
 * An alert kept as a DialogFragment, so it survives recreation. Its buttons report to a
 * DialogListener: the fragment given to the builder, else the fragment that showed it, else the
 * activity. A CommonViewListener may give it a custom view and hear when it is dismissed. The
 * caller's own arguments travel in getArguments() beside the dialog's texts.
 */
public class CommonDialog extends DialogFragment {
    /**
     * These are the argument keys; a caller's own bundle added through setArguments with the same
     * names would replace these values.
     */
    private static final String KEY_TITLE = "common_dialog_title";
    private static final String KEY_MESSAGE = "common_dialog_message";
    private static final String KEY_POSITIVE = "common_dialog_positive";
    private static final String KEY_NEGATIVE = "common_dialog_negative";
    private static final String KEY_POSITIVE_COLOR = "common_dialog_positive_color";
    private static final String KEY_CANCELABLE = "common_dialog_cancelable";

    /**
     * Set only by AlertDialogBuilder.create, so a fragment rebuilt from its arguments starts with
     * all three null.
     */
    private DialogListener buttonListener;
    private CommonViewListener viewListener;
    private CommonViewListener dismissListener;
    /**
     * Null means the button keeps its default enabled state; otherwise it holds the last value
     * passed to setPositiveEnabled.
     */
    private Boolean positiveEnabled;

    /**
     * Gets the button clicks of the dialogs it shows.
     */
    public interface DialogListener {
        void onClickPositive(CommonDialog dialog);

        void onClickNegative(CommonDialog dialog);
    }

    /**
     * Gives a dialog its custom view, and hears when it is dismissed.
     */
    public interface CommonViewListener {
        View getView(CommonDialog dialog);

        void onDialogDismissed(CommonDialog dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty bundle stands in when none was set, so the dialog still builds, with no title,
        // message or buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The dialog is cancelable unless the builder stored false.
        setCancelable(args.getBoolean(KEY_CANCELABLE, true));
        AlertDialog.Builder builder = new TintedAlertDialogBuilder(getActivity());
        builder.setTitle(args.getCharSequence(KEY_TITLE));
        builder.setMessage(args.getCharSequence(KEY_MESSAGE));
        // Resolved on each build, so after recreation a target fragment or activity that
        // implements CommonViewListener still supplies the view; a null view leaves only the
        // message.
        CommonViewListener provider = viewListener != null ? viewListener : findListener(CommonViewListener.class);
        if (provider != null) {
            View view = provider.getView(this);
            if (view != null) {
                builder.setView(view);
            }
        }
        // A button appears only when its key was stored, even with a null label. Its listener is
        // resolved at click time, not when the dialog is built.
        if (args.containsKey(KEY_POSITIVE)) {
            builder.setPositiveButton(args.getCharSequence(KEY_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogListener listener = getButtonListener();
                    if (listener != null) {
                        listener.onClickPositive(CommonDialog.this);
                    }
                }
            });
        }
        if (args.containsKey(KEY_NEGATIVE)) {
            builder.setNegativeButton(args.getCharSequence(KEY_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogListener listener = getButtonListener();
                    if (listener != null) {
                        listener.onClickNegative(CommonDialog.this);
                    }
                }
            });
        }
        // The positive button's colour and enabled state are applied on show, when the button view
        // exists.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (args.containsKey(KEY_POSITIVE_COLOR)) {
                    positive.setTextColor(args.getInt(KEY_POSITIVE_COLOR));
                }
                // a state set while the view was made (before the button existed)
                if (positiveEnabled != null) {
                    positive.setEnabled(positiveEnabled);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only the builder's dismiss listener is told; here there is no lookup on the target or
        // the activity.
        CommonViewListener listener = dismissListener;
        if (listener != null) {
            listener.onDialogDismissed(this);
        }
    }

    /**
     * Closes the dialog; true closes it as its positive button does, telling the listener first.
     */
    public void dismiss(boolean positive) {
        // The positive listener is called before dismissing, while the dialog is still open.
        // Passing false closes it without telling the negative listener.
        DialogListener listener = getButtonListener();
        if (positive && listener != null) {
            listener.onClickPositive(this);
        }
        dismiss();
    }

    /**
     * Enables the positive button, e.g. once the custom view holds valid input; set while the
     * custom view is made, it holds from the dialog's show.
     */
    public void setPositiveEnabled(boolean enabled) {
        // Stored first so that onShow can apply it when no dialog exists yet, e.g. when called
        // from CommonViewListener.getView during onCreateDialog.
        positiveEnabled = enabled;
        // getDialog is null until onCreateDialog has returned, and the instanceof test also covers
        // that case.
        if (getDialog() instanceof AlertDialog) {
            Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        setPositiveEnabled(enabled);
    }

    /**
     * The builder's listener wins; otherwise the lookup runs again on every click.
     */
    private DialogListener getButtonListener() {
        return buttonListener != null ? buttonListener : findListener(DialogListener.class);
    }

    private <T> T findListener(Class<T> type) {
        // A null target fails isInstance and falls through to the activity; null is returned when
        // neither implements the type.
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) {
            return type.cast(target);
        }
        if (type.isInstance(getActivity())) {
            return type.cast(getActivity());
        }
        return null;
    }

    /**
     * Builds a CommonDialog; the target passed with a button gets its click.
     */
    public static class AlertDialogBuilder {
        /**
         * Used only to resolve string resources into the stored texts.
         */
        private final Context context;
        private final Bundle args = new Bundle();
        /**
         * One listener serves both buttons; see setTarget.
         */
        private DialogListener buttonListener;
        private CommonViewListener viewListener;
        private CommonViewListener dismissListener;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        public AlertDialogBuilder setTitle(int resId) {
            return setTitle(context.getText(resId));
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            args.putCharSequence(KEY_TITLE, title);
            return this;
        }

        public AlertDialogBuilder setMessage(int resId) {
            return setMessage(context.getText(resId));
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            args.putCharSequence(KEY_MESSAGE, message);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int resId, Object target) {
            return setPositiveButton(context.getText(resId), target);
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, Object target) {
            args.putCharSequence(KEY_POSITIVE, text);
            setTarget(target);
            return this;
        }

        /**
         * A positive button drawn in the given colour, e.g. red for a delete.
         */
        public AlertDialogBuilder setPositiveButton(int resId, Object target, int color) {
            // Read back with getInt in onShow; without this key the button keeps its default
            // colour.
            args.putInt(KEY_POSITIVE_COLOR, color);
            return setPositiveButton(resId, target);
        }

        public AlertDialogBuilder setColoredPositiveButton(int resId, Object target, int color) {
            return setPositiveButton(resId, target, color);
        }

        public AlertDialogBuilder setPositiveText(CharSequence text, Object target) {
            return setPositiveButton(text, target);
        }

        public AlertDialogBuilder setNegativeText(CharSequence text, Object target) {
            return setNegativeButton(text, target);
        }

        public AlertDialogBuilder setNegativeButton(int resId) {
            // Only sets the label; a listener already chosen through another button is kept.
            args.putCharSequence(KEY_NEGATIVE, context.getText(resId));
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int resId, Object target) {
            return setNegativeButton(context.getText(resId), target);
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, Object target) {
            args.putCharSequence(KEY_NEGATIVE, text);
            setTarget(target);
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            args.putBoolean(KEY_CANCELABLE, cancelable);
            return this;
        }

        /**
         * The caller's own values, read back from the dialog's getArguments().
         */
        public AlertDialogBuilder setArguments(Bundle bundle) {
            // Keys are merged into the same bundle as the dialog's texts, so a later setTitle or
            // setMessage call can overwrite a caller key of the same name, and vice versa.
            args.putAll(bundle);
            return this;
        }

        public AlertDialogBuilder setViewProvider(CommonViewListener listener) {
            this.viewListener = listener;
            return this;
        }

        public AlertDialogBuilder setDismissListener(CommonViewListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog();
            dialog.setArguments(args);
            dialog.buttonListener = buttonListener;
            dialog.viewListener = viewListener;
            dialog.dismissListener = dismissListener;
            return dialog;
        }

        public CommonDialog build() {
            return create();
        }

        /**
         * Each call makes a new fragment, so calling show twice puts up two dialogs.
         */
        public CommonDialog show(FragmentManager manager, String tag) {
            CommonDialog dialog = create();
            dialog.show(manager, tag);
            return dialog;
        }

        /**
         * A target that is not a DialogListener is ignored and the previous one stays. Otherwise
         * the last qualifying target wins: if a and b both implement DialogListener,
         * setPositiveButton(a) then setNegativeButton(b) sends both clicks to b.
         */
        private void setTarget(Object target) {
            if (target instanceof DialogListener) {
                buttonListener = (DialogListener) target;
            }
        }
    }
}
