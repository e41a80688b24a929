/*
 * Builds a freehand highlight stroke. A press inside the bounds creates the element with its first
 * point, each move inside the bounds appends a point and marks the region dirty, and the release
 * finishes the draw.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.view.MotionEvent;

import app.annotation.element.HighlightElement;

/**
 * a drawer to create highlight line.
 */
public class HighlightDrawer extends ShapeDrawer<HighlightElement>{
    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Events count as handled unless a press lands outside the bounds.
        touchResult.handled = true;
        touchResult.changed = false;
        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if(isInside(event)) {
                    element = new HighlightElement();
                    applyStyle(element);
                    element.addPoint(event.getX(), event.getY());
                } else {
                    touchResult.handled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(isInside(event) && element != null) {
                    element.addPoint(event.getX(), event.getY());
                    updateBounds();
                }

                break;
            case MotionEvent.ACTION_UP:
                // The release adds no point; it only finishes the draw.
                if (element != null) {
                    drawCallback.finishDraw();
                }

                break;
        }

        return touchResult;
    }
}
