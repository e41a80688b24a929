package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;
import com.belrazo.binder.ui.page.layer.ActionLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The position comments of a page: a numbered pin at each comment's place. A tap on a pin
 * selects that comment; a new comment's pin can be dropped anywhere and dragged, and its place
 * (in page coordinates) goes to the drag listener.
 */
public class CommentView extends ActionLayer {
    private static final float PIN_RADIUS = 28f;
    private List<CommentPosition> comments = new ArrayList<>();
    private PageControl pageControl;
    private PositionDragListener dragListener;
    private float[] newPin;
    private boolean dragging;

    public CommentView(Context context) {
        super(context);
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void setPositionCommentDragListener(PositionDragListener listener) {
        this.dragListener = listener;
    }

    public void setComments(List<CommentPosition> comments) {
        this.comments = comments == null ? new ArrayList<CommentPosition>() : new ArrayList<>(comments);
        // a saved comment takes the place of the pin dropped for it
        newPin = null;
        invalidate();
    }

    /**
     * Drops the pin of a new comment at the view point and reports its page place.
     */
    public void showAt(float x, float y) {
        newPin = toPage(x, y);
        invalidate();
        if (dragListener != null) {
            dragListener.onPositionDragged(newPin[0], newPin[1]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint pin = createIconPaint(AnnotationWidget.themeColor);
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.WHITE);
        label.setTextSize(PIN_RADIUS);
        label.setTextAlign(Paint.Align.CENTER);
        for (CommentPosition comment : comments) {
            float[] p = toView(comment.getX(), comment.getY());
            canvas.drawCircle(p[0], p[1], PIN_RADIUS, pin);
            canvas.drawText(String.valueOf(comment.getPositionCommentIndex()), p[0], p[1] + PIN_RADIUS / 3, label);
        }
        if (newPin != null) {
            float[] p = toView(newPin[0], newPin[1]);
            canvas.drawCircle(p[0], p[1], PIN_RADIUS, pin);
        }
    }

    public CommentPosition findPin(float x, float y) {
        for (CommentPosition comment : comments) {
            float[] p = toView(comment.getX(), comment.getY());
            if (Math.hypot(p[0] - x, p[1] - y) <= PIN_RADIUS * 1.5) {
                return comment;
            }
        }
        return null;
    }

    @Override
    public boolean isTouchable(float x, float y) {
        CommentPosition comment = findPin(x, y);
        if (comment != null && pageControl != null) {
            pageControl.onElementSelected(comment);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (newPin == null) {
            return false;
        }
        float[] p = toView(newPin[0], newPin[1]);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = Math.hypot(p[0] - event.getX(), p[1] - event.getY()) <= PIN_RADIUS * 1.5;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    newPin = toPage(event.getX(), event.getY());
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                if (dragging && dragListener != null) {
                    dragListener.onPositionDragged(newPin[0], newPin[1]);
                }
                boolean was = dragging;
                dragging = false;
                return was;
            default:
                return false;
        }
    }

    /**
     * Hears where the pin of a new comment was placed, in page coordinates.
     */
    public interface PositionDragListener {
        void onPositionDragged(float x, float y);
    }
}
