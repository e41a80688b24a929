/*
 * Implements the select tool's touch handling and drawing for a page. onTouchEvent runs a small
 * state machine across one gesture. The down point decides between moving the current selection
 * (moving) and starting a rubber band (band), and move events update whichever of the two is
 * active. The release then hands the band to the select callback, reports a finished move, or ends
 * the selection through the draw callback. draw paints the single element, the selected elements
 * with a dashed frame around their union, and the band.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;

import java.util.ArrayList;
import java.util.List;

import app.annotation.element.SvgElement;

/**
 * The select tool: a tap picks the element under it, a drag on empty space draws a rubber band
 * that selects the elements it touches, and a drag on the selection moves it. A release away
 * from the selection ends it.
 */
public class SelectDrawer extends AbstractDrawer<SvgElement> {
    /**
     * The current multiple selection, null when there is none; draw, scrollBy and every touch
     * phase read it.
     */
    private List<SvgElement> elements;
    /**
     * Anchor of the rubber band, fixed at the down event.
     */
    private final PointF downPoint = new PointF();
    /**
     * Previous pointer position; each move applies only the step since it, so the selection
     * follows the finger without drift.
     */
    private final PointF lastPoint = new PointF();
    /**
     * Non-null only between a down on empty space and the release.
     */
    private RectF band;
    private boolean moving;

    public List<SvgElement> getElements() {
        return elements;
    }

    public void setElements(List<SvgElement> elements) {
        this.elements = elements;
    }

    @Override
    public void reset() {
        // Besides the base state, drops the selection and the band so nothing stale is drawn or
        // moved afterwards.
        super.reset();
        elements = null;
        band = null;
    }

    @Override
    public void clear() {
        super.clear();
        elements = null;
        band = null;
    }

    /**
     * The union of the selected elements' bounds.
     */
    public RectF getSelectionBounds() {
        // Starts empty, so with no selection the result is empty and contains no point, which
        // keeps ACTION_DOWN from treating a touch as a move.
        RectF bounds = new RectF();
        if (elements != null) {
            for (SvgElement e : elements) {
                RectF b = e.getBounds();
                // While the union is still empty, the next bounds replaces it instead of joining
                // it, so an element with zero-area bounds adds nothing.
                if (bounds.isEmpty()) {
                    bounds.set(b);
                } else {
                    bounds.union(b);
                }
            }
        }
        return bounds;
    }

    @Override
    public boolean hasElement() {
        // True for either a single element or a non-empty selection; the release uses it to decide
        // whether there is something to finish.
        return element != null || (elements != null && !elements.isEmpty());
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean scrollBy(float x, float y) {
        // Reports true only while a non-empty selection exists; the offsets are not applied here.
        return elements != null && !elements.isEmpty();
    }

    @Override
    public void draw(Canvas canvas) {
        if (element != null) {
            element.draw(canvas);
        }
        if (elements != null) {
            for (SvgElement e : elements) {
                // Selected elements are painted with drawShape, while the single element uses
                // draw.
                e.drawShape(canvas);
            }
            if (!elements.isEmpty()) {
                canvas.drawRect(getSelectionBounds(), framePaint());
            }
        }
        if (band != null) {
            canvas.drawRect(band, framePaint());
        }
    }

    private Paint framePaint() {
        // A new dashed paint on each call: a 2 px stroke in the theme colour, 10 px on and 10 px
        // off.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(AnnotationWidget.themeColor);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        return paint;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // touchResult is the same object on every call, so each flag is cleared first; every event
        // counts as handled.
        touchResult.handled = true;
        touchResult.changed = false;
        touchResult.selected = false;
        touchResult.dirtyRect = null;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.set(x, y);
                lastPoint.set(x, y);
                // A down inside the selection frame starts a move; otherwise, when no single
                // element is being edited, a zero-size band starts at the point.
                moving = elements != null && getSelectionBounds().contains(x, y);
                if (!moving && element == null) {
                    band = new RectF(x, y, x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    for (SvgElement e : elements) {
                        // Shifts by the step since the last event: going from (100,100) to
                        // (105,98) moves each element by (5,-2).
                        e.moveElement(x - lastPoint.x, y - lastPoint.y);
                        e.updatePath();
                    }
                    lastPoint.set(x, y);
                    touchResult.changed = true;
                } else if (band != null && isInside(event)) {
                    // min and max keep the band ordered for any drag direction: a down at (50,80)
                    // and a pointer now at (20,90) give (20,80,50,90).
                    band.set(Math.min(downPoint.x, x), Math.min(downPoint.y, y), Math.max(downPoint.x, x), Math.max(downPoint.y, y));
                    touchResult.changed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (band != null) {
                    RectF frame = band;
                    band = null;
                    touchResult.changed = true;
                    // A band under 10 px in both width and height counts as a tap; one 5 wide and
                    // 40 tall still selects by rectangle.
                    if (frame.width() < 10 && frame.height() < 10) {
                        if (selectCallback != null && selectCallback.isHit(x, y)) {
                            // the hit element is selected and its menu shown: no change to report
                            touchResult.changed = false;
                        } else if (hasElement() && drawCallback != null) {
                            drawCallback.finishDraw();
                        }
                    } else if (selectCallback != null) {
                        selectCallback.setSelectRect(frame);
                        touchResult.selected = true;
                    }
                } else if (moving) {
                    touchResult.changed = true;
                    touchResult.selected = true;
                } else if (hasElement() && drawCallback != null) {
                    drawCallback.finishDraw();
                    touchResult.changed = true;
                }
                // Cleared on every release so the next gesture starts fresh.
                moving = false;
                break;
            default:
                break;
        }
        return touchResult;
    }
}
