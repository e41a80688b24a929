package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.TextTagData;

import app.annotation.element.DelegateAnnotation;

/**
 * The text tool: a tap on the page starts a text box there in the chosen text style, opens the
 * text editor on it and offers the style popup; a tap away from the box being edited ends it.
 */
public class TextDrawer extends AbstractDrawer<DelegateAnnotation> {

    @Override
    public boolean hasElement() {
        return element != null;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * A stored text ended empty (its text all deleted) is not saved again: the stored one is deleted.
     */
    @Override
    public void reset() {
        if (element != null && element.getUniqueId() != null && !element.isSelectable()) {
            selectCallback.onTextChanged(element.getUniqueId());
        }
        super.reset();
    }

    @Override
    public void draw(Canvas canvas) {
        // while the text editor is open on it (DrawCallback.isDrawing), the editor alone shows the text
        if (element != null && (drawCallback == null || !drawCallback.isDrawing())) {
            element.draw(canvas);
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.handled = false;
        touchResult.changed = false;
        touchResult.selected = false;
        if (event.getAction() != MotionEvent.ACTION_UP || !isInside(event)) {
            touchResult.handled = event.getAction() == MotionEvent.ACTION_DOWN && isInside(event);
            return touchResult;
        }
        touchResult.handled = true;
        if (element != null) {
            if (!element.getBounds().contains(event.getX(), event.getY()) && drawCallback != null) {
                drawCallback.finishDraw();
            }
            return touchResult;
        }
        if (textTagData == null) {
            textTagData = new TextTagData();
            textTagData.fontSize = fontSize > 0 ? fontSize : textTagData.fontSize;
        }
        element = new DelegateAnnotation();
        applyStyle(element);
        element.setTextTagData(textTagData);
        element.setPosition(event.getX(), event.getY());
        element.updatePath();
        updateBounds();
        touchResult.selected = true;
        if (movableCallback != null) {
            movableCallback.onMove(element);
        }
        if (pageControl != null) {
            pageControl.addShapeAt(textTagData, event.getX(), event.getY());
        }
        return touchResult;
    }
}
