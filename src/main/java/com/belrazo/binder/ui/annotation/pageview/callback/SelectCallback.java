package com.belrazo.binder.ui.annotation.pageview.callback;

import app.annotation.element.SvgElement;

import android.graphics.RectF;

/**
 *
 * Defines a callback to receive changes from an annotation.
 *
 *
 */
public interface SelectCallback {

    /**
     * when the element element was hittest, set it as current selected element.
     * @param element
     */
    void onSelect(SvgElement element);

    /**
     * if the point(x,y) was inside current selection.
     * @param x
     * @param y
     * @return
     */
    boolean isHit(float x, float y);

    /**
     * if it is selectable.
     * @return
     */
    boolean isSelectable();

    /**
     * move the current selection with (dx, dy)
     * @param dx
     * @param dy
     */
    void moveSelection(float dx, float dy);

    /**
     * set the select rect which is scaled.
     * @param rectF
     */
    void setSelectRect(RectF rectF);

    /**
     * notify that text was changed.
     * @param text
     */
    void onTextChanged(String text);
}
