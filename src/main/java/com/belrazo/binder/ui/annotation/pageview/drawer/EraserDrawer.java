/*
 * Erases by passing each touch point inside the bounds to selectCallback.moveSelection and marking
 * the result changed. It draws nothing and always reports the event as handled.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.annotation.element.SvgElement;

/**
 * a drawer to erase annotations.
 */
public class EraserDrawer extends AbstractDrawer<SvgElement> {

    /**
     * The eraser has no visual of its own.
     */
    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.changed = false;
        touchResult.handled = true;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if(isInside(event)) {
                    selectCallback.moveSelection(event.getX(), event.getY());
                    touchResult.changed = true;
                }
        }
        return touchResult;
    }
}
