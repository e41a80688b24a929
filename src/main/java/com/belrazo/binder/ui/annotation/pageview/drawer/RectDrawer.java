/*
 * Builds a rounded rectangle from a drag. The press fixes one corner, and each move or release
 * inside the bounds sets the opposite corner. updateRect normalises the two corners into left,
 * top, width and height whichever way the drag runs, and the release finishes the draw.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.element.RectAnnotation;

/**
 * a drawer to create a rect.
 */
public class RectDrawer extends AbstractDrawer<RectAnnotation> {
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {

        touchResult.changed = false;
        touchResult.handled = true;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isInside(event)) {
                    element = new RectAnnotation();
                    applyStyle(element);
                    // Every new rectangle gets a corner radius of 4 on both axes.
                    element.setRx(4f);
                    element.setRy(4f);

                    startPoint.x = event.getX();
                    startPoint.y = event.getY();

                }else {
                    touchResult.handled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(element != null && isInside(event)) {
                    endPoint.x = event.getX();
                    endPoint.y = event.getY();
                    updateRect();
                    updateBounds();
                }else {
                    touchResult.handled = false;
                }

                break;
            case MotionEvent.ACTION_UP:
                if(isInside(event) && element != null) {
                    endPoint.x = event.getX();
                    endPoint.y = event.getY();
                    updateRect();
                    updateBounds();
                }
                // The draw is finished on every release once a rectangle exists, even a release
                // outside the bounds.
                if(element != null) {
                    drawCallback.finishDraw();
                }

                break;
        }

        return touchResult;
    }

    /**
     * Normalises the two corners so dragging up or left still gives a positive size. A start of
     * (50,80) and an end of (10,20) give left 10, top 20, width 40 and height 60.
     */
    private void updateRect() {
        element.setLeft(Math.min(startPoint.x, endPoint.x));
        element.setTop(Math.min(startPoint.y, endPoint.y));
        element.setWidth(Math.abs(startPoint.x - endPoint.x));
        element.setHeight(Math.abs(startPoint.y - endPoint.y));
    }
}
