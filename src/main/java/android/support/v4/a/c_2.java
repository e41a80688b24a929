package android.support.v4.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * The name the code uses for the support library's ContextCompat; each member hands on to the
 * library.
 */
public final class c_2 {
    private c_2() {
    }

    /** getDrawable */
    public static Drawable f(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
