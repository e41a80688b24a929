package com.belrazo.binder.ui.vo;

import java.util.Date;
import java.util.List;

/**
 * A meet's repeat rule as the repeat picker edits it: frequency type, interval, the chosen week
 * days, and how it ends (type and date). Parceled by its hand-kept RepeatEntity$$Parcelable, which
 * needs endType, freqType and interval set.
 */
public class RepeatEntity {
    private Integer freqType = 0;
    private Integer interval = 1;
    private List<String> selectDays;
    private Integer endType = 0;
    private Date endDate;

    public Integer getFreqType() {
        return freqType;
    }

    public void setFreqType(Integer freqType) {
        this.freqType = freqType;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public List<String> getSelectDays() {
        return selectDays;
    }

    public void setSelectDays(List<String> selectDays) {
        this.selectDays = selectDays;
    }

    public Integer getEndType() {
        return endType;
    }

    public void setEndType(Integer endType) {
        this.endType = endType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Resets the rule's interval, days and end (4, never); the frequency stays (the repeat picker sets it just before).
     */
    public void clear() {
        interval = 1;
        selectDays = null;
        endType = 4;
        endDate = null;
    }
}
