/*
 * A LinearLayout that passes each size change, with the new and old width and height, to one
 * optional ResizeListener after the normal size handling.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ResizeLinearLayout extends LinearLayout {

    public interface ResizeListener {
        void onResize(int w, int h, int oldw, int oldh);
    }

    private ResizeListener resizeListener;

    public ResizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, size changes are ignored; setting a new listener replaces the old
        // one.
        if (resizeListener != null) {
            resizeListener.onResize(w, h, oldw, oldh);
        }
    }

    public void setOnResizeListener(ResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }
}
