/*
 * Shared drawable helpers for calendar day decorators: a solid oval in a given colour, and, from
 * API 21, a ripple masked to an oval for press feedback.
 */
package com.belrazo.binder.ui.widget.calendar;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;

import com.prolificinteractive.materialcalendarview.DayViewDecorator;

public abstract class BaseDayDecorator implements DayViewDecorator {

    protected static Drawable createOvalDrawable(int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }

    /**
     * The ripple has no content layer, and the white oval mask only limits the ripple to a circle.
     * On API 21 exactly it gets the given bounds. On API 22 its hotspot shrinks to a vertical line
     * at the horizontal centre: left 0 and right 100 give hc 50.
     */
    @TargetApi(21)
    protected static Drawable createRippleDrawable(int color, Rect bounds) {
        ColorStateList rippleColor = ColorStateList.valueOf(color);

        Drawable mask = createOvalDrawable(Color.WHITE);

        RippleDrawable rippleDrawableCompat = new RippleDrawable(rippleColor, null, mask);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            rippleDrawableCompat.setBounds(bounds);
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            int hc = (bounds.right + bounds.left) / 2;
            rippleDrawableCompat.setHotspotBounds(hc, bounds.top, hc, bounds.bottom);
        }

        return rippleDrawableCompat;
    }
}
