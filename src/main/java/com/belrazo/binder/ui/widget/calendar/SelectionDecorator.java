/*
 * Common base for the range decorators: it keeps a list of selected days in step with the
 * calendar's selection callbacks. Each subclass builds its drawables in createDrawable() and
 * decides per day in shouldDecorate(), and decorate() applies whatever getStateDrawable() returns.
 */
package com.belrazo.binder.ui.widget.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base decorator that keeps track of the selected days and draws them with a state drawable.
 */
public abstract class SelectionDecorator implements DayViewDecorator, OnDateSelectedListener, OnRangeSelectedListener {

    protected int color = 0;
    /**
     * Holds at most one day after onDateSelected() and the whole range after onRangeSelected();
     * subclasses read it in shouldDecorate().
     */
    protected List<CalendarDay> selectedDays;
    protected LayerDrawable layerDrawable;
    protected StateListDrawable stateDrawable;
    protected boolean rangeSelected = false;

    /**
     * A non-empty list is kept as given, not copied, so later clear() calls change the caller's
     * list. color is assigned before createDrawable() because the subclass implementations read
     * it.
     */
    public SelectionDecorator(Context context, List<CalendarDay> dates, int color) {
        if (dates != null && dates.size() > 0) {
            selectedDays = dates;
        } else {
            selectedDays = new ArrayList<>(0);
        }
        this.color = color;
        createDrawable(context);
    }

    public SelectionDecorator(Context context, List<CalendarDay> dates) {
        this(context, dates, 0);
    }

    /**
     * A tap replaces the selection: the list is cleared, then the day is added only if it was
     * selected, so a deselection leaves it empty.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        selectedDays.clear();
        rangeSelected = false;
        if (selected) {
            selectedDays.add(date);
            if (selectedDays.size() > 1) {
                Collections.sort(selectedDays, new CalendarDayComparator());
            }
        }
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(getStateDrawable());
    }

    /**
     * A null range leaves the selection empty.
     */
    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        selectedDays.clear();
        rangeSelected = true;
        if (dates != null) {
            selectedDays.addAll(dates);
        }
    }

    protected Drawable createOvalDrawable(int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }

    abstract Drawable createDrawable(Context context);

    abstract Drawable getStateDrawable();
}
