/*
 * Swaps the tint between the primary and icon colours whenever the activated state changes. The
 * tint is also set at construction.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * A toggle icon (e.g. a bookmark): brand colour while activated, the plain icon colour otherwise.
 */
public class BrandingStateImageView extends AppCompatImageView {
    public BrandingStateImageView(Context context) {
        super(context);
        refreshTint();
    }

    public BrandingStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshTint();
    }

    @Override
    public void setActivated(boolean activated) {
        // The tint is refreshed after super, so isActivated already reports the new state.
        super.setActivated(activated);
        refreshTint();
    }

    private void refreshTint() {
        ThemeManager theme = ThemeManager.getInstance();
        // SRC_IN replaces the drawable's own colours and keeps only its shape and alpha.
        setColorFilter(isActivated() ? theme.getPrimaryColor() : theme.getIconColor(), PorterDuff.Mode.SRC_IN);
    }
}
