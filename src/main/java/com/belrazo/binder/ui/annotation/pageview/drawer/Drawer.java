/*
 * Defines the tool contract through which the page view routes drawing, touch, transform and setup
 * calls to the active annotation tool. An implementation is wired with callbacks, page control,
 * bounds and text style through the setters before it receives touch events. onTouchEvent reports
 * the outcome of each event in a TouchResult, and the transform methods return whether the tool
 * acted on the call.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.annotation.element.SvgElement;

import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.history.LayerListener;
import com.belrazo.binder.ui.annotation.pageview.listener.AnnotationListener;

/**
 *
 * Defines a tool to draw annotations on a canvas.
 *
 *
 */
public interface Drawer extends AnnotationListener {

    public void clear();
    public void reset();

    public void draw(Canvas canvas);
    public void setBounds(RectF bounds);
    SvgElement getCurrentSvgElement();
    /**
     * Returns the outcome of the event: whether it was handled and changed, and the dirty
     * rectangle.
     */
    TouchResult onTouchEvent(MotionEvent event);
    /**
     * used to control the scroll
     * @param left
     * @param right
     */
    void setPadding(int left, int right, int top, int bottom);

    boolean isEditable();
    boolean hasElement();

    void setPointerIndex(int index);

    /**
     * Returns true only when the drawer applied, or tried to apply, the rotation.
     */
    public boolean rotate(int rotation);

    boolean isPointInside(float x, float y);

    /**
     * Hands an existing element to the drawer for editing.
     */
    void setElement(SvgElement element);

    /**
     * The meaning of each argument is decided by the implementation; the image drawer uses only
     * the last one.
     */
    public boolean scale(float ds, float v, float v1, float v2);

    boolean scrollBy(float x, float y);

    boolean isChanged();

    public void setDrawCallback(DrawCallback canvas);

    public void setMovableCallback(MovableCallback callback);

    public void setPageControl(PageControl pageControl);

    public void setSelectCallback(SelectCallback callback);
    public void setTextTagData(TextTagData textTagData);

    public void setPageListener(LayerListener pageListener);
}
