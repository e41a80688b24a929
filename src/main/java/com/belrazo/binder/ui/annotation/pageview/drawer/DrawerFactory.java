/*
 * Maps an annotation type to a new drawer instance, so each call yields a drawer with its own
 * independent state.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

/**
 * Factory to provide a handler for corresponding annotation type.
 */
public class DrawerFactory {
    /**
     * A type with no case here returns null. A null type throws a NullPointerException, because
     * Java switches on enums dereference the value.
     */
    public static Drawer create(final AnnotationType type) {

        Drawer drawer = null;
        switch(type) {
            case Text:
                drawer = new TextDrawer();
                break;
            case ArrowLine:
                drawer = new ArrowLineDrawer();
                break;
            case Image:
                drawer = new ImageDrawer();
                break;
            case Ellipse:
                drawer = new EllipseDrawer();
                break;
            case Eraser:
                drawer = new EraserDrawer();
                break;
            case Line:
                drawer = new LineDrawer();
                break;
            case Points:
                drawer = new PointsDrawer();
                break;
            case Rect:
                drawer = new RectDrawer();
                break;
            case Highlight:
                drawer = new HighlightDrawer();
                break;
            case Select:
                drawer = new SelectDrawer();
                break;
            case Sign:
                // The Sign type maps to DefaultSize.
                drawer = new DefaultSize();
                break;
            case Signature:
                drawer = new SignatureDrawer();
                break;
            case AudioBubble:
                drawer = new AudioBubbleDrawer();
                break;
        }
        return drawer;
    }
}
