/*
 * Marks the inner weekdays of a range with a faint accent background and black text, using
 * SelectionDecorator's selection list and state drawable.
 */
package com.belrazo.binder.ui.widget.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;

import com.belrazo.common.framework.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

/**
 * Decorates the weekdays inside a selected range, except its first and last day.
 */
public class MiddleDayDecorator extends SelectionDecorator {

    public MiddleDayDecorator(Context context, List<CalendarDay> dates, int color) {
        super(context, dates, color);
    }

    /**
     * Black text is set on every decorated day, in addition to the selection drawable.
     */
    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    /**
     * Needs at least three days, so only a range from onRangeSelected() applies. Example: a
     * Monday-to-Friday range decorates Tuesday, Wednesday and Thursday; a Friday-to-Tuesday range
     * decorates only Monday, because Saturday and Sunday are skipped.
     */
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int size = selectedDays.size();
        if ((size > 2) && (!day.equals(selectedDays.get(0))) && (!day.equals(selectedDays.get(size - 1))) && selectedDays.contains(day)) {
            int day_week = day.getCalendar().get(java.util.Calendar.DAY_OF_WEEK);
            if ((day_week != java.util.Calendar.SATURDAY) && (day_week != java.util.Calendar.SUNDAY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the background layer is tinted, at alpha 26 of 255; unchecked days get an oval in
     * colour 0, which is transparent.
     */
    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_middle_day).mutate();
        GradientDrawable drawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_dateShapeItem);
        drawable.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        stateDrawable.addState(new int[]{}, createOvalDrawable(0));
        return layerDrawable;
    }

    @Override
    Drawable getStateDrawable() {
        return stateDrawable;
    }
}
