package com.bumptech.glide.load.p.c;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * The name the code uses for Glide's BitmapTransformation: the library's calls reach the renamed
 * c (transform) and a (updateDiskCacheKey).
 */
public abstract class e_2 extends BitmapTransformation {
    /** transform */
    protected abstract Bitmap c(com.bumptech.glide.load.n.a0.e_2 pool, Bitmap toTransform, int outWidth, int outHeight);

    /** updateDiskCacheKey */
    public abstract void a(MessageDigest messageDigest);

    @Override
    protected final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return c(new com.bumptech.glide.load.n.a0.e_2(pool), toTransform, outWidth, outHeight);
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        a(messageDigest);
    }
}
