/*
 * Draws a filled disc inside a white ring with a resource icon centred on it, sized from the
 * canvas rather than from the drawable's bounds. Fill color and icon id are fixed at construction.
 * The radius is recomputed on every draw, and the icon is decoded from the app context's resources
 * each time.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.belrazo.binder.ui.app.BinderAppManager;

public class CircleIconDrawable extends Drawable {
    private Paint borderPaint = new Paint();
    private Paint fillPaint;
    private int iconResId;
    private int radius;

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    public CircleIconDrawable(int fillColor, int iconResId) {
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        this.iconResId = iconResId;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Uses the smaller canvas side, so the circle sits in the top-left square. Example: a
        // 100x80 canvas gives radius 40, centred at (40,40).
        radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;
        canvas.drawCircle(radius, radius, radius, borderPaint);
        // The fill circle is 4 px smaller than the white one, which leaves a 4 px white ring.
        canvas.drawCircle(radius, radius, radius - 4, fillPaint);

        Resources resources = BinderAppManager.getAppContext()
                .getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, iconResId);
        // Centres the icon on the circle. Example: with radius 40 and a 24x24 icon, the icon is
        // drawn at (28,28).
        canvas.drawBitmap(bitmap, radius - (bitmap.getWidth() / 2),
                radius - (bitmap.getHeight() / 2), new Paint());
    }
}
