/*
 * Sets state-based thumb and track tints from ThemeManager once, at construction.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * A switch whose thumb and track take the brand colour when on.
 */
public class BrandingSwitch extends SwitchCompat {
    public BrandingSwitch(Context context) {
        super(context);
        applyColors();
    }

    public BrandingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors();
    }

    private void applyColors() {
        ThemeManager theme = ThemeManager.getInstance();
        // The checked row comes first and the empty row catches everything else. When off, the
        // thumb takes the on-primary colour and the track the disabled colour; enabled or disabled
        // state does not change either.
        int[][] states = {{android.R.attr.state_checked}, {}};
        setThumbTintList(new ColorStateList(states, new int[]{theme.getPrimaryColor(), theme.getOnPrimaryColor()}));
        setTrackTintList(new ColorStateList(states, new int[]{theme.getPrimaryColor(), theme.getDisabledColor()}));
    }
}
