package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * An input box whose floating hint takes the brand colour. The hint may also keep the text colour
 * instead of greying out while the box is disabled, and errors may show in a colour of their own.
 */
public class BrandingTextInputLayout extends TextInputLayout {
    public BrandingTextInputLayout(Context context) {
        super(context);
        setHintDisabledColorEnabled(true);
    }

    public BrandingTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHintDisabledColorEnabled(true);
    }

    /**
     * With false, a disabled box keeps its hint in the normal text colour.
     */
    public void setHintDisabledColorEnabled(boolean enabled) {
        ThemeManager theme = ThemeManager.getInstance();
        int disabled = enabled ? theme.getDisabledColor() : theme.getTextColor();
        setDefaultHintTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_focused}, {}},
                new int[]{disabled, theme.getPrimaryColor(), theme.getTextColor()}));
    }

    public void setCustomErrorColor(int color) {
        setErrorTextColor(ColorStateList.valueOf(color));
    }
}
