/*
 * Builds alpha fade animations and uses them to flash a view: showThenHide makes it visible, fades
 * it in, holds it, fades it out and then sets it GONE.
 */
package com.belrazo.binder.view.anim;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

public class AnimationHelper {
    public static Animation createFadeIn(long durationMillis, long offset) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(durationMillis);
        fadeIn.setStartOffset(offset);
        return fadeIn;
    }

    /**
     * Does nothing for a null view. With delay 1000 the fade in runs from 0 to 500 ms and the view
     * stays opaque until 1500 ms. It then fades out by 2000 ms and onAnimationEnd hides it.
     */
    public static void showThenHide(final View v, long delay) {
        if (v == null)
            return;

        v.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        Animation[] anims = AnimationHelper.createFadeInOut(500, delay);
        set.addAnimation(anims[0]);
        set.addAnimation(anims[1]);
        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
        });
        v.startAnimation(set);
    }

    public static Animation[] createFadeInOut(long durationMillis, long duration) {
        // The fade out's start offset is the fade-in length plus the hold time, so it begins only
        // after the fade in has finished.
        return new Animation[]{createFadeIn(durationMillis, 0), createFadeOut(durationMillis, durationMillis + duration)};
    }

    public static Animation createFadeOut(long durationMillis, long offset) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(offset);
        fadeOut.setDuration(durationMillis);
        return fadeOut;
    }

}
