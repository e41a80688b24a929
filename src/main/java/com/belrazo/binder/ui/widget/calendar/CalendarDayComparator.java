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
        // 0 is returned for equal days; otherwise -1 or 1, depending on lhs.isBefore(rhs).
        if (lhs.equals(rhs)) {
            return 0;
        }
        if (lhs.isBefore(rhs)) {
            return -1;
        }

        return 1;
    }
}
