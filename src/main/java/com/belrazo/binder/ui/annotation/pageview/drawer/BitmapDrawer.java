/*
 * Places one image element on the page, then moves, rotates and scales it within the page bounds.
 * loadImage reads only the file's pixel dimensions and fits the image into a quarter of the
 * bounds. It centres the image on the last tapped point, or on the centre of the bounds. Touch
 * handling drags the element when a press lands on it. A tap away from it records a new placement
 * point and calls the subclass's refreshPage hook.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.element.ImageElement;
import app.annotation.element.SvgElement;

import com.belrazo.binder.ui.util.MimeTypeUtils;

import java.io.File;

/**
 * a drawer to draw the image.
 * 1. rotate
 * 2. scale
 * 3. move
 */
public abstract class BitmapDrawer<T extends ImageElement> extends AbstractDrawer<T> {

    /**
     * Placement point for the next image; a value of (0,0) is treated as unset.
     */
    private PointF downPoint = new PointF();
    private PointF lastPoint = new PointF(-1, -1);
    /**
     * True while a press began on the element, or right after one was placed, so the following
     * release is not treated as a tap.
     */
    private boolean moved = false;

    @Override
    public void draw(Canvas canvas) {
        if (element != null) {
            element.draw(canvas);
        }
    }

    @Override
    public void setElement(SvgElement element) {
        super.setElement(element);
        moved = true;
    }

    /**
     * Only the bounds are decoded, so the width and height are read without loading the pixels.
     * Requires setBounds to have been called first.
     */
    public void loadImage(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int h = options.outHeight;
        int w = options.outWidth;

        float boundsWidth = bounds.width();
        float boundsHeight = bounds.height();
        float scaleHeight = boundsHeight/4;
        float scaleWidth = boundsWidth/4;
        // Fits the image into a quarter of the bounds without changing its aspect ratio. With
        // bounds of 800x1200 and an image of 400x300, the limits are 200 and 300, the scale is
        // min(300/300, 200/400) = 0.5, and the result is 200x150.
        float scale = Math.min(scaleHeight/h, scaleWidth/w);
        float width = w * scale;
        float height = h * scale;

        element = createElement();
        applyStyle(element);

        // With no tap recorded, the image is centred in the bounds.
        if(downPoint.x == 0 && downPoint.y == 0){
            downPoint.x = (bounds.left+bounds.right)/2;
            downPoint.y = (bounds.top+bounds.bottom)/2;
        }
        element.setX(downPoint.x - width/2);
        element.setY(downPoint.y - height/2);

        element.setWidth(width);
        element.setHeight(height);
        element.setImagePath(imagePath);
        element.setImageName(new File(imagePath).getName());
        element.setMimeType(MimeTypeUtils.getMimeType(imagePath));
        // A new image starts locked and selected, ready to be dragged.
        element.setLocked(true);
        moved = true;
        touchResult.selected = true;
    }

    public boolean hasElement() {
        return element != null;
    }


    @Override
    public boolean rotate(int rotation) {
        // A rotation that leaves the element outside the bounds is undone by rotating back by the
        // same amount.
        element.rotate(rotation);
        if(!element.isInBounds()) element.rotate(-rotation);
        return true;
    }

    @Override
    public boolean scale(float scale, float scale1, float scale2, float docscale) {
        // Only docscale is used; if the result is outside the bounds, the change is undone by
        // applying its reciprocal.
        element.setScale(docscale);
        if(!element.isInBounds()) element.setScale(1/docscale);
        return true;
    }

    @Override
    public boolean scrollBy(float x, float y) {
        // Reports true whenever an element exists.
        return element != null;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.handled = false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(element != null && element.getBounds().contains(event.getX(), event.getY())) {
                    element.setLocked(true);
                    moved = true;
                    touchResult.selected = true;
                    updateBounds();
                    setPointFromEvent(lastPoint, event);
                } else {
                    moved = false;
                    touchResult.selected = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(moved && event.getPointerCount() == 1) {
                    // No press has landed on the element yet, so there is nothing to drag from.
                    if(lastPoint.x == -1) {
                        return touchResult;
                    }
                    element.moveElement(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                    setPointFromEvent(lastPoint, event);
                    touchResult.selected = false;
                    updateBounds();
                }

                break;
            case MotionEvent.ACTION_UP:
                if(element != null && !element.getBounds().contains(event.getX(), event.getY())) {
                    drawCallback.finishDraw();
                }

                // A tap away from the element becomes the placement point for the next loadImage
                // call.
                if(isInside(event) && !moved) {
                    downPoint.x = event.getX();
                    downPoint.y = event.getY();
                    selectCallback.isHit(event.getX(), event.getY());
                }
                // Because && binds tighter than ||, the hook runs when no element exists, or when
                // the release is off the element and no drag was under way.
                if(element == null || !element.getBounds().contains(event.getX(), event.getY()) && !moved) {
                    refreshPage();
                }

                if(element != null) touchResult.selected =true;
                break;
            default:
                break;
        }
        return touchResult;
    }


    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Subclasses supply the concrete element and the action taken on a tap away from the element.
     */
    protected abstract T createElement();
    protected abstract void refreshPage();
}
