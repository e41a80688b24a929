/*
 * Sets the label to the theme's primary colour once, at construction, for every state.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * A text button whose label is in the brand colour.
 */
public class BrandingButton extends AppCompatButton {
    public BrandingButton(Context context) {
        super(context);
        // A single colour rather than a state list, so a disabled button keeps the brand-coloured
        // label.
        setTextColor(ThemeManager.getInstance().getPrimaryColor());
    }

    public BrandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(ThemeManager.getInstance().getPrimaryColor());
    }
}
