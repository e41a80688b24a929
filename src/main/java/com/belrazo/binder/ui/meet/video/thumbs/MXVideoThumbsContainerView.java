package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The strip of participant video thumbnails; collapsed it shows the active speaker only.
 */
public class MXVideoThumbsContainerView extends LinearLayout {

    public enum ThumbsMode {
        COLLAPSED_MODE, EXPANDED_MODE
    }

    private ThumbsMode mode = ThumbsMode.COLLAPSED_MODE;

    public MXVideoThumbsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbsMode getMode() {
        return mode;
    }

    public void setMode(ThumbsMode mode) {
        this.mode = mode;
    }
}
