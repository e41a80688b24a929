/*
 * Shows the page bitmap under the annotations and owns its zoom and pan. Double taps cycle the
 * zoom, pinch scale is floored at 1, and scrolling is clamped so the image keeps covering the
 * content area. A fit matrix maps a page of the size given to setViewSize into the view. Each
 * getImageViewMatrix call applies that fit matrix, then the zoom matrix, and hands the result to
 * every registered MatrixListener so overlay layers track zoom and pan. isTouchable always returns
 * false, so this layer never claims touches by position.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.belrazo.binder.ui.annotation.pageview.base.BackgroundControl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BackgroundLayer extends BackgroundControl implements GestureHandler {

    /**
     * Zoom level last set by a double tap or scaleTo2; resetZoom puts it back to 1.
     */
    public float scale;
    private List<MatrixListener> matrixListeners;
    /**
     * pivotX and pivotY hold the width and height last passed to setViewSize, used as the page
     * size that the fit matrix scales into the view.
     */
    private float pivotX;
    private float pivotY;
    private Matrix baseMatrix;
    /**
     * Reused on each getImageViewMatrix call to build the fit-then-zoom product for listeners.
     */
    private Matrix tempMatrix;

    public BackgroundLayer(Context context) {
        super(context);
        matrixListeners = new ArrayList<>();
        baseMatrix = new Matrix();
        this.tempMatrix = new Matrix();
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        if (imageHolder.getBitmap() == null) {
            return false;
        }
        // Steps the zoom up and wraps: below 2 goes to 2, from 2 up to below 4 goes to 4, and 4 or
        // more returns to 1, so repeated taps run 1, 2, 4, 1.
        if (scale < 2) {
            scale = 2;
        } else if (scale < 4) {
            scale = 4;
        } else {
            scale = 1;
        }
        scaleTo2(scale, x, y, 0);
        return true;
    }

    @Override
    public boolean onKeyPressed(int keyCode) {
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
    public void onDrawStart() {

    }

    @Override
    public boolean scaleTo2(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        if (imageHolder.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scaleTo() called with: scaleFactor = [" + scaleFactor + "], focusX = [" + focusX + "], focusY = [" + focusY + "], deltaFactor = [" + deltaFactor + "]");
        // Values below 1 are raised to 1, so a pinch to 0.6 leaves the image at its fitted size;
        // deltaFactor is only logged.
        if (scaleFactor >= 1) {
            scale = scaleFactor;
        } else {
            scale = 1;
        }
        scaleAt(scale, focusX, focusY);
        return true;
    }

    @Override
    protected Matrix getImageViewMatrix() {
        // The value super returns is discarded. imageViewMatrix is what gets returned, while
        // listeners receive tempMatrix, the fit matrix followed by imageMatrix.
        super.getImageViewMatrix();

        tempMatrix.set(baseMatrix);
        tempMatrix.postConcat(imageMatrix);
        for (MatrixListener listener : matrixListeners) {
            listener.applyMatrix(tempMatrix);
        }

        return imageViewMatrix;
    }

    @Override
    protected void clampScroll(float dx, float dy) {
        float left = getMatrixValue(imageViewMatrix, Matrix.MTRANS_X);
        float top = getMatrixValue(imageViewMatrix, Matrix.MTRANS_Y);
        float scaleX = getMatrixValue(imageViewMatrix, Matrix.MSCALE_X);
        float width = imageHolder.getImageWidth() * scaleX;
        float height = imageHolder.getImageHeight() * scaleX;

        float x = 0, y = 0;
        // When the scaled image is no wider than the content, horizontal movement is zero.
        if (contentWidth >= width) {
            x = 0;
        } else {
            // The allowed delta runs from minX up to -left. For example, with contentWidth 1000,
            // width 2000 and left -300, minX is -700 and the cap is 300. A dx of -900 becomes
            // -700, and a dx of 500 stops at 300, leaving left between -1000 and 0.
            float minX = contentWidth - width - left;
            x = -left;
            if (dx < minX) {
                dx = minX;
            }
            if (!(dx > x)) {
                x = dx;
            }
        }

        if (contentHeight >= height) //fit content height
        {
            y = 0;
        } else {
            float minY = contentHeight - height - top;
            y = -top;
            if (dy < minY) {
                dy = minY;
            }
            if (!(dy > y)) {
                y = dy;
            }
        }

        super.clampScroll(x, y);
    }

    @Override
    public void setViewSize(float widthPx, float heightPx) {
        // The fit matrix is rebuilt right away, and again on every layout and every bitmap change,
        // because it depends on getWidth, getHeight and the bitmap width.
        this.pivotX = widthPx;
        this.pivotY = heightPx;

        computeFitMatrix(widthPx, heightPx, baseMatrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // View size can change at layout, and computeFitMatrix reads getWidth and getHeight.
        computeFitMatrix(pivotX, pivotY, baseMatrix);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean fitBest, int rotation) {
        super.setImageBitmap(bitmap, fitBest, rotation);
        // The bitmap width scales the zoom cap in computeFitMatrix, so the fit matrix must be
        // rebuilt after a new image.
        computeFitMatrix(pivotX, pivotY, baseMatrix);
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        if (imageHolder.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scrollBy() called with: dx = [" + distanceX + "], dy = [" + distanceY + "]");
        clampScroll(distanceX, distanceY);
        return true;
    }

    @Override
    protected float getMaxZoom() {
        float maxZoom = 8.0f;
        return maxZoom;
    }

    public void addMatrixListener(MatrixListener matrixListener) {
        matrixListeners.add(matrixListener);
    }

    /**
     * Centers a pivotX-by-pivotY page in the view, scaling by the smaller of the two view-to-page
     * ratios. Each ratio is capped at maxZoom times bitmap width over pivotX. For example, a
     * 1080x1920 view and a 612x792 page give ratios of 1.765 and 2.424, so scale is 1.765 and the
     * translation is (0, about 261).
     */
    protected void computeFitMatrix(float pivotX, float pivotY, Matrix matrix) {
        float w = getWidth();
        float h = getHeight();

        matrix.reset();

        float maxZoom = this.maxZoom;
        Bitmap bitmap = imageHolder.getBitmap();
        if (bitmap != null) {
            maxZoom *= (bitmap.getWidth() / pivotX);
        }
        float scaleX = Math.min(w / pivotX, maxZoom);
        float scaleY = Math.min(h / pivotY, maxZoom);
        float scale = Math.min(scaleX, scaleY);

        matrix.postScale(scale, scale);
        matrix.postTranslate((w - pivotX * scale) / 2, (h - pivotY * scale) / 2);
    }

    public boolean isZoomed() {
        float scaleX = getScale(imageMatrix);
        // The 1.01 threshold treats any scale within 1% of 1 as not zoomed.
        return scaleX > 1.01;
    }

    public void resetZoom() {
        // Reapplying the view matrix also pushes the unzoomed fit matrix to every MatrixListener.
        imageMatrix.reset();
        scale = 1;
        setImageMatrix(getImageViewMatrix());
    }
}
