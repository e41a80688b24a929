/*
 * A Drawable that paints a bitmap icon as a circle framed by two rings, scaled so the icon's
 * shorter side matches the shorter side of the canvas. Ring widths arrive in dp and become pixels
 * through the system display density. setAlpha and setColorFilter are applied to every stored
 * paint and are also kept for the icon paint, which draw builds fresh on each call. With a null
 * icon, draw paints nothing.
 */
package com.belrazo.binder.image.transform;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppManager;

public class InitialsDrawable extends Drawable {

    private Paint textPaint;
    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint ringPaint;
    private Bitmap icon;
    private float borderWidth;
    private float imageMargin;
    private int iconAlpha = 255;
    private ColorFilter iconColorFilter;

    public InitialsDrawable(Bitmap icon, int outerCircleWidth, int outerCircleColor, int innerCircleWidth, int innerCircleColor) {
        // Uses font size 33 and "-" as the initials.
        this(icon, 33,  "-", outerCircleWidth, outerCircleColor, innerCircleWidth, innerCircleColor);
    }

    public InitialsDrawable(Bitmap icon, int fontSize, String initialsString, int outerCircleWidth, int outerCircleColor, int innerCircleWidth, int innerCircleColor) {
        initialsString = orDefault(initialsString);
        this.icon = icon;

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("white"));
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(BinderAppManager.getColor2(android.R.color.darker_gray));
        borderWidth = outerCircleWidth *  Resources.getSystem().getDisplayMetrics().density;
        imageMargin = innerCircleWidth *  Resources.getSystem().getDisplayMetrics().density;
        borderPaint = new Paint();
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(outerCircleColor);

        ringPaint = new Paint();
        ringPaint.setDither(true);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(innerCircleColor);
    }

    /**
     * Null or empty input becomes "-".
     */
    private String orDefault(String name) {
        return TextUtils.isEmpty(name) ? "-" : name;
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon == null) {
            return;
        }
        // Uses the canvas size rather than the drawable bounds, and centres the circle at
        // (outRadius, outRadius) from the canvas origin.
        float outRadius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2.0f;

        // Example: a 120x80 canvas gives outRadius 40. A 200x100 icon then scales by 80/100 = 0.8
        // to 160x80, so its shorter side spans the diameter.
        float scale = outRadius * 2 / (float) Math.min(icon.getHeight(), icon.getWidth());

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Paint paint = new Paint();
        BitmapShader bs = new BitmapShader(icon, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        // The matrix only scales, so the shader stays anchored at the origin and the circle shows
        // the left part of a wide icon, not its centre.
        bs.setLocalMatrix(matrix);
        paint.setShader(bs);
        paint.setAntiAlias(true);
        paint.setAlpha(iconAlpha);
        paint.setColorFilter(iconColorFilter);

        // Order matters because later circles cover earlier ones. The icon is painted at full
        // size, then covered by the border colour, then by the ring colour at the inset radius,
        // and finally painted again inside both rings.
        canvas.drawCircle(outRadius, outRadius, outRadius, paint);
        if (borderPaint != null) {
            canvas.drawCircle(outRadius, outRadius, outRadius, borderPaint);
        }
        if (ringPaint != null) {
            canvas.drawCircle(outRadius, outRadius, outRadius - borderWidth,  ringPaint);
        }

        canvas.drawCircle(outRadius, outRadius, outRadius - borderWidth - imageMargin, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
        // Kept in a field because draw creates a new icon paint each time.
        iconAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
        backgroundPaint.setColorFilter(cf);
        borderPaint.setColorFilter(cf);
        ringPaint.setColorFilter(cf);
        iconColorFilter = cf;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circle is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
