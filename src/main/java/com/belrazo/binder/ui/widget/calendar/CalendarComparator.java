/*
 * Orders Calendar values by time, for sorting.
 */
package com.belrazo.binder.ui.widget.calendar;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Date comparator used to sort dates
 */
public class CalendarComparator implements Comparator<Calendar>, Serializable {
    /**
     * A null on either side counts as equal to anything; otherwise Calendar.compareTo orders by
     * milliseconds.
     */
    @Override
    public int compare(Calendar lhs, Calendar rhs) {
        if (lhs == null || rhs == null) {
            return 0;
        }
        return (lhs.compareTo(rhs));
    }
}
