/*
 * Builds a freehand polyline. A press inside the bounds creates it with the first point, each move
 * inside the bounds appends a point, and the release finishes the draw.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.view.MotionEvent;

import app.annotation.element.PointsElement;

/**
 * a drawer to create a line.
 */
public class PointsDrawer extends ShapeDrawer<PointsElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.handled = true;
        touchResult.changed = false;
        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if(isInside(event)) {
                    element = new PointsElement();
                    applyStyle(element);
                    element.addPoint(event.getX(), event.getY());
                } else {
                    touchResult.handled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the bounds add no point, so the stroke jumps straight to the next
                // point that is inside.
                if(isInside(event) && element != null) {
                    element.addPoint(event.getX(), event.getY());
                    updateBounds();
                }

                break;
            case MotionEvent.ACTION_UP:
                if (element != null) {
                    drawCallback.finishDraw();
                }

                break;
        }

        return touchResult;
    }
}
