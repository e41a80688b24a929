package app.annotation.element;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

/**
 * A highlighter stroke: a freehand stroke drawn wide and half transparent with square ends. Its
 * svg is a polyline of class "highlight".
 */
public class HighlightElement extends PointsElement {

    public HighlightElement() {
        setAlpha(128);
        setStrokeCap(android.graphics.Paint.Cap.SQUARE);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.Highlight;
    }

    /**
     * A highlight is drawn four times as wide as the pen width chosen.
     */
    @Override
    android.graphics.Paint createStrokePaint() {
        android.graphics.Paint paint = super.createStrokePaint();
        if (paint != null) {
            paint.setStrokeWidth(getStrokeWidth() * 4);
        }
        return paint;
    }

    @Override
    protected String kindAttribute() {
        return "class=\"highlight\" ";
    }
}
