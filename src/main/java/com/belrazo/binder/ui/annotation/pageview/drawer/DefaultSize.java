package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.AnnotationManager;

import app.annotation.element.DateStampElement;
import app.annotation.element.DelegateAnnotation;
import app.annotation.element.ImageElement;
import app.annotation.element.SignAnnotation;
import app.annotation.element.SvgElement;

/**
 * The sign field tool, and the default sizes of sign fields. Given a field type (the pointer
 * index: 60 signature, 70 initials, 80 date, 90 text, 100 check box) and a box (the padding), it
 * makes that field in the box and finishes it at once; a field being edited can be dragged, a press
 * on another field while preparing takes that one up, a tap away finishes the one held.
 */
public class DefaultSize extends AbstractDrawer<SvgElement> {
    /**
     * Width and height of a signature field at scale 1, and the smallest side of a check box.
     */
    public static float x = 200f;
    public static float y = 100f;
    public static float height = 24f;

    private float lastX;
    private float lastY;
    private boolean dragging;

    @Override
    public boolean hasElement() {
        return element != null;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (element instanceof ImageElement) {
            ((ImageElement) element).drawSelected(canvas);
        } else if (element != null) {
            element.draw(canvas);
        }
    }

    /**
     * Shows the image (the signee's signature or initials) in the field being edited.
     */
    public void setImagePath(String imagePath) {
        if (element instanceof ImageElement) {
            ((ImageElement) element).setImagePath(imagePath);
            element.updatePath();
        }
    }

    @Override
    public void setPadding(int left, int top, int width, int h) {
        SvgElement field;
        switch (pointerIndex) {
            case 100: {
                SignAnnotation mark = new SignAnnotation();
                float side = Math.max(Math.min(width, h), height * AnnotationManager.getInstance().getScale());
                mark.setX(left);
                mark.setY(top);
                mark.setWidth(side);
                mark.setHeight(side);
                mark.setChecked(false);
                field = mark;
                break;
            }
            case 80:
            case 90: {
                DelegateAnnotation text = pointerIndex == 80 ? new DateStampElement() : new DelegateAnnotation().toTextTagElement();
                text.setPosition(left, top);
                text.setSize(width, h);
                text.setFontSize(fontSize * Math.max(AnnotationManager.getInstance().getScale(), 1f));
                field = text;
                break;
            }
            default: {
                ImageElement image = new ImageElement();
                image.setX(left);
                image.setY(top);
                image.setWidth(width);
                image.setHeight(h);
                field = pointerIndex == 70 ? image.toInitialsElement() : image.toSignatureElement();
                break;
            }
        }
        applyStyle(field);
        field.updatePath();
        element = field;
        if (drawCallback != null) {
            drawCallback.finishDraw();
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.handled = false;
        touchResult.changed = false;
        touchResult.selected = false;
        float ex = event.getX();
        float ey = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN && selectCallback != null
                && AnnotationManager.getInstance().getMode() == 1
                && (element == null || !element.getBounds().contains(ex, ey)) && selectCallback.isHit(ex, ey)) {
            // while preparing, another field pressed is taken up (the one held is finished first)
            dragging = true;
            lastX = ex;
            lastY = ey;
            touchResult.handled = true;
            return touchResult;
        }
        if (element == null) {
            return touchResult;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = element.getBounds().contains(ex, ey) || element.findNearbyPoint(new android.graphics.PointF(ex, ey));
                lastX = ex;
                lastY = ey;
                // a press away from the field is kept too, so its lift finishes the field
                touchResult.handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    element.moveElement(ex - lastX, ey - lastY);
                    lastX = ex;
                    lastY = ey;
                    updateBounds();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    touchResult.handled = true;
                    touchResult.selected = true;
                } else if (drawCallback != null) {
                    drawCallback.finishDraw();
                }
                dragging = false;
                break;
            default:
                break;
        }
        return touchResult;
    }
}
