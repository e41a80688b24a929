package com.bumptech.glide.p.m;

import com.bumptech.glide.request.transition.Transition;

/**
 * The name the code uses for Glide's Transition.
 */
public interface d_2<R> extends Transition<R> {
}
