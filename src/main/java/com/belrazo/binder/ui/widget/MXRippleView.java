/*
 * startRipple runs an endless two-second animator from 0 to 1 whose updates store the phase and
 * redraw. onDraw draws nothing while no animator exists, so stopRipple, which cancels and drops
 * it, blanks the view.
 */
package com.belrazo.binder.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings that grow and fade from the centre (a call being placed) while started.
 */
public class MXRippleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public MXRippleView(Context context) {
        super(context);
    }

    public MXRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void startRipple() {
        // Stopping first keeps a second start from leaving two animators writing the phase.
        stopRipple();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator == null) {
            return;
        }
        float max = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < 3; i++) {
            // The three rings are a third of a cycle apart and wrap at 1. At phase 0.5 their radii
            // are 0.5, 0.83 and 0.17 of the half-side.
            float p = (phase + i / 3f) % 1f;
            // Alpha falls from 127 at the centre to 0 at full size, so each ring fades as it
            // grows.
            paint.setAlpha((int) (255 * (1 - p) * 0.5f));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * p, paint);
        }
    }
}
