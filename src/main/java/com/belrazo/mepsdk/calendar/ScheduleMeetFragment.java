package com.belrazo.mepsdk.calendar;

import com.belrazo.mepsdk.meetedit.MeetEditFragment;

/**
 * Schedules a new meet (the meet edit screen without a meet); the argument "schedule_time" is the
 * day picked in the calendar.
 */
public class ScheduleMeetFragment extends MeetEditFragment {
    public static final String FRAGMENT_TAG = "ScheduleMeetFragment";
}
