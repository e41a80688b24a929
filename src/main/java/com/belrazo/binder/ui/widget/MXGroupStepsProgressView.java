/*
 * Draws a grey rounded track over the whole view, then a green rounded bar from the left over a
 * fraction of the width. setState and setProgress only store values and invalidate; onDraw works
 * out the fraction on every draw.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The progress bar of a step group: a bar filled to the current step of the group's steps, or
 * in full once the group is complete (state 200).
 */
public class MXGroupStepsProgressView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state;
    private int step;
    private int stepCount;

    public MXGroupStepsProgressView(Context context) {
        super(context);
        init();
    }

    public MXGroupStepsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        track.setColor(Color.rgb(0xE4, 0xE7, 0xEB));
        fill.setColor(Color.rgb(0x2B, 0xB6, 0x73));
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setProgress(int step, int stepCount) {
        this.step = step;
        this.stepCount = stepCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, track);
        // State 200 overrides the steps. Otherwise the fraction is step over stepCount capped at
        // 1, so 2 of 5 fills 40%. A stepCount of 0 or less, or a step of 0 or less, draws no bar.
        float fraction = state == 200 ? 1f : stepCount > 0 ? Math.min(1f, (float) step / stepCount) : 0f;
        if (fraction > 0) {
            canvas.drawRoundRect(0, 0, getWidth() * fraction, getHeight(), radius, radius, fill);
        }
    }
}
