package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import com.belrazo.common.framework.R;

/**
 * An input whose text ends with a fixed suffix, e.g. the domain suffix after a site name: the
 * text equal to the suffix alone counts as empty.
 */
public class BrandingTextInputEditText extends TextInputEditText {
    public BrandingTextInputEditText(Context context) {
        super(context);
    }

    public BrandingTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getCustomSuffix() {
        return getContext().getString(R.string.moxo_domain_suffix);
    }
}
