/*
 * Completes the reminder choice by writing the picked hour and minute into the shared Calendar,
 * storing the result as the fragment's remindTime and redrawing the reminder row.
 */
package com.belrazo.binder.ui.todo.add;

import com.belrazo.binder.ui.util.TimeListenerWrapper;

import java.util.Calendar;

class RemindTimeListener implements TimeListenerWrapper.TimeSetCallback {

    final RemindDateListener dateListener;

    RemindTimeListener(RemindDateListener listener) {
        this.dateListener = listener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        // The picked second is ignored, so seconds and milliseconds stay as the Calendar held
        // them.
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);
        // Writes the package-private field directly, so this class must stay in the fragment's
        // package.
        dateListener.fragment.remindTime = dateListener.calendar.getTimeInMillis();
        dateListener.fragment.updateRemindView();
    }

}
