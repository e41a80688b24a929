package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Rect;

/**
 * What a drawer made of a touch event: whether it handled it, whether the drawing changed (and
 * the area to redraw), and whether the selected element changed.
 */
public class TouchResult {
    public boolean handled;
    public boolean changed;
    public boolean selected;
    public Rect dirtyRect;
}
