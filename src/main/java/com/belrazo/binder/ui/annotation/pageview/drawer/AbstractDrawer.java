/*
 * Holds the state and default behaviour shared by drawers that build one SvgElement of type T from
 * touch input. The owner wires in callbacks, page objects and style values through the setters.
 * When a subclass creates an element, applyStyle copies the current style onto it, and the
 * subclass then fills in the geometry from touch events. One TouchResult instance is reused for
 * every event, and updateBounds marks it handled and changed and sets its dirty rectangle. Most
 * Drawer methods here return false or do nothing, so a subclass overrides only what it supports.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.annotation.element.AudioBubbleElement;
import app.annotation.element.DelegateAnnotation;
import app.annotation.element.SvgElement;

import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.history.LayerListener;

public abstract class AbstractDrawer<T extends SvgElement> implements Drawer {
    /**
     * Colours are Android ARGB ints; a null fill colour is passed on to new elements exactly as it
     * is.
     */
    protected Integer strokeColor = 0xff0000ff;
    protected Integer fillColor = null;
    protected float strokeWidth = 3;
    protected T element;
    protected RectF bounds;
    /**
     * This single instance is mutated and returned on every event, so a caller must read it before
     * passing in the next event.
     */
    protected TouchResult touchResult = new TouchResult();
    protected DrawCallback drawCallback;
    protected SelectCallback selectCallback;
    protected MovableCallback movableCallback;
    protected PageControl pageControl;
    protected LayerListener pageListener;
    /**
     * Optional second element; when it is set, updateBounds adds its hit rect to the dirty
     * rectangle.
     */
    protected SvgElement otherElement;
    protected TextTagData textTagData;
    protected boolean active = true;
    /**
     * Stays -1 until setPointerIndex is called.
     */
    protected int pointerIndex = -1;
    protected float fontSize;

    /**
     * Unlike clear, reset also sets active back to true.
     */
    public void reset() {
        element = null;
        active = true;
    }

    public void clear() {
        element = null;
    }

    protected void updateBounds() {
        // The chained assignment always sets both changed and handled to true.
        final boolean changed = touchResult.changed = true;
        touchResult.handled = changed;
        if (element != null) {
            // When element is null, dirtyRect keeps whatever value the previous event left in it.
            touchResult.dirtyRect = element.getHitRect();
            if(otherElement != null) {
                touchResult.dirtyRect.union(otherElement.getHitRect());
            }
        }
    }

    /**
     * simply draw the element
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        if(element != null) {
            // The path is rebuilt before drawing so the shape reflects the geometry set during
            // touch handling.
            element.updatePath();
            element.drawShape(canvas);
        }
    }

    @Override
    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    @Override
    public boolean rotate(int rotation) {
        return false;
    }

    @Override
    public boolean scale(float scale, float scale1, float scale2, float docscale) {
        return false;
    }

    @Override
    public boolean isPointInside(float x, float y) {
        return false;
    }

    /**
     * used to control the scroll
     * @param left
     * @param right
     */
    @Override
    public void setPadding(int left, int right, int top, int bottom) {}

    @Override
    public SvgElement getCurrentSvgElement() {
        return element;
    }

    /**
     * apply current setting to the element.
     * @param element
     */
    protected void applyStyle(SvgElement element) {
        // Stroke colour, width and fill go to every element, but font size only reaches
        // DelegateAnnotation and AudioBubbleElement instances.
        element.setStrokeColor(strokeColor);
        element.setStrokeWidth(strokeWidth);
        element.setFillColor(fillColor);
        if(element instanceof DelegateAnnotation) {
            ((DelegateAnnotation) element).setFontSize(fontSize);

        }
        if(element instanceof AudioBubbleElement) {
            ((AudioBubbleElement) element).setFontSize(fontSize);
        }
    }

    /**
     * start to draw a new Element
     * @param element
     */
    public void setElement(SvgElement element) {
        // The incoming element must be non-null because its path is updated first. If an element
        // is already held, finishDraw is reported for it before it is replaced, and the cast to T
        // is unchecked.
        element.updatePath();
        if(this.element != null && drawCallback != null) {
            drawCallback.finishDraw();
        }
        this.element = (T) element;
    }

    /**
     * if the touch point is inside the screen region.
     * @param event
     * @return
     */
    protected boolean isInside(MotionEvent event) {
        // Requires setBounds to have been called before any touch event arrives.
        return bounds.contains(event.getX(), event.getY());
    }

    /**
     * Only drawers that override this, the bitmap and bubble drawers, report themselves as
     * editable.
     */
    public boolean isEditable() {return false;}

    @Override
    public boolean hasElement() {
        return false;
    }

    protected void setPointFromEvent(PointF point, MotionEvent event) {
        point.x = event.getX();
        point.y = event.getY();
    }

    public void setPointerIndex(int index) {
        this.pointerIndex = index;
    }

    @Override
    public boolean scrollBy(float x, float y) {
        return false;
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    @Override
    public void setFillColor(Integer color) {
        this.fillColor = color;
    }

    @Override
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public void setMovableCallback(MovableCallback callback) {
        this.movableCallback = callback;
    }

    @Override
    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void setSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
    }

    @Override
    public void setStrokeColor(Integer color) {
        this.strokeColor = color;
    }

    @Override
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    @Override
    public boolean isChanged() {
        return false;
    }


    @Override
    public void setTextTagData(TextTagData textTagData) {
        this.textTagData = textTagData;
    }

    @Override
    public void setPageListener(LayerListener pageListener) {
        this.pageListener = pageListener;
    }

}
