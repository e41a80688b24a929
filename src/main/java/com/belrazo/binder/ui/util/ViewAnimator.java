package com.belrazo.binder.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Slides a bar to a vertical offset and gives it a visibility: shown bars are made visible before
 * they slide in, hidden ones after they slide out.
 */
public class ViewAnimator {

    public static void animateVisibility(final View view, float translationY, final int visibility) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (visibility == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        view.animate().translationY(translationY).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibility);
            }
        });
    }
}
