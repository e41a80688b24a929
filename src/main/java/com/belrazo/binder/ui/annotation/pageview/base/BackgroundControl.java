package com.belrazo.binder.ui.annotation.pageview.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An image view that shows the page image fitted into the view and lets it be zoomed and moved.
 * imageMatrix holds the user's zoom and pan; imageViewMatrix is the fit of the image followed by
 * imageMatrix, the matrix the image is drawn with.
 */
public abstract class BackgroundControl extends ImageView {
    protected final ImageHolder imageHolder = new ImageHolder();
    protected final Matrix imageMatrix = new Matrix();
    protected final Matrix imageViewMatrix = new Matrix();
    protected float contentWidth;
    protected float contentHeight;
    protected float maxZoom;

    public BackgroundControl(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        maxZoom = getMaxZoom();
    }

    protected abstract float getMaxZoom();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        contentWidth = w;
        contentHeight = h;
        getImageViewMatrix();
    }

    /**
     * The fit depends on the laid out size, so the matrix is rebuilt after each layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getImageViewMatrix();
    }

    public void setBitmap(Bitmap bitmap, boolean fitBest) {
        setImageBitmap(bitmap, fitBest, imageHolder.rotation);
    }

    /**
     * Shows the bitmap turned by the rotation (a multiple of 90); fitBest also drops any zoom.
     */
    public void setImageBitmap(Bitmap bitmap, boolean fitBest, int rotation) {
        imageHolder.bitmap = bitmap;
        imageHolder.rotation = rotation;
        super.setImageBitmap(bitmap);
        if (fitBest) {
            imageMatrix.reset();
        }
        getImageViewMatrix();
    }

    public void release() {
        imageHolder.bitmap = null;
        super.setImageBitmap(null);
    }

    /**
     * The fit of the image into the view (centred, aspect kept, turned by its rotation) followed
     * by the user's zoom and pan; the view draws with it.
     */
    protected Matrix getImageViewMatrix() {
        imageViewMatrix.reset();
        float w = imageHolder.getImageWidth();
        float h = imageHolder.getImageHeight();
        if (w > 0 && h > 0 && contentWidth > 0 && contentHeight > 0) {
            Bitmap bitmap = imageHolder.bitmap;
            imageViewMatrix.postRotate(imageHolder.rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            RectF turned = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            imageViewMatrix.mapRect(turned);
            imageViewMatrix.postTranslate(-turned.left, -turned.top);
            float scale = Math.min(contentWidth / w, contentHeight / h);
            imageViewMatrix.postScale(scale, scale);
            imageViewMatrix.postTranslate((contentWidth - w * scale) / 2, (contentHeight - h * scale) / 2);
        }
        imageViewMatrix.postConcat(imageMatrix);
        super.setImageMatrix(imageViewMatrix);
        invalidate();
        return imageViewMatrix;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        if (matrix != imageViewMatrix) {
            imageMatrix.set(matrix);
            getImageViewMatrix();
        } else {
            super.setImageMatrix(matrix);
        }
    }

    /**
     * Zooms to the scale (from 1 to the maximum) about the focus point.
     */
    protected void scaleAt(float scale, float focusX, float focusY) {
        float limited = Math.max(1f, Math.min(scale, maxZoom));
        float current = getScale(imageMatrix);
        imageMatrix.postScale(limited / current, limited / current, focusX, focusY);
        if (limited <= 1f) {
            imageMatrix.reset();
        }
        clampScroll(0, 0);
    }

    /**
     * Moves the page by the given offset, which subclasses have already kept in bounds.
     */
    protected void clampScroll(float dx, float dy) {
        imageMatrix.postTranslate(dx, dy);
        getImageViewMatrix();
    }

    protected float getMatrixValue(Matrix matrix, int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[index];
    }

    protected float getScale(Matrix matrix) {
        float sx = getMatrixValue(matrix, Matrix.MSCALE_X);
        float skew = getMatrixValue(matrix, Matrix.MSKEW_Y);
        return (float) Math.sqrt(sx * sx + skew * skew);
    }

    /**
     * The page image and its rotation; its width and height are those of the turned image.
     */
    public static class ImageHolder {
        private Bitmap bitmap;
        private int rotation;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getRotation() {
            return rotation;
        }

        public float getImageWidth() {
            if (bitmap == null) {
                return 0;
            }
            return rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
        }

        public float getImageHeight() {
            if (bitmap == null) {
                return 0;
            }
            return rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
        }
    }
}
