package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * A button that is either filled (outline off) or drawn as a brand-coloured outline with a clear
 * fill (outline on, the default).
 */
public class BrandingOutlinedButton extends BrandingMaterialButton {
    private static final int STROKE_DP = 1;
    private boolean outlineEnabled = true;

    public BrandingOutlinedButton(Context context) {
        super(context);
        applyBrandingColors();
    }

    public BrandingOutlinedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBrandingColors();
    }

    @Override
    public void applyBrandingColors() {
        if (outlineEnabled) {
            int primary = ThemeManager.getInstance().getPrimaryColor();
            setEnabledColor(Color.TRANSPARENT);
            setEnabledTextColor(primary);
            setCustomStrokeColor(primary);
        } else {
            super.applyBrandingColors();
            setStrokeWidth(0);
        }
    }

    public void setOutlineEnabled(boolean enabled) {
        outlineEnabled = enabled;
        applyBrandingColors();
    }

    public void setCustomStrokeColor(int color) {
        setStrokeWidth(Math.round(STROKE_DP * getResources().getDisplayMetrics().density));
        setStrokeColor(enabledList(color, ThemeManager.getInstance().getDisabledColor()));
    }

    /**
     * Back to the branded look of the current outline mode.
     */
    public void resetStyle() {
        applyBrandingColors();
    }
}
