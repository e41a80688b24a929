package com.bumptech.glide.load.p.c;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * The name the code uses for Glide's TransformationUtils; each member hands on to the library.
 */
public final class w {
    private w() {
    }

    /** centerCrop */
    public static Bitmap b(BitmapPool pool, Bitmap inBitmap, int width, int height) {
        return TransformationUtils.centerCrop(pool, inBitmap, width, height);
    }

    /** roundedCorners */
    public static Bitmap o(BitmapPool pool, Bitmap inBitmap, int roundingRadius) {
        return TransformationUtils.roundedCorners(pool, inBitmap, roundingRadius);
    }
}
