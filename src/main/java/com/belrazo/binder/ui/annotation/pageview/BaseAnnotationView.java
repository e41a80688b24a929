package com.belrazo.binder.ui.annotation.pageview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.layer.GestureHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of page layers that share the gestures on the page: a pinch zooms, a drag scrolls, a
 * double tap zooms in steps, a tap confirms and keys turn the selection. Each gesture goes to the
 * layers in order until one handles it; the end of a touch reaches them all.
 */
public class BaseAnnotationView extends FrameLayout {
    protected boolean annotating;
    protected final List<GestureHandler> layers = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;

    public BaseAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                for (GestureHandler layer : layers) {
                    if (layer.scrollBy(-distanceX, -distanceY)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                for (GestureHandler layer : layers) {
                    if (layer.onDoubleTap(e.getX(), e.getY())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (GestureHandler layer : layers) {
                    if (layer.isTouchable(e.getX(), e.getY())) {
                        return true;
                    }
                }
                return onSingleTap(e.getX(), e.getY());
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), 8f));
                for (GestureHandler layer : layers) {
                    if (layer.scaleTo2(zoom, detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * A tap no layer took; true when the view took it.
     */
    protected boolean onSingleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }

    /**
     * Feeds the gesture detectors; true when a gesture was recognised.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            handled |= gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * Tells the layers that a touch started or ended.
     */
    public void dispatchTouch(MotionEvent event) {
        int action = event.getActionMasked();
        for (GestureHandler layer : layers) {
            if (action == MotionEvent.ACTION_DOWN) {
                layer.onDrawStart();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                layer.onTouchEnd();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (GestureHandler layer : layers) {
            if (layer.onKeyPressed(keyCode)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hears the point the eraser went over, in page coordinates.
     */
    public interface EraseCallback {
        void erase(float x, float y);
    }

    /**
     * Hears every change of the page's display matrix (zoom and pan).
     */
    public interface MatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }
}
