/*
 * Builds state-based colour lists from ThemeManager once, at construction, for both the background
 * tint and the label.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * A button filled with the brand colour (grey while disabled), its label in the colour that reads on it.
 */
public class BrandingBgButton extends AppCompatButton {
    public BrandingBgButton(Context context) {
        super(context);
        applyColors();
    }

    public BrandingBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors();
    }

    private void applyColors() {
        ThemeManager theme = ThemeManager.getInstance();
        // The first matching row wins, so the disabled row comes first and the empty row covers
        // every other state. A disabled button therefore gets the disabled fill and the
        // icon-coloured label.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        // Tints the button's existing background rather than replacing it.
        ViewCompat.setBackgroundTintList(this,
                new ColorStateList(states, new int[] {theme.getDisabledColor(), theme.getPrimaryColor()}));
        setTextColor(new ColorStateList(states, new int[] {theme.getIconColor(), theme.getOnPrimaryColor()}));
    }
}
