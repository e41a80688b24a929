/*
 * Draws the last day of a multi-day range as a layer drawable with a faint background and a solid
 * foreground in the accent colour, shown when the day view is checked. The selection list comes
 * from SelectionDecorator; the two listener overrides only log before passing on.
 */
package com.belrazo.binder.ui.widget.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

/**
 * Decorates the last day of a selected range.
 */
public class EndDayDecorator extends SelectionDecorator {
    private static final String TAG = "SelectedEndDayDecorator";

    public EndDayDecorator(Context context, List<CalendarDay> dates, int color) {
        super(context, dates, color);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        Log.d(TAG, "onDateSelected(), date: " + (date != null ? date.toString() : "null") +
                ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        Log.d(TAG, "onRangeSelected(), dates size: " + (dates != null ? String.valueOf(dates.size()) : "null"));
        super.onRangeSelected(widget, dates);
    }

    /**
     * Needs two or more days, which only onRangeSelected() can produce, since onDateSelected()
     * leaves at most one; the day must equal the list's last entry. It logs once for every day it
     * is asked about.
     */
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        Log.d(TAG, "shouldDecorate" + (day != null ? day.toString() : "null"));
        int size = selectedDays.size();
        return size > 1 && day.equals(selectedDays.get(size - 1));
    }

    /**
     * mutate() gives this decorator its own copy, so recolouring leaves other users of the
     * resource unchanged. Alpha 26 of 255 makes the background about 10% opaque, while the
     * foreground gets the full colour. decorate() uses the stored state drawable, not the returned
     * layer.
     */
    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_end_day).mutate();
        GradientDrawable d1 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_dateShapeItem);
        d1.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));
        GradientDrawable d2 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.forground_dateShapeItem);
        d2.setColor(color);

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
