package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.layer.GestureHandler;

/**
 * Base of the page layers that sit over the annotations and draw action icons (the text editor
 * frame, the comment pins). It follows the page's display matrix; its icons are tinted with
 * colorFilter, which the home screen sets to the accent colour.
 */
public abstract class ActionLayer extends FrameLayout implements GestureHandler, GestureHandler.MatrixListener {
    public static ColorFilter colorFilter;

    protected final Matrix displayMatrix = new Matrix();
    protected float viewWidth;
    protected float viewHeight;

    public ActionLayer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    protected Paint createIconPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (colorFilter != null) {
            paint.setColorFilter(colorFilter);
        }
        return paint;
    }

    /**
     * Maps a point of the page to this view.
     */
    protected float[] toView(float x, float y) {
        float[] point = {x, y};
        displayMatrix.mapPoints(point);
        return point;
    }

    /**
     * Maps a point of this view to the page.
     */
    protected float[] toPage(float x, float y) {
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        if (displayMatrix.invert(inverse)) {
            inverse.mapPoints(point);
        }
        return point;
    }

    @Override
    public void applyMatrix(Matrix matrix) {
        displayMatrix.set(matrix);
        invalidate();
    }

    @Override
    public boolean onKeyPressed(int keyCode) {
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean scaleTo2(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        return false;
    }

    @Override
    public boolean isTouchable(float x, float y) {
        return false;
    }

    @Override
    public void onTouchEnd() {
    }

    @Override
    public void setViewSize(float width, float height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawStart() {
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }
}
