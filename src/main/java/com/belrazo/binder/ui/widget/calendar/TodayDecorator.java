/*
 * Outlines today's date with its own drawable when today is not in the selection. On Android 10
 * and later in dark mode, it uses a dark variant. It sets the background directly, and its two
 * drawable methods from the parent return null.
 */
package com.belrazo.binder.ui.widget.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.common.framework.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

public class TodayDecorator extends SelectionDecorator {

    private LayerDrawable todayDrawable;

    public TodayDecorator(Context contenxt, List<CalendarDay> selectedDays) {
        super(contenxt, selectedDays);
        // isDarkMode is checked only on API level Q or higher, so older devices always get the
        // light drawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                AppUtils.isDarkMode(contenxt)) {
            todayDrawable = (LayerDrawable) ContextCompat.getDrawable(contenxt, R.drawable.mxdatepicker_today_dark);
        } else {
            todayDrawable = (LayerDrawable) ContextCompat.getDrawable(contenxt, R.drawable.mxdatepicker_today);
        }
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(todayDrawable);
    }

    /**
     * This is read once when the decorator is built, so comparisons keep that date for the
     * decorator's whole life.
     */
    private CalendarDay today = CalendarDay.today();

    // Marks today only when it is not part of the selection.
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return today != null && today.equals(day) && !selectedDays.contains(today);
    }

    @Override
    Drawable createDrawable(Context context) {
        return null;
    }

    @Override
    Drawable getStateDrawable() {
        return null;
    }
}
