package com.bumptech.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.p.a_2;
import com.bumptech.glide.request.target.Target;

/**
 * The name the code uses for Glide's RequestBuilder; its options are applied when the load
 * starts.
 */
public final class i_2 extends a_2<i_2> {
    private final RequestBuilder<Drawable> builder;

    i_2(RequestBuilder<Drawable> builder) {
        this.builder = builder;
    }

    /** apply(options) */
    public i_2 a(a_2<?> options) {
        this.options.apply(options.options);
        return this;
    }

    /** into(Target) */
    public <Y extends Target<Drawable>> Y J0(Y target) {
        return builder.apply(options).into(target);
    }

    /** into(ImageView) */
    public void M0(ImageView view) {
        builder.apply(options).into(view);
    }
}
