package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The name the code uses for Glide's entry point and the RequestManager it returns; each member
 * hands on to the library.
 */
public final class c_2 {
    private final RequestManager manager;

    private c_2(RequestManager manager) {
        this.manager = manager;
    }

    /** Glide.with(Context) */
    public static c_2 u(Context context) {
        return new c_2(Glide.with(context));
    }

    /** Glide.with(Activity) */
    public static c_2 w(Activity activity) {
        return new c_2(Glide.with(activity));
    }

    /** load(Drawable) */
    public i_2 s(Drawable drawable) {
        return new i_2(manager.load(drawable));
    }

    /** load(Object) */
    public i_2 w(Object model) {
        return new i_2(manager.load(model));
    }

    /** load(String) */
    public i_2 x(String string) {
        return new i_2(manager.load(string));
    }
}
