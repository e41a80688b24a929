package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * Text in the brand colour, e.g. a link-like label.
 */
public class BrandingTextView extends AppCompatTextView {
    public BrandingTextView(Context context) {
        super(context);
        setTextColor(ThemeManager.getInstance().getPrimaryColor());
    }

    public BrandingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(ThemeManager.getInstance().getPrimaryColor());
    }
}
