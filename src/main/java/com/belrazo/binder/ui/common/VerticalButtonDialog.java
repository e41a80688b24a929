/*
 * Builds an AlertDialog from a custom layout instead of the stock button bar. The builder's
 * setters record the title, message, cancelable flag and each button's text and listener in its
 * own fields. create reads only those fields to fill the layout's title, message and three button
 * TextViews. A part is shown only when its text is non-empty, and every button is tinted with the
 * theme's accent color. A tap runs the stored listener, if any, then dismisses the dialog. show
 * goes through create, so this layout is always used.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.common.framework.R;

public class VerticalButtonDialog extends AlertDialog {
    protected VerticalButtonDialog(Context context) {
        super(context);
    }

    /**
     * Most setters also call the base builder, but create never uses the base builder's state, so
     * only the fields below affect the result.
     */
    public static class VerticalButtonDialogBuilder extends Builder {

        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;

        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private CharSequence message;
        private boolean cancelable;
        private CharSequence title;

        public VerticalButtonDialogBuilder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog create() {
            // A new dialog and view are made on each call, so one builder can create several
            // dialogs.
            final VerticalButtonDialog dialog = new VerticalButtonDialog(getContext());

            // Inflated with no parent; setView then hands the view to the dialog.
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_with_vertical_button, null);
            dialog.setView(contentView);
            // Without a call to setCancelable the field is false, so the dialog then cannot be
            // cancelled by the back key or an outside touch.
            dialog.setCancelable(cancelable);

            TextView titleText = (TextView) contentView.findViewById(R.id.tv_title);
            // An empty or null title leaves the view with the visibility the layout gives it.
            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            }

            TextView messageText = (TextView) contentView.findViewById(R.id.tv_message);
            if (!TextUtils.isEmpty(message)) {
                messageText.setText(message);
                messageText.setVisibility(View.VISIBLE);
            }

            // Read once per create, so a theme change shows only in dialogs created afterwards.
            final int accentColor = ThemeManager.getInstance().getAccentColor();

            final TextView positive = (TextView) contentView.findViewById(R.id.btn_positive);
            final TextView negative = (TextView) contentView.findViewById(R.id.btn_negative);
            final TextView neutral = (TextView) contentView.findViewById(R.id.btn_neutral);

            if (!TextUtils.isEmpty(positiveText)) {
                positive.setText(positiveText);
                positive.setVisibility(View.VISIBLE);
            }
            // The click handler is set even when the button stays hidden. The listener runs before
            // dismiss and receives this dialog and BUTTON_POSITIVE; with no listener a tap only
            // dismisses.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });

            positive.setTextColor(accentColor);

            if (!TextUtils.isEmpty(negativeText)) {
                negative.setText(negativeText);
                negative.setVisibility(View.VISIBLE);
            }

            negative.setTextColor(accentColor);

            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });


            if (!TextUtils.isEmpty(neutralText)) {
                neutral.setText(neutralText);
                neutral.setVisibility(View.VISIBLE);
            }

            neutral.setTextColor(accentColor);
            neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (neutralListener != null) {
                        neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                    dialog.dismiss();
                }
            });

            return dialog;

        }

        @Override
        public AlertDialog show() {
            // Overridden so showing goes through the custom create rather than the base builder's.
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        @Override
        public Builder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            // Stored because create applies this field, not the base builder's flag.
            this.cancelable = cancelable;
            return this;
        }

        @Override
        public Builder setTitle(int titleId) {
            // The title is resolved to text at once and kept only here, not passed to the base
            // builder.
            this.title = getContext().getText(titleId);
            return this;
        }

        @Override
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            super.setMessage(messageId);
            // Resolved to text now so create can test it for emptiness; a later setMessage call
            // replaces it.
            this.message = getContext().getText(messageId);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            this.message = message;
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, final OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            // Each button setter stores text and listener as a pair; calling it again replaces
            // both.
            this.negativeText = getContext().getText(textId);
            this.negativeListener = listener;
            return this;
        }

        @Override
        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            super.setNegativeButton(text, listener);
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        @Override
        public Builder setNeutralButton(int textId, final OnClickListener listener) {
            super.setNeutralButton(textId, listener);
            this.neutralText = getContext().getText(textId);
            this.neutralListener = listener;
            return this;
        }

        @Override
        public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            super.setNeutralButton(text, listener);
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, final OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            this.positiveText = getContext().getText(textId);
            this.positiveListener = listener;
            return this;
        }

        @Override
        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            super.setPositiveButton(text, listener);
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

    }
}
