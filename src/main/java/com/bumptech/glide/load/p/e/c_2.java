package com.bumptech.glide.load.p.e;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * The name the code uses for Glide's DrawableTransitionOptions factories.
 */
public final class c_2 {
    private c_2() {
    }

    /** withCrossFade */
    public static DrawableTransitionOptions m() {
        return DrawableTransitionOptions.withCrossFade();
    }
}
