package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The count badge of the account and profile entries; a BadgeView.
 */
public class ExtBadgeView extends BadgeView {

    public ExtBadgeView(Context context) {
        super(context);
    }

    public ExtBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
