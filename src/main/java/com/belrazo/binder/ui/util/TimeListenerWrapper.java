package com.belrazo.binder.ui.util;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

/**
 * Adapts a plain time callback to the time picker's listener.
 */
public class TimeListenerWrapper {

    public interface TimeSetCallback {
        void onTimeSet(int hourOfDay, int minute, int second);
    }

    public static TimePickerDialog.OnTimeSetListener wrap(final TimeSetCallback callback) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                if (callback != null) {
                    callback.onTimeSet(hourOfDay, minute, second);
                }
            }
        };
    }
}
