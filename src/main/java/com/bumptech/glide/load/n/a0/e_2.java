package com.bumptech.glide.load.n.a0;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * The name the code uses for Glide's BitmapPool: the pool the library passes in, handed on.
 */
public final class e_2 implements BitmapPool {
    private final BitmapPool pool;

    public e_2(BitmapPool pool) {
        this.pool = pool;
    }

    @Override
    public long getMaxSize() {
        return pool.getMaxSize();
    }

    @Override
    public void setSizeMultiplier(float sizeMultiplier) {
        pool.setSizeMultiplier(sizeMultiplier);
    }

    @Override
    public void put(Bitmap bitmap) {
        pool.put(bitmap);
    }

    @Override
    public Bitmap get(int width, int height, Bitmap.Config config) {
        return pool.get(width, height, config);
    }

    @Override
    public Bitmap getDirty(int width, int height, Bitmap.Config config) {
        return pool.getDirty(width, height, config);
    }

    @Override
    public void clearMemory() {
        pool.clearMemory();
    }

    @Override
    public void trimMemory(int level) {
        pool.trimMemory(level);
    }
}
