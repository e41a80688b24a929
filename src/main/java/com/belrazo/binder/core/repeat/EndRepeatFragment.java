/*
 * Lets the user choose when a repeating meet stops. A radio pair picks never or a date, and the
 * date picker is enabled only for the date. onCreate reads the incoming rule, the start time and
 * the time zone from the arguments. onCreateView builds the views in code from them. done, run by
 * the Done button, writes the choice back into the same rule and finishes the activity with it as
 * the result.
 */
package com.belrazo.binder.core.repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * When a repeating meet stops repeating: never, or on a day after its start (in the meet's time
 * zone). The repeat rule comes in and goes back as "RepeatEntity" (end type 4 never, 5 until).
 */
public class EndRepeatFragment extends BaseFragment {
    /**
     * Any other end type that comes in, or none, is shown as never.
     */
    static final int END_NEVER = 4;
    static final int END_UNTIL = 5;

    /**
     * Edited in place by done and returned as the result; a fresh rule is used when none came in.
     */
    private RepeatEntity repeatEntity;
    /**
     * Defaults to now; its day is the earliest the picker allows, and the day shown when the rule
     * has no end date.
     */
    private long startTime;
    private TimeZone timeZone;
    /**
     * Both are set in onCreateView and read by done, so done works only once the view exists.
     */
    private RadioButton neverButton;
    private DatePicker datePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        repeatEntity = Parcels.unwrap(args.getParcelable("RepeatEntity"));
        if (repeatEntity == null) {
            repeatEntity = new RepeatEntity();
        }
        startTime = args.getLong("extra_schedule_meet_start_time", System.currentTimeMillis());
        timeZone = (TimeZone) args.getSerializable("extra_timezone");
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        RadioGroup group = new RadioGroup(inflater.getContext());
        neverButton = new RadioButton(inflater.getContext());
        neverButton.setId(View.generateViewId());
        neverButton.setText(R.string.Never);
        RadioButton untilButton = new RadioButton(inflater.getContext());
        untilButton.setId(View.generateViewId());
        untilButton.setText(R.string.Date);
        group.addView(neverButton);
        group.addView(untilButton);
        layout.addView(group);
        datePicker = new DatePicker(inflater.getContext());
        Calendar start = new GregorianCalendar(timeZone);
        start.setTimeInMillis(startTime);
        // The start's day, taken in the meet's zone, becomes midnight of that day in the device's
        // default zone, the zone the picker reads its minimum in.
        Calendar min = Calendar.getInstance();
        min.clear();
        min.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        datePicker.setMinDate(min.getTimeInMillis());
        Calendar end = new GregorianCalendar(timeZone);
        // An existing end date is shown as its day in the meet's zone; with none, the start day is
        // shown.
        end.setTimeInMillis(repeatEntity.getEndDate() != null ? repeatEntity.getEndDate().getTime() : startTime);
        datePicker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        // the picker takes the room left, so that Done below it stays on the screen
        layout.addView(datePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        boolean never = repeatEntity.getEndType() == null || repeatEntity.getEndType() != END_UNTIL;
        group.check(never ? neverButton.getId() : untilButton.getId());
        datePicker.setEnabled(!never);
        // Checking until enables the picker and checking never disables it; the picker keeps its
        // date either way.
        group.setOnCheckedChangeListener((g, id) -> datePicker.setEnabled(id != neverButton.getId()));
        Button done = new Button(inflater.getContext());
        done.setText(R.string.Done);
        done.setOnClickListener(v -> done());
        layout.addView(done);
        mRootView = layout;
        return layout;
    }

    /**
     * The end date is the last moment of the picked day in the meet's time zone.
     */
    void done() {
        // Never also drops any end date, so no old date goes back with type 4.
        if (neverButton.isChecked()) {
            repeatEntity.setEndType(END_NEVER);
            repeatEntity.setEndDate(null);
        } else {
            Calendar end = new GregorianCalendar(timeZone);
            // clear first drops the current time, milliseconds included, so only the picked day
            // and 23:59:59 remain.
            end.clear();
            end.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 23, 59, 59);
            repeatEntity.setEndType(END_UNTIL);
            repeatEntity.setEndDate(end.getTime());
        }
        Intent data = new Intent();
        data.putExtra("RepeatEntity", Parcels.wrap(repeatEntity));
        UiUtils.setResultAndFinish(getActivity(), Activity.RESULT_OK, data);
    }
}
