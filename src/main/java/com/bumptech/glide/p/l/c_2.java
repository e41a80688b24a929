package com.bumptech.glide.p.l;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.p.m.d_2;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * The name the code uses for Glide's custom target: the library's callbacks reach the renamed
 * b (onResourceReady) and i (onLoadCleared).
 */
public abstract class c_2<T> extends SimpleTarget<T> {
    /** onResourceReady */
    public abstract void b(T resource, d_2<? super T> transition);

    /** onLoadCleared */
    public abstract void i(Drawable placeholder);

    @Override
    public final void onResourceReady(T resource, Transition<? super T> transition) {
        d_2<T> renamed = transition == null ? null : transition::transition;
        b(resource, renamed);
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
        i(placeholder);
    }
}
