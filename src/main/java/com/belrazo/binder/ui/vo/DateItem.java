package com.belrazo.binder.ui.vo;

import java.util.Date;

/**
 * A day in the calendar's date strip, with a dot when the day has meets.
 */
public class DateItem {
    private final Date date;
    private final boolean indicator;
    private boolean hidden;

    public DateItem(Date date, boolean indicator) {
        this.date = date;
        this.indicator = indicator;
    }

    public Date getDate() {
        return date;
    }

    public boolean hasIndicator() {
        return indicator;
    }

    public boolean isHidden() {
        return hidden;
    }
}
