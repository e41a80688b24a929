package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * An indicator icon over the meet video (e.g. a participant's role), in the brand colour.
 */
public class MeetImageView extends AppCompatImageView {
    public MeetImageView(Context context) {
        super(context);
        setColorFilter(ThemeManager.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    public MeetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorFilter(ThemeManager.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }
}
