package com.belrazo.binder.ui.widget.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.Serializable;
import java.util.Comparator;

/**
 * CalendarDate comparator used to sort dates
 */
public class CalendarDayComparator implements Comparator<CalendarDay>, Serializable {
    @Override
    public int compare(CalendarDay lhs, CalendarDay rhs) {
        // Only -1 or 1 is returned, depending on lhs.isBefore(rhs). 0 is never returned, even for equal
        // days.
        if (lhs.isBefore(rhs)) {
            return -1;
        }

        return 1;
    }
}
