package com.belrazo.binder.ui.annotation.pageview.callback;

/**
 *
 * Defines a callback to receive changes from an annotation.
 *
 *
 */
public interface DrawCallback {

    /**
     * Drawers in this package call finishDraw when a touch gesture that builds an element ends.
     */
    public float getScale();
    public void redraw();
    public void onDrawStart();
    public boolean isDrawing();

    /**
     * finish to draw
     */
    public void finishDraw();
}
