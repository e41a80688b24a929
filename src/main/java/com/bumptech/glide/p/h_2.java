package com.bumptech.glide.p;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The name the code uses for Glide's RequestOptions, with its static factories.
 */
public final class h_2 extends a_2<h_2> {
    /** diskCacheStrategyOf */
    public static h_2 C0(DiskCacheStrategy strategy) {
        return new h_2().l(strategy);
    }

    /** overrideOf */
    public static h_2 D0(int width, int height) {
        h_2 options = new h_2();
        options.options.override(width, height);
        return options;
    }

    /** bitmapTransform */
    public static h_2 z0(Transformation<Bitmap> transformation) {
        return new h_2().u0(transformation);
    }
}
