/*
 * Records a freehand stroke as a list of points, draws it as a smoothed Android Path and saves it
 * as an svg polyline with rounded coordinates. addPoint and copyFrom drop the path so that
 * drawShape rebuilds it lazily through updatePath, while translateBy rebuilds it at once.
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
 * A freehand stroke through the points the finger went through; its svg is a polyline.
 */
public class PointsElement extends SvgElement {
    /**
     * getPoints returns this same list, not a copy.
     */
    protected List<PointF> points = new ArrayList<>();

    public void addPoint(float x, float y) {
        points.add(new PointF(x, y));
        path = null;
    }

    public List<PointF> getPoints() {
        return points;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.Points;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgPolyline;
    }

    @Override
    public void translateBy(float dx, float dy) {
        for (PointF p : points) {
            p.offset(dx, dy);
        }
        updatePath();
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        for (PointF p : points) {
            p.set(p.x * scale, p.y * scale);
        }
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        PointsElement e = (PointsElement) src;
        // Each point is copied into a new PointF, so moving one element never moves the other.
        points = new ArrayList<>(e.points.size());
        for (PointF p : e.points) {
            points.add(new PointF(p.x, p.y));
        }
        path = null;
    }

    /**
     * Smooths the stroke with quadratic curves through the midpoints of consecutive points.
     */
    @Override
    public void updatePath() {
        // With no points the path is left as it was, which can be null; drawShape checks for that
        // before drawing.
        if (points.isEmpty()) {
            return;
        }
        Path p = new Path();
        PointF first = points.get(0);
        p.moveTo(first.x, first.y);
        if (points.size() == 1) {
            // A single point gets a 0.1-unit segment so the stroke has some length to draw.
            p.lineTo(first.x + 0.1f, first.y);
        }
        for (int i = 1; i < points.size(); i++) {
            PointF prev = points.get(i - 1);
            PointF cur = points.get(i);
            // Each curve uses the previous point as its control and ends halfway to the current
            // one. For (0,0),(10,0),(10,10) the curves end at (5,0) and (10,5), and the lineTo
            // below reaches (10,10).
            p.quadTo(prev.x, prev.y, (prev.x + cur.x) / 2, (prev.y + cur.y) / 2);
        }
        PointF last = points.get(points.size() - 1);
        p.lineTo(last.x, last.y);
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
        Paint stroke = createStrokePaint();
        if (stroke != null && path != null) {
            stroke.setStrokeJoin(Paint.Join.ROUND);
            c.drawPath(path, stroke);
        }
    }

    @Override
    public String getTextContent() {
        // kindAttribute's text goes straight before points with no space, so an override must end
        // with a space.
        return String.format(Locale.US, "<polyline %spoints=\"%s\" %s/>", kindAttribute(), pointsAttribute(), styleAttribute());
    }

    protected String kindAttribute() {
        return "";
    }

    private String pointsAttribute() {
        StringBuilder sb = new StringBuilder();
        for (PointF p : points) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Pairs are written as x,y separated by single spaces, e.g. "3,4 10,12".
            sb.append(Math.round(p.x)).append(',').append(Math.round(p.y));
        }
        return sb.toString();
    }
}
