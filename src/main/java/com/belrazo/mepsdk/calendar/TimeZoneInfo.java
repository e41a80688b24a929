package com.belrazo.mepsdk.calendar;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * A time zone the meet scheduler offers: its id (as listed in time_zone_data.json), and, filled
 * by TimeZoneUtil.fillTimeZoneInfo, the zone, its English display name and its "GMT+hh:mm" offset.
 */
public class TimeZoneInfo implements Serializable {
    private String zoneId;
    private transient TimeZone timeZone;
    private String displayName;
    private String offsetString;

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public void setOffsetString(String offsetString) {
        this.offsetString = offsetString;
    }
}
