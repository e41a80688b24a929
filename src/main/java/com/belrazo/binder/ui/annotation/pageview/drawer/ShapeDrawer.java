package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Canvas;

import app.annotation.element.SvgElement;

/**
 * Base of the drawers that draw a shape with the finger (line, arrow, ellipse, pen, highlight):
 * the shape being drawn or edited is drawn with its handles.
 */
public abstract class ShapeDrawer<T extends SvgElement> extends AbstractDrawer<T> {

    @Override
    public void draw(Canvas canvas) {
        if (element != null) {
            element.updatePath();
            element.draw(canvas);
        }
    }

    @Override
    public boolean hasElement() {
        return element != null;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
