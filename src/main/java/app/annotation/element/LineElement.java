/*
 * Holds a straight segment's two end points, draws them as an Android Path and saves them as an
 * svg line tag. translateBy and onTouchMove rebuild the path at once, while drawShape builds it
 * lazily when none exists yet; getHandles gives the two ends that onTouchMove can drag.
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
 * A straight line between a start and an end point; its two ends are its drag handles.
 */
public class LineElement extends SvgElement {
    /**
     * getHandles returns these ends start first, so handle 0 is the start and handle 1 the end.
     */
    protected float startX;
    protected float startY;
    protected float endX;
    protected float endY;

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    public void setEndX(float endX) {
        this.endX = endX;
    }

    public void setEndY(float endY) {
        this.endY = endY;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.Line;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgLine;
    }

    @Override
    public void translateBy(float dx, float dy) {
        startX += dx;
        startY += dy;
        endX += dx;
        endY += dy;
        updatePath();
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        // Coordinates scale about the origin, e.g. scale 2 turns a start of (3,4) into (6,8).
        startX *= scale;
        startY *= scale;
        endX *= scale;
        endY *= scale;
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> handles = new ArrayList<>(2);
        handles.add(new PointF(startX, startY));
        handles.add(new PointF(endX, endY));
        return handles;
    }

    /**
     * Drags the end that findNearbyPoint picked.
     */
    @Override
    public void onTouchMove(float x, float y) {
        if (nearestPoint == null) {
            return;
        }
        // nearestPoint is matched to the start by exact float equality, and any other value drags
        // the end. Writing the new position back into nearestPoint keeps it equal to the moved
        // end, so the next move drags the same end.
        if (nearestPoint.x == startX && nearestPoint.y == startY) {
            startX = x;
            startY = y;
        } else {
            endX = x;
            endY = y;
        }
        nearestPoint.x = x;
        nearestPoint.y = y;
        updatePath();
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        if (path != null)
            path = new Path(path);
        LineElement line = (LineElement) src;
        startX = line.startX;
        startY = line.startY;
        endX = line.endX;
        endY = line.endY;
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        setPath(path);
    }

    @Override
    public void drawShape(Canvas c) {
        if (!isVisible()) {
            return;
        }
        if (path == null) {
            updatePath();
        }
        Paint paint = createStrokePaint();
        if (paint != null) {
            c.drawPath(path, paint);
        }
    }

    @Override
    public String getTextContent() {
        // Coordinates are rounded to whole numbers, e.g. 10.6 gives 11 and -2.5 gives -2.
        return String.format(Locale.US, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" %s/>",
                Math.round(startX), Math.round(startY), Math.round(endX), Math.round(endY), styleAttribute());
    }
}
