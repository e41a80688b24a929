package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * The action button of a transaction step. Its style comes with the step action: "primary" is
 * filled with the brand colour, any other style is an outlined button.
 */
public class TransactionButton extends BrandingOutlinedButton {
    public TransactionButton(Context context) {
        super(context);
    }

    public TransactionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUIStyle(String style) {
        setOutlineEnabled(!"primary".equalsIgnoreCase(style));
    }
}
