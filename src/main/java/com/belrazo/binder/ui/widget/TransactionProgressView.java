/*
 * Holds four values set from outside: the step counts, the start angle and the status. Each setter
 * calls invalidate, so onDraw rebuilds the ring from all four on the next frame. Both paints are
 * set up once in init, and only the arc's colour changes per draw.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing how many of a transaction's steps are done: a grey track, an arc of
 * progressNum / maxNum from the start angle, coloured by status (blue in progress, green done,
 * grey canceled).
 */
public class TransactionProgressView extends View {

    public enum Status {
        PROGRESS, DONE, CANCEL
    }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int maxNum;
    private int progressNum;
    private float startAngle;
    private Status status = Status.PROGRESS;

    public TransactionProgressView(Context context) {
        super(context);
        init();
    }

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The stroke is 3dp in pixels, for example 6px on a screen with density 2.0.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(Color.rgb(0xE4, 0xE7, 0xEB));
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        invalidate();
    }

    public void setProgressNum(int progressNum) {
        this.progressNum = progressNum;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setStatus(Status status) {
        this.status = status;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the stroke inside the view. A 6px stroke in a 100px
        // view is drawn on an oval from 3 to 97.
        float inset = track.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, track);
        // DONE fills the whole ring whatever the counts. Otherwise the fraction is progressNum /
        // maxNum capped at 1, and a maxNum of 0 or less gives 0 rather than dividing. For example,
        // 2 of 5 steps gives 0.4, a 144-degree arc.
        float fraction = status == Status.DONE ? 1f : maxNum > 0 ? Math.min(1f, (float) progressNum / maxNum) : 0f;
        arc.setColor(status == Status.CANCEL ? Color.rgb(0x8E, 0x99, 0xA4)
                : status == Status.DONE ? Color.rgb(0x2B, 0xB6, 0x73) : Color.rgb(0x1F, 0x6F, 0xD6));
        // With a fraction of 0, only the grey track is drawn.
        if (fraction > 0) {
            canvas.drawArc(bounds, startAngle, 360 * fraction, false, arc);
        }
    }
}
