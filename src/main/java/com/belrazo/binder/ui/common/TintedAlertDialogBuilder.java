/*
 * Builds app-compat alert dialogs that are tinted after being shown. show() colors the buttons
 * with the current theme color and the message with a fixed dialog color, while create() returns
 * an untinted dialog.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;

import java.lang.reflect.Field;

public class TintedAlertDialogBuilder extends AlertDialog.Builder {
    public TintedAlertDialogBuilder(Context context) {
        super(context);
    }

    public TintedAlertDialogBuilder(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Buttons the dialog does not have come back null and are skipped, so a dialog with only a
     * positive button tints just that one.
     */
    private void applyTextColors(Dialog dlg) {
        final int color = ThemeManager.getInstance().getThemeColor();
        if (dlg instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) dlg;
            Button btnNegative = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button btnPositive = ad.getButton(DialogInterface.BUTTON_POSITIVE);
            Button btnNetural = ad.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (btnNegative != null)
                btnNegative.setTextColor(color);
            if (btnPositive != null)
                btnPositive.setTextColor(color);
            if (btnNetural != null)
                btnNetural.setTextColor(color);
            // From Android 10 (API 29) on, force dark is turned off for the buttons so the system
            // cannot recolor the theme color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (btnNegative != null) {
                    btnNegative.setForceDarkAllowed(false);
                }
                if (btnPositive != null) {
                    btnPositive.setForceDarkAllowed(false);
                }
                if (btnNetural != null) {
                    btnNetural.setForceDarkAllowed(false);
                }
            }

            // The message view is private, so it is reached by reflection through the dialog's
            // mAlert controller; a missing field or denied access is printed and leaves the
            // default message color.
            try {
                Field mAlertField = AlertDialog.class.getDeclaredField("mAlert");
                mAlertField.setAccessible(true);
                Object mAlert = mAlertField.get(dlg);
                Field mMessageViewField = mAlert.getClass().getDeclaredField("mMessageView");
                mMessageViewField.setAccessible(true);
                TextView textView = (TextView) mMessageViewField.get(mAlert);
                textView.setTextColor(BinderAppManager.getColor2(R.color.dialog_msg_color));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public AlertDialog create() {
        return super.create();
    }

    @Override
    public AlertDialog show() {
        // Tinting must follow super.show(), because the dialog builds its buttons and message view
        // only when shown; before that, getButton returns null.
        AlertDialog dlg = super.show();
        applyTextColors(dlg);
        return dlg;
    }
}
