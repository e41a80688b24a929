/*
 * Gives every day in single-selection mode one shared state drawable: an accent circle when
 * checked, press feedback, and transparent otherwise.
 */
package com.belrazo.binder.ui.widget.calendar;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.belrazo.common.framework.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Decorator for the single selection mode, which draws the selection background of every day.
 */
public class SelectedDayDecorator extends BaseDayDecorator {

    private StateListDrawable stateDrawable;

    private int selectedColor;

    /**
     * The first layer is recoloured after mutate(), so the shared resource stays unchanged.
     */
    public SelectedDayDecorator(Context context, int color) {

        selectedColor = color;
        LayerDrawable layer = (LayerDrawable) ContextCompat.getDrawable(context,
                R.drawable.mxdatepicker_selected_day).mutate();
        ((GradientDrawable) layer.getDrawable(0)).setColor(selectedColor);

        Rect bounds = layer.getBounds();

        // A StateListDrawable uses its first matching entry, so checked wins over pressed, and the
        // empty state set, which matches anything, must stay last.
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layer);
        // The ripple helper needs API 21; older versions show a plain accent oval while pressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createRippleDrawable(selectedColor, bounds));
        } else {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(selectedColor));
        }
        stateDrawable.addState(new int[]{}, createOvalDrawable(0));
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(stateDrawable);
    }

    /**
     * True for every day, so every day view gets this drawable.
     */
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return true;
    }
}
