/*
 * Handles the date step of choosing a reminder. It writes the picked day into the Calendar it
 * shares with the fragment's picker, then opens a time picker seeded from that Calendar's hour and
 * minute. A day of today forbids times before now, and any other day allows the whole day.
 * RemindTimeListener finishes the sequence through this object's fields.
 */
package com.belrazo.binder.ui.todo.add;

import android.os.Build;
import android.text.format.DateUtils;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.TimeListenerWrapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class RemindDateListener implements DatePickerDialog.OnDateSetListener {

    final AddTodoFragment fragment;
    /**
     * Shared with openRemindDatePicker and later read and updated by RemindTimeListener. It
     * carries either the current time or the existing reminder.
     */
    final Calendar calendar;


    RemindDateListener(AddTodoFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;

    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change here. The hour and minute stay as they were until the time
        // step sets them.
        calendar.set(year, monthOfYear, dayOfMonth);
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                TimeListenerWrapper.wrap(new RemindTimeListener(this)),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDialog.vibrate(false);
        // Uses the library's hour and minute steps: hours in steps of 1, minutes in steps of 5.
        timePickerDialog.setTimeInterval(1, 5);
        Calendar now = Calendar.getInstance();
        // This check runs after the picked day has been written, so it tests the chosen day rather
        // than the moment the dialog opened. Picking today at 09:42 sets the minimum time to 09:42
        // plus the current second.
        if (DateUtils.isToday(calendar.getTimeInMillis())) {
            timePickerDialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        } else {
            timePickerDialog.setMinTime(0, 0, 0);
        }
        timePickerDialog.setAccentColor(ThemeManager.getInstance().getAccentColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            timePickerDialog.setThemeDark(AppUtils.isDarkMode(fragment.getContext()));
        }
        AppUtils.showTimePickerDialog(fragment, timePickerDialog, "REMIND_TIME_PICKER_DLG");
    }
}
