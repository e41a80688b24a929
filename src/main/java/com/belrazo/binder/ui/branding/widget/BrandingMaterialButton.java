package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.button.MaterialButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * A filled button: the brand colour with its label in the colour that reads on it, unless the
 * screen sets its own fill and label colours.
 */
public class BrandingMaterialButton extends MaterialButton {
    public BrandingMaterialButton(Context context) {
        super(context);
        applyBrandingColors();
    }

    public BrandingMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandingColors();
    }

    public void applyBrandingColors() {
        ThemeManager theme = ThemeManager.getInstance();
        setEnabledColor(theme.getPrimaryColor());
        setEnabledTextColor(theme.getOnPrimaryColor());
    }

    /**
     * The fill while enabled; a disabled button is grey.
     */
    public void setEnabledColor(int color) {
        setSupportBackgroundTintList(enabledList(color, ThemeManager.getInstance().getDisabledColor()));
    }

    public void setEnabledTextColor(int color) {
        setTextColor(enabledList(color, ThemeManager.getInstance().getIconColor()));
    }

    static ColorStateList enabledList(int enabled, int disabled) {
        return new ColorStateList(new int[][]{{android.R.attr.state_enabled}, {}}, new int[]{enabled, disabled});
    }
}
