package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.support.v7.widget.AppCompatImageView;

import com.belrazo.common.framework.R;

/**
 * A "processing" mark that spins while a step is being worked on: a small solid square.
 */
public class ProcessingView extends AppCompatImageView {

    public ProcessingView(Context context) {
        super(context);
        setImageResource(R.drawable.processing_spinner);
    }

    public ProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.processing_spinner);
    }

    public void startAnimation() {
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        startAnimation(spin);
    }

    /**
     * A hidden view is still drawn while it has an animation, so hiding it ends the spin.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            clearAnimation();
        }
    }
}
