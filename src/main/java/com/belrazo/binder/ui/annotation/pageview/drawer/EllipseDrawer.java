/*
 * Builds an ellipse from a drag. The press point fixes one corner of the bounding box, and each
 * move or release inside the bounds sets the opposite corner. The centre and radii are derived
 * from those two corners, and only the release finishes the draw.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.element.EllipseElement;

public class EllipseDrawer extends ShapeDrawer<EllipseElement> {
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.handled = false;
        touchResult.changed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isInside(event)) {
                    setPointFromEvent(startPoint, event);
                    this.element = new EllipseElement();
                    applyStyle(element);
                    touchResult.handled = true;
                }else touchResult.handled = false;
                break;
            case MotionEvent.ACTION_MOVE:
            // Move and release share this geometry update. A start of (10,20) and an end of
            // (50,80) give a centre of (30,50) and radii of 20 and 30.
            case MotionEvent.ACTION_UP:
                if(isInside(event) && element != null) {
                    setPointFromEvent(endPoint, event);
                    element.setCenterX((startPoint.x + endPoint.x)/2);
                    element.setCenterY((startPoint.y + endPoint.y)/2);
                    element.setRadiusX(Math.abs(startPoint.x - endPoint.x)/2);
                    element.setRadiusY(Math.abs(startPoint.y - endPoint.y)/2);
                    updateBounds();
                }
                // Only the release finishes the draw; moves just update the shape.
                if(event.getAction() == MotionEvent.ACTION_UP && element != null) {
                    drawCallback.finishDraw();
                }

                break;
        }

        return touchResult;
    }
}
