/*
 * Draws a circle annotation from a centre and radius kept in plain fields, with the shape held in
 * a Path that updatePath rebuilds. translateBy rebuilds the path and drawShape creates it on
 * demand, but the three setters only store values, so callers must call updatePath or refresh
 * afterwards to bring the path and the cached bounds in line. Cloning goes through
 * SvgElement.clone into copyFrom, which gives the copy its own Path.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

public class CircleElement extends SvgElement {

    private float centerX;
    private float centerY;
    private float radius;

    /**
     * Shifts the centre and rebuilds the path at once: centre (10,10) moved by (5,-2) becomes
     * (15,8).
     */
    @Override
    public void translateBy(float dx, float dy) {
        centerX += dx;
        centerY += dy;
        updatePath();
    }

    public float getCenterX() {
        return centerX;
    }


    public float getCenterY() {
        return centerY;
    }

    public float getRadius() {
        return radius;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.None;
    }

    @Override
    public String getTextContent() {
        return null;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgCircle;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * r must be a CircleElement or the cast throws. The Path that super.copyFrom brings over
     * is replaced by a copy of its own.
     */
    @Override
    public void copyFrom(SvgElement r) {
        super.copyFrom(r);
        if (path != null)
            path = new Path(path);
        CircleElement cloned = (CircleElement) r;
        this.centerX = cloned.centerX;
        this.centerY = cloned.centerY;
        this.radius = cloned.radius;
    }

    @Override
    public void drawShape(Canvas c) {
        if (!isVisible())
            return;

        // Fill is drawn before stroke so the outline lies over the fill, and either one is skipped
        // when its colour is null.
        if (path == null) updatePath();
        if (path != null) {
            Paint fillPaint = createFillPaint();
            if (fillPaint != null)
                c.drawPath(path, fillPaint);
            Paint strokePaint = createStrokePaint();
            if (strokePaint != null)
                c.drawPath(path, strokePaint);
        }
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            // rewind reuses the existing Path object, so a Path still shared with another element
            // would change for both; copyFrom avoids this by copying it.
            path.rewind();
        }
        path.addCircle(getCenterX(), getCenterY(), getRadius(), Path.Direction.CW);
        setPath(path);
    }
}
