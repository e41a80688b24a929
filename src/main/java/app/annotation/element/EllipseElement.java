/*
 * Stores an ellipse as a centre and two radii and builds its oval path from them. Its four handles
 * are the corners of the bounding box. Dragging a corner rebuilds the centre and radii from that
 * corner and the one opposite it, so the opposite corner stays put. drawShape builds the path only
 * when none is cached, and translateBy, onTouchMove and copyFrom keep that cache current.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ellipse given by its centre and two radii; the corners of its box are its drag handles.
 */
public class EllipseElement extends SvgElement {
    private float centerX;
    private float centerY;
    private float radiusX;
    private float radiusY;

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setRadiusX(float radiusX) {
        this.radiusX = radiusX;
    }

    public void setRadiusY(float radiusY) {
        this.radiusY = radiusY;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadiusX() {
        return radiusX;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.Ellipse;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgEllipse;
    }

    @Override
    public void translateBy(float dx, float dy) {
        centerX += dx;
        centerY += dy;
        updatePath();
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        centerX *= scale;
        centerY *= scale;
        radiusX *= scale;
        radiusY *= scale;
    }

    @Override
    public List<PointF> getHandles() {
        // The order is top-left, bottom-left, top-right, then bottom-right.
        List<PointF> handles = new ArrayList<>(4);
        handles.add(new PointF(centerX - radiusX, centerY - radiusY));
        handles.add(new PointF(centerX - radiusX, centerY + radiusY));
        handles.add(new PointF(centerX + radiusX, centerY - radiusY));
        handles.add(new PointF(centerX + radiusX, centerY + radiusY));
        return handles;
    }

    /**
     * Drags the picked corner; the opposite corner stays put.
     */
    @Override
    public void onTouchMove(float x, float y) {
        if (nearestPoint == null) {
            return;
        }
        // The fixed corner lies across the centre from the picked handle; for example, with centre
        // (50,50) and radii (20,10), picking (30,40) fixes (70,60).
        float fixedX = nearestPoint.x < centerX ? centerX + radiusX : centerX - radiusX;
        float fixedY = nearestPoint.y < centerY ? centerY + radiusY : centerY - radiusY;
        // Continuing that example, a drag to (20,30) gives centre (45,45) with radii 25 and 15.
        centerX = (fixedX + x) / 2;
        centerY = (fixedY + y) / 2;
        // abs lets the drag cross the fixed corner; the box flips without going negative.
        radiusX = Math.abs(fixedX - x) / 2;
        radiusY = Math.abs(fixedY - y) / 2;
        // The handle moves with the finger, so later moves keep the same fixed corner.
        nearestPoint.set(x, y);
        updatePath();
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        EllipseElement e = (EllipseElement) src;
        centerX = e.centerX;
        centerY = e.centerY;
        radiusX = e.radiusX;
        radiusY = e.radiusY;
        // Clearing the path makes drawShape rebuild it from the copied values.
        path = null;
    }

    @Override
    public void updatePath() {
        Path p = new Path();
        p.addOval(new RectF(centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY), Path.Direction.CW);
        setPath(p);
    }

    @Override
    public void drawShape(Canvas c) {
        if (!isVisible()) {
            return;
        }
        if (path == null) {
            updatePath();
        }
        Paint fill = createFillPaint();
        if (fill != null) {
            // The fill is drawn first so the outline stays on top of it.
            c.drawPath(path, fill);
        }
        Paint stroke = createStrokePaint();
        if (stroke != null) {
            c.drawPath(path, stroke);
        }
    }

    @Override
    public String getTextContent() {
        // Centre and radii are rounded to whole numbers, and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "<ellipse cx=\"%d\" cy=\"%d\" rx=\"%d\" ry=\"%d\" %s/>",
                Math.round(centerX), Math.round(centerY), Math.round(radiusX), Math.round(radiusY), styleAttribute());
    }
}
