/*
 * A plain View that fills a rectangle from the left edge over the fraction set by setProgress. It
 * uses the theme accent colour, read once when the view is built.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belrazo.binder.core.theme.ThemeManager;

/**
 * A thin progress line: the done part (0..1 of the width) in the accent colour.
 */
public class ProgressLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public ProgressLineView(Context context) {
        this(context, null);
    }

    public ProgressLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ThemeManager.getInstance().getAccentColor());
    }

    public void setProgress(float progress) {
        // Clamped to 0..1 and then redrawn. So 1.5 draws the full width and -0.2 draws nothing,
        // while 0.25 on a 400 px view draws a 100 px bar.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
