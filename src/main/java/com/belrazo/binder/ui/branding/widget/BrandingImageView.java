package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * An icon tinted with the brand colour (or a custom one) while enabled, grey while disabled.
 */
public class BrandingImageView extends AppCompatImageView {
    private boolean customColorSet;
    private int customEnableColor;

    public BrandingImageView(Context context) {
        super(context);
        refreshTint();
    }

    public BrandingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshTint();
    }

    /**
     * Tints the icon with this colour instead of the brand colour while enabled.
     */
    public void setCustomEnableColor(int color) {
        customColorSet = true;
        customEnableColor = color;
        refreshTint();
    }

    /**
     * Drops the custom colour and tints with the brand colour again.
     */
    public void applyBranding() {
        customColorSet = false;
        refreshTint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshTint();
    }

    private void refreshTint() {
        ThemeManager theme = ThemeManager.getInstance();
        int color = !isEnabled() ? theme.getDisabledColor()
                : customColorSet ? customEnableColor : theme.getPrimaryColor();
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
