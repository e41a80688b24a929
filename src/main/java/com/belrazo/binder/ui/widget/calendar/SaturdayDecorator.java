/*
 * Paints Saturdays inside a selection of three or more days with a right-edge middle-day shape and
 * black day text. The shape is tinted from the selection color. shouldDecorate picks the days,
 * createDrawable builds the tinted layer and a checked-state wrapper, and getStateDrawable returns
 * that wrapper. The selection list and color come from SelectionDecorator.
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

public class SaturdayDecorator extends SelectionDecorator {

    public SaturdayDecorator(Context contenxt, List<CalendarDay> selectedDays, int color) {
        super(contenxt, selectedDays, color);
    }

    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    // Days inside the selected range (neither first nor last) that fall on a Saturday.
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int size = selectedDays.size();
        // The day must be in a selection of at least three days, since with two or fewer every day
        // is first or last. For example, in Fri, Sat, Sun the Saturday is neither end, so it is
        // decorated.
        return size > 2 && !day.equals(selectedDays.get(0)) && !day.equals(selectedDays.get(size - 1)) &&
                selectedDays.contains(day) && day.getCalendar().get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY;
    }

    @Override
    Drawable createDrawable(Context context) {
        // mutate() gives this drawable its own state, so recoloring it does not change other uses
        // of the same resource.
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_middle_day_right_edge).mutate();
        GradientDrawable background = (GradientDrawable) layerDrawable
                .findDrawableByLayerId(R.id.background_dateShapeItem);
        background.setColor(Color.argb(26, Color.red(color), Color.green(color), Color.blue(color)));

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_checked}, layerDrawable);
        // An empty state set matches any state, so it must stay after the checked entry, and
        // unchecked days get a transparent oval.
        stateDrawable.addState(new int[0], createOvalDrawable(Color.TRANSPARENT));

        return layerDrawable;
    }

    @Override
    Drawable getStateDrawable() {
        return stateDrawable;
    }
}
