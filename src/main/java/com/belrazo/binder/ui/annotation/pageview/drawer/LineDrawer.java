/*
 * Builds a straight line. The press sets the start point and each move sets the end point. The
 * release sets the final end point when it is inside the bounds and then finishes the draw.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.view.MotionEvent;

import app.annotation.element.LineElement;

/**
 * a drawer to create a line.
 */
public class LineDrawer extends ShapeDrawer<LineElement> {
    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.handled = true;
        touchResult.changed = false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isInside(event)) {
                    element = new LineElement();
                    applyStyle(element);
                    element.setStartX(event.getX());
                    element.setStartY(event.getY());
                    touchResult.changed = false;
                } else {
                    touchResult.handled = false;
                    touchResult.changed = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(element != null && isInside(event)) {
                    element.setEndX(event.getX());
                    element.setEndY(event.getY());
                    updateBounds();
                } else {
                    // A move outside the bounds, or one with no line started, is reported as not
                    // handled.
                    touchResult.handled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(element != null) {
                    // A release outside the bounds keeps the last end point that was inside.
                    if(isInside(event)) {
                        element.setEndX(event.getX());
                        element.setEndY(event.getY());
                        updateBounds();
                    }

                    // Unlike the other drawers, this one tolerates a missing draw callback.
                    if(drawCallback != null)
                    drawCallback.finishDraw();
                } else {
                    touchResult.handled = false;
                }

                break;
        }

        return touchResult;
    }
}
