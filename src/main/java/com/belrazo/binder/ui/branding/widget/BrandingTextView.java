/*
 * Gives the label a two-state text colour taken from ThemeManager at construction.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * Text in the brand colour, e.g. a link-like label; grey while disabled.
 */
public class BrandingTextView extends AppCompatTextView {
    public BrandingTextView(Context context) {
        super(context);
        setTextColor(colors());
    }

    public BrandingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(colors());
    }

    /**
     * Builds a new list on each call, so each view uses the theme colours current when it was
     * created.
     */
    private static ColorStateList colors() {
        ThemeManager theme = ThemeManager.getInstance();
        // The disabled row comes first because the first matching state set wins; the empty row
        // covers all enabled states.
        return new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {theme.getDisabledColor(), theme.getPrimaryColor()});
    }
}
