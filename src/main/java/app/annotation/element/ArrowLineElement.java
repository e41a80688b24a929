/*
 * Models an arrow as two points and draws it as one path, the shaft from start to end plus a
 * closed head triangle at the end. Moving, scaling and dragging a handle change only the points.
 * The path is rebuilt from the points by updatePath, which drawShape calls on every draw, so the
 * path never has to be kept in step by hand. The svg writes only the two rounded points, and the
 * head comes from the shared arrow marker.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A line with an arrow head at its end point, filled with the stroke colour. Its svg is a line
 * with marker-end="url(#arrow)".
 */
public class ArrowLineElement extends SvgElement {
    public PointF startPoint;
    public PointF endPoint;

    @Override
    public AnnotationType getType() {
        return AnnotationType.ArrowLine;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgLine;
    }

    @Override
    public boolean isFillable() {
        return true;
    }

    @Override
    public void translateBy(float dx, float dy) {
        if (startPoint != null) {
            startPoint.offset(dx, dy);
        }
        if (endPoint != null) {
            endPoint.offset(dx, dy);
        }
        updatePath();
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        if (startPoint != null) {
            // The points are scaled in place, so a scale of 2 takes an end at (50, 20) to (100,
            // 40).
            startPoint.set(startPoint.x * scale, startPoint.y * scale);
        }
        if (endPoint != null) {
            endPoint.set(endPoint.x * scale, endPoint.y * scale);
        }
    }

    @Override
    public List<PointF> getHandles() {
        if (startPoint == null || endPoint == null) {
            return null;
        }
        // Copies of the points are returned, start first, so a caller that changes a handle does
        // not move the line.
        List<PointF> handles = new ArrayList<>(2);
        handles.add(new PointF(startPoint.x, startPoint.y));
        handles.add(new PointF(endPoint.x, endPoint.y));
        return handles;
    }

    @Override
    public void onTouchMove(float x, float y) {
        if (nearestPoint == null || startPoint == null || endPoint == null) {
            return;
        }
        // The end the drag picked up is the one the handle matches; if both ends sit on the same
        // spot, the start moves.
        if (nearestPoint.equals(startPoint.x, startPoint.y)) {
            startPoint.set(x, y);
        } else {
            endPoint.set(x, y);
        }
        // The handle follows the finger, so the next move matches the same end again.
        nearestPoint.set(x, y);
        updatePath();
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        ArrowLineElement arrow = (ArrowLineElement) src;
        // New PointF objects are made so the copy and its source never share, and never move, the
        // same points.
        startPoint = arrow.startPoint == null ? null : new PointF(arrow.startPoint.x, arrow.startPoint.y);
        endPoint = arrow.endPoint == null ? null : new PointF(arrow.endPoint.x, arrow.endPoint.y);
        path = null;
    }

    /**
     * The shaft and a head whose sides are three stroke widths long (at least 12), 30 degrees off
     * the shaft.
     */
    @Override
    public void updatePath() {
        if (startPoint == null || endPoint == null) {
            return;
        }
        Path p = new Path();
        p.moveTo(startPoint.x, startPoint.y);
        p.lineTo(endPoint.x, endPoint.y);
        double angle = Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x);
        float head = Math.max(strokeWidth * 3, 12);
        p.moveTo(endPoint.x, endPoint.y);
        // The two head corners lie head units back from the end, turned 30 degrees to either side:
        // for (0,0) to (100,0) with stroke width 2, head is max(6, 12) = 12 and the corners are
        // about (89.6, 6) and (89.6, -6).
        p.lineTo((float) (endPoint.x - head * Math.cos(angle - Math.PI / 6)), (float) (endPoint.y - head * Math.sin(angle - Math.PI / 6)));
        p.lineTo((float) (endPoint.x - head * Math.cos(angle + Math.PI / 6)), (float) (endPoint.y - head * Math.sin(angle + Math.PI / 6)));
        // This closes the contour begun at the end point, which makes the head a triangle.
        p.close();
        setPath(p);
    }

    @Override
    public void drawShape(Canvas c) {
        if (!isVisible()) {
            return;
        }
        updatePath();
        if (path == null) {
            return;
        }
        Paint stroke = createStrokePaint();
        if (stroke != null) {
            // FILL_AND_STROKE fills the head triangle in the stroke colour, while the open shaft
            // is drawn only as a stroke.
            stroke.setStyle(Paint.Style.FILL_AND_STROKE);
            c.drawPath(path, stroke);
        }
    }

    @Override
    public String getTextContent() {
        if (startPoint == null || endPoint == null) {
            return "";
        }
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" marker-end=\"url(#arrow)\" %s/>",
                Math.round(startPoint.x), Math.round(startPoint.y), Math.round(endPoint.x), Math.round(endPoint.y),
                styleAttribute());
    }
}
