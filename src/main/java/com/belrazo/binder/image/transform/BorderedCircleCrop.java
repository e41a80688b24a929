/*
 * A Glide bitmap transformation that crops the centre square of a bitmap and paints it as a circle
 * framed by two rings: an outer disc in one colour, an inner disc in another, then the image on
 * top. Ring widths arrive in dp and are converted to pixels once, using the system display
 * density. The output size follows the shorter source side, not outWidth or outHeight.
 * updateDiskCacheKey, equals and hashCode all use the same four values (border width, margin and
 * both colours), so instances with equal settings share cache entries.
 */
package com.belrazo.binder.image.transform;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BorderedCircleCrop extends BitmapTransformation {

    private static final String ID = "com.belrazo.binder.c.k.e";

    private Paint outerPaint;
    private Paint innerPaint;
    private float borderWidth;
    private float imageMargin;

    public BorderedCircleCrop(int outerCircleWidth, int outerCircleColor, int innerCircleWidth, int innnerCircleColor) {
        super();
        // Converts dp to pixels. For example, 2 dp at density 3 gives 6 px.
        borderWidth = outerCircleWidth *  Resources.getSystem().getDisplayMetrics().density;
        imageMargin = innerCircleWidth *  Resources.getSystem().getDisplayMetrics().density;
        outerPaint = new Paint();
        outerPaint.setDither(true);
        outerPaint.setAntiAlias(true);
        outerPaint.setColor(outerCircleColor);
        innerPaint = new Paint();
        innerPaint.setDither(true);
        innerPaint.setAntiAlias(true);
        innerPaint.setColor(innnerCircleColor);
    }

    private Bitmap cropCircle(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // Example: a 200x100 source gives size 100, x 50 and y 0, so the middle 100x100 square is
        // kept.
        final int size = Math.min(source.getWidth(), source.getHeight());

        final int x = (source.getWidth() - size) / 2;
        final int y = (source.getHeight() - size) / 2;

        final Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // If pool.get returns null, a new ARGB_8888 bitmap of the same size is allocated.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // Draw order matters because each circle covers the previous one. With r 50, border 4 and
        // margin 2, the outer colour shows from radius 46 to 50, the inner colour from 44 to 46,
        // and the image fills radius 44.
        float r = size / 2f;
        if (outerPaint != null) {
            canvas.drawCircle(r, r, r, outerPaint);
        }
        if (innerPaint != null) {
            canvas.drawCircle(r, r, r - borderWidth,  innerPaint);
        }

        canvas.drawCircle(r, r, r - borderWidth - imageMargin, paint);
        return result;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return cropCircle(pool, toTransform);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        try {
            // The ID prefix separates these keys from other transformations' keys. The float
            // widths and int colours are appended in decimal form.
            messageDigest.update((ID + borderWidth + "," + imageMargin + "," + outerPaint.getColor()
                    + "," + innerPaint.getColor()).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BorderedCircleCrop)) return false;
        BorderedCircleCrop other = (BorderedCircleCrop) o;
        return borderWidth == other.borderWidth && imageMargin == other.imageMargin
                && outerPaint.getColor() == other.outerPaint.getColor()
                && innerPaint.getColor() == other.innerPaint.getColor();
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, keeping equal instances in the same hash
        // bucket.
        int h = ID.hashCode();
        h = 31 * h + Float.floatToIntBits(borderWidth);
        h = 31 * h + Float.floatToIntBits(imageMargin);
        h = 31 * h + outerPaint.getColor();
        return 31 * h + innerPaint.getColor();
    }
}
