package com.bumptech.glide.p;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * The name the code uses for Glide's request options base; each member sets the library's
 * RequestOptions that it holds.
 */
public abstract class a_2<T extends a_2<T>> {
    public final RequestOptions options = new RequestOptions();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** placeholder(int) */
    public T i0(int resourceId) {
        options.placeholder(resourceId);
        return self();
    }

    /** placeholder(Drawable) */
    public T j0(Drawable drawable) {
        options.placeholder(drawable);
        return self();
    }

    /** diskCacheStrategy */
    public T l(DiskCacheStrategy strategy) {
        options.diskCacheStrategy(strategy);
        return self();
    }

    /** error(int) */
    public T o(int resourceId) {
        options.error(resourceId);
        return self();
    }

    /** error(Drawable) */
    public T p(Drawable drawable) {
        options.error(drawable);
        return self();
    }

    /** skipMemoryCache */
    public T t0(boolean skip) {
        options.skipMemoryCache(skip);
        return self();
    }

    /** transform */
    public T u0(Transformation<Bitmap> transformation) {
        options.transform(transformation);
        return self();
    }
}
