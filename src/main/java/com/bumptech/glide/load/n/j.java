package com.bumptech.glide.load.n;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The name the code uses for Glide's DiskCacheStrategy: the constants it reads.
 */
public final class j {
    /** ALL */
    public static final DiskCacheStrategy a = DiskCacheStrategy.ALL;
    /** NONE */
    public static final DiskCacheStrategy b = DiskCacheStrategy.NONE;
    /** RESOURCE */
    public static final DiskCacheStrategy d = DiskCacheStrategy.RESOURCE;

    private j() {
    }
}
