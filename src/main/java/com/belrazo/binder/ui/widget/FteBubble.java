package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container of a first-time tip bubble; its content comes from the layout.
 */
public class FteBubble extends FrameLayout {

    public FteBubble(Context context) {
        super(context);
    }

    public FteBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
