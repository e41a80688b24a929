/*
 * Builds an arrow line from a single drag. A press inside the bounds creates a styled element
 * anchored at the touch point. Each move inside the bounds sets a new end point and marks the
 * region dirty, and the release finishes the draw.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.element.ArrowLineElement;

/**
 * a drawer to create arrow line.
 */
public class ArrowLineDrawer extends ShapeDrawer<ArrowLineElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.handled = false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isInside(event)) {
                    element = new ArrowLineElement();
                    applyStyle(element);
                    element.startPoint = new PointF(event.getX(), event.getY());
                    touchResult.handled = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(isInside(event) && element != null) {
                    // Moves outside the bounds are ignored, so the end point stays at the last
                    // position that was inside.
                    element.endPoint = new PointF(event.getX(), event.getY());
                    updateBounds();
                }
                break;
            case MotionEvent.ACTION_UP:
                if(element != null) {
                    touchResult.handled = true;
                    // A tap without any move leaves no end point, so the element is discarded;
                    // finishDraw is still reported.
                    if(element.endPoint == null) {
                        element = null;
                    }
                    drawCallback.finishDraw();
                }
        }

        return touchResult;
    }
}
