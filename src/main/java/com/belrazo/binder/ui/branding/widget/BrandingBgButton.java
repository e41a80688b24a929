package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * A button filled with the brand colour, its label in the colour that reads on it.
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
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(theme.getPrimaryColor()));
        setTextColor(theme.getOnPrimaryColor());
    }
}
