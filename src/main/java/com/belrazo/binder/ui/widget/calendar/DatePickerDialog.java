/*
 * Builds and runs a date-picker dialog around a MaterialCalendarView, for either one day or a
 * range of days. The builder collects title, button texts, listeners, colour and preset dates;
 * create() inflates the layout and installs decorators, calendar listeners and button handlers.
 * Button styling and preset dates are applied only when the dialog is opened through the builder's
 * show(), which runs initDialog() after the dialog is shown. Taps in the calendar reach
 * dayListener or rangeListener, which pass the selection to the decorators, redraw them and
 * refresh the header labels. The dialog buttons then report the result through OnDateSetListener
 * and OnDatesSelectedListener.
 */
package com.belrazo.binder.ui.widget.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Thin AlertDialog subclass; the picker's behaviour lives in the nested builder, and create()
 * makes one through the protected constructor, which passes theme id 0.
 */
public class DatePickerDialog extends AlertDialog {

    /**
     * Holds both the settings made before create() and the views, decorators and buttons created
     * later. A second create() replaces the view and decorator fields that the listeners read.
     */
    public static class DatePickerBuilder extends AlertDialog.Builder {
        private static final String TAG = "MXDatePickerDialog";

        // SELECTION_MODE_SINGLE is the default value.
        private int selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;

        /**
         * Header views found by create() in the inflated layout; updateLabels() switches between
         * the title and the start/end date labels.
         */
        private View headerView;
        private TextView titleView;
        private TextView startYearView;
        private TextView startDateView;
        private TextView endYearView;
        private TextView endDateView;

        /**
         * Calendar widget whose selection the listeners, button handlers and initDialog() all read
         * or change.
         */
        private MaterialCalendarView calendarView;

        private CharSequence title;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;

        private View.OnClickListener neutralListener;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private OnDateSetListener dateSetListener;
        private OnDatesSelectedListener datesListener;

        /**
         * Colour for header, buttons, selection and decorators. The constructor takes it from the
         * theme, and setAccentColor() can replace it.
         */
        private int accentColor = 0;
        /**
         * True only when withNeutralButton() got non-null text; it decides both whether create()
         * adds the neutral button and whether updateLabels() shows it.
         */
        private boolean hasNeutralButton = false;

        /**
         * Set by initDialog() only after the dialog is shown, so updateLabels() checks
         * neutralButton for null.
         */
        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;

        /**
         * Preset dates applied by initDialog(); a time of 0 milliseconds counts as not set.
         */
        private Calendar selectedDate;
        private List<Calendar> selectedDates;
        /**
         * Earliest selectable day; it also filters the preset single date in initDialog().
         */
        private Calendar minDate;

        /**
         * Created by create() only in SELECTION_MODE_SINGLE.
         */
        private DayViewDecorator dayDecorator;
        /**
         * Created in every mode, and both listeners always call it.
         */
        private TodayDecorator baseDecorator;
        /**
         * Created only in SELECTION_MODE_RANGE and null otherwise, which is why dayListener calls
         * them only in that mode.
         */
        private StartDayDecorator startDecorator;
        private EndDayDecorator endDecorator;
        private MiddleDayDecorator middleDecorator;
        private SundayDecorator rangeDecorator;
        private SaturdayDecorator highlightDecorator;

        /**
         * Registered in every mode; it keeps the decorators' selection in step with a tapped day
         * and refreshes the header.
         */
        private OnDateSelectedListener dayListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                Log.d(TAG, "onDateSelected(), date: " + (date != null ? date.toString() : "null") +
                        ", selected: " + selected);
                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    startDecorator.onDateSelected(widget, date, selected);
                    endDecorator.onDateSelected(widget, date, selected);
                    middleDecorator.onDateSelected(widget, date, selected);
                    rangeDecorator.onDateSelected(widget, date, selected);
                    highlightDecorator.onDateSelected(widget, date, selected);
                }
                baseDecorator.onDateSelected(widget, date, selected);
                // Decorators are asked again per day only after invalidateDecorators(), so this
                // comes after every decorator has its new selection.
                calendarView.invalidateDecorators();

                // A deselected day leaves calendar null, so updateLabels() brings the title back;
                // the end label is always cleared here.
                Calendar calendar = null;
                if (selected) {
                    calendar = toCalendar(date);
                }
                updateLabels(calendar, null);
            }
        };

        /**
         * Registered only in range mode, when the calendar reports a completed range.
         */
        private OnRangeSelectedListener rangeListener = new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
                Log.d(TAG, "onRangeSelected(), dates size: " + (dates != null ?
                        String.valueOf(dates.size()) : "null"));
                // The decorators receive a copy, not the calendar's own list.
                List<CalendarDay> range = null;
                if (dates != null) {
                    range = new ArrayList<>();
                    range.addAll(dates);
                }

                baseDecorator.onRangeSelected(widget, range);
                startDecorator.onRangeSelected(widget, range);
                endDecorator.onRangeSelected(widget, range);
                middleDecorator.onRangeSelected(widget, range);
                rangeDecorator.onRangeSelected(widget, range);
                highlightDecorator.onRangeSelected(widget, range);
                calendarView.invalidateDecorators();

                // Example: a five-day range sets start from index 0 and end from index 4; a
                // one-day range sets only the start label.
                Calendar startCalendar = null;
                Calendar endCalendar = null;
                if (range != null) {
                    if (range.size() > 0) {
                        startCalendar = toCalendar(range.get(0));
                    }
                    if (range.size() > 1) {
                        endCalendar = toCalendar(range.get(dates.size() - 1));
                    }
                }
                updateLabels(startCalendar, endCalendar);
            }
        };

        /**
         * Used by create() to inflate the layout and to build the decorators.
         */
        private Context context;

        public DatePickerBuilder(Context context) {
            this(context, 0);
        }

        /**
         * The accent colour comes from the theme first, so a later setAccentColor() call wins.
         */
        public DatePickerBuilder(Context context, int themeResId) {
            super(context, themeResId);
            accentColor = DatePickerDialog.getAccentColor(context);
            this.context = context;
        }

        /**
         * Calendar.MONTH and CalendarDay months are both zero-based, so MONTH 0 (January) stays
         * month 0. A null calendar gives null.
         */
        private CalendarDay toCalendarDay(Calendar calendar) {
            if (calendar != null) {
                return CalendarDay.from(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
            }
            return null;
        }

        /**
         * Undoes toCalendarDay. Only the date is set, so the result
         * keeps the current time of day.
         */
        private Calendar toCalendar(CalendarDay day) {
            if (day != null) {
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(day.getYear(), day.getMonth(), day.getDay());
                return calendar;
            }
            return null;
        }

        /**
         * Null stays null; otherwise each day is converted in order into a new mutable list.
         */
        private List<Calendar> toCalendars(List<CalendarDay> list) {
            List<Calendar> calendars = null;
            if (list != null) {
                calendars = new ArrayList<>();
                for (CalendarDay day : list) {
                    calendars.add(toCalendar(day));
                }
            }
            return calendars;
        }

        /**
         * A non-null start hides the title and shows the start year plus a month-and-day text. A
         * null start brings the title back and hides the start labels with INVISIBLE, so their
         * space is kept, while missing end labels use GONE. The end block runs second, so a
         * non-null end always hides the title.
         */
        private void updateLabels(Calendar startCalendar, Calendar endCalendar) {
            if (startCalendar != null) {
                titleView.setVisibility(View.GONE);
                startYearView.setVisibility(View.VISIBLE);
                startDateView.setVisibility(View.VISIBLE);
                startYearView.setText(String.valueOf(startCalendar.get(Calendar.YEAR)));
                startDateView.setText(DateUtils.formatDateTime(getContext(),
                        startCalendar.getTimeInMillis(),
                        DateUtils.FORMAT_NO_YEAR |
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_MONTH));
            } else {
                titleView.setVisibility(View.VISIBLE);
                startYearView.setVisibility(View.INVISIBLE);
                startDateView.setVisibility(View.INVISIBLE);
            }

            if (endCalendar != null) {
                titleView.setVisibility(View.GONE);
                endYearView.setVisibility(View.VISIBLE);
                endDateView.setVisibility(View.VISIBLE);
                endYearView.setText(String.valueOf(endCalendar.get(Calendar.YEAR)));
                endDateView.setText(DateUtils.formatDateTime(getContext(),
                        endCalendar.getTimeInMillis(),
                        DateUtils.FORMAT_NO_YEAR |
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_MONTH));
            } else {
                endYearView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
            }

            // The neutral button shows only while a start date is shown, and only if it was
            // configured.
            if (neutralButton != null && hasNeutralButton) {
                neutralButton.setVisibility(startCalendar != null ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Must run after the dialog is shown, because AlertDialog creates its buttons then and
         * getButton() returns null before that.
         */
        private void initDialog(AlertDialog dialog) {
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (positiveButton != null) {
                positiveButton.setTextColor(accentColor);
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(accentColor);
            }
            if (neutralButton != null) {
                neutralButton.setTextColor(accentColor);
            }

            // A View listener set on the button takes the place of the dialog's own click handling
            // for it, so the neutral DialogInterface listener from create() is not reached through
            // this button.
            if (neutralButton != null && neutralListener != null) {
                neutralButton.setOnClickListener(neutralListener);
            }
            // Hidden until a day is selected; the preset selection below goes through dayListener,
            // which can show it again.
            if (neutralButton != null) {
                neutralButton.setVisibility(View.INVISIBLE);
            }

            // The preset single date is applied only when it is set, not 0 ms, and not before
            // minDate by day. Example: minDate at 14:00 and selectedDate at 09:00 on the same day
            // fail after() but pass the day comparison, so the date is still selected.
            if (selectedDate != null && selectedDate.getTimeInMillis() != 0 &&
                    (minDate == null || selectedDate.after(minDate) ||
                            toCalendarDay(selectedDate).equals(toCalendarDay(minDate)))) {
                CalendarDay d = toCalendarDay(selectedDate);
                calendarView.setDateSelected(d, true);
                calendarView.setSelectedDate(d);
                // Called directly so that decorators and labels pick up the preset day.
                dayListener.onDateSelected(calendarView, d, true);
            }
            // setSelectedRange() stores either two dates or none, so this branch sees exactly two.
            if (selectedDates != null && selectedDates.size() > 1) {
                // Sorting puts the earlier date first, whatever order they were given in.
                Collections.sort(selectedDates, new CalendarComparator());
                CalendarDay startDay = toCalendarDay(selectedDates.get(0));
                CalendarDay endDay = toCalendarDay(selectedDates.get(selectedDates.size() - 1));
                calendarView.setDateSelected(startDay, true);
                // Two dates on the same day become a single selection instead of a range.
                if (startDay.equals(endDay)) {
                    calendarView.setSelectedDate(startDay);
                    dayListener.onDateSelected(calendarView, startDay, true);
                } else {
                    calendarView.selectRange(startDay, endDay);
                }
            }
        }

        public DatePickerBuilder setDialogTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Forces full opacity: 0x80FF0000 becomes 0xFFFF0000.
         */
        public DatePickerBuilder setAccentColor(int color) {
            this.accentColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
            return this;
        }

        public DatePickerBuilder withNegativeButton(CharSequence text, View.OnClickListener listener) {
            this.negativeListener = listener;
            this.negativeText = text;
            return this;
        }

        /**
         * A null text turns the neutral button off even when a listener is given.
         */
        public DatePickerBuilder withNeutralButton(String text, View.OnClickListener listener) {
            this.neutralListener = listener;
            this.neutralText = text;
            hasNeutralButton = (text != null);
            return this;
        }

        public DatePickerBuilder withPositiveButton(CharSequence text, View.OnClickListener listener) {
            this.positiveListener = listener;
            this.positiveText = text;
            return this;
        }

        public DatePickerBuilder setOnDateSetListener(OnDateSetListener listener) {
            dateSetListener = listener;
            return this;
        }

        public DatePickerBuilder setOnDatesSelectedListener(OnDatesSelectedListener listener) {
            datesListener = listener;
            return this;
        }

        public DatePickerBuilder setSelectedDate(Calendar date) {
            selectedDate = date;
            return this;
        }

        /**
         * Replaces any earlier range; both dates must be non-null and not 0 ms, or the range stays
         * empty.
         */
        public DatePickerBuilder setSelectedRange(Calendar firstDate, Calendar secondDate) {
            if (selectedDates == null) {
                selectedDates = new ArrayList<>();
            }
            selectedDates.clear();
            if (firstDate != null && secondDate != null &&
                    firstDate.getTimeInMillis() != 0 && secondDate.getTimeInMillis() != 0) {
                selectedDates.add(firstDate);
                selectedDates.add(secondDate);
            }
            return this;
        }

        /**
         * Must be set before create(), which reads the mode to pick decorators and listeners.
         */
        public DatePickerBuilder setSelectionMode(int mode) {
            selectionMode = mode;
            return this;
        }

        /**
         * Used by create() as the calendar's minimum day and by initDialog() to filter the preset
         * date.
         */
        public DatePickerBuilder setMinDate(Calendar date) {
            minDate = date;
            return this;
        }

        @Override
        public AlertDialog create() {
            final AlertDialog dialog = new DatePickerDialog(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent; the dialog hosts it through setView().
            final View view = inflater.inflate(R.layout.mx_date_picker_dialog_layout, null);
            dialog.setView(view);
            titleView = view.findViewById(R.id.tv_title);
            startYearView = view.findViewById(R.id.tv_start_year);
            startDateView = view.findViewById(R.id.tv_start_date);
            endYearView = view.findViewById(R.id.tv_end_year);
            endDateView = view.findViewById(R.id.tv_end_date);
            calendarView = view.findViewById(R.id.calendar_view);
            headerView = view.findViewById(R.id.header_mx_date_picker);

            // The view fields are all assigned above because the listeners and updateLabels() read
            // them.
            titleView.setText(title);
            headerView.setBackgroundColor(accentColor);
            // The today decorator is added first in every mode, before any selection decorator.
            baseDecorator = new TodayDecorator(context, null);
            calendarView.addDecorator(baseDecorator);
            calendarView.setSelectionMode(selectionMode);
            calendarView.setSelectionColor(accentColor);
            calendarView.setOnDateChangedListener(dayListener);
            // Only these two modes are handled; any other mode gets neither selection decorators
            // nor a range listener.
            if (selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE) {
                dayDecorator = new SelectedDayDecorator(context, accentColor);
                calendarView.addDecorator((SelectedDayDecorator) dayDecorator);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            } else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                startDecorator = new StartDayDecorator(context, null, accentColor);
                endDecorator = new EndDayDecorator(context, null, accentColor);
                middleDecorator = new MiddleDayDecorator(context, null, accentColor);
                rangeDecorator = new SundayDecorator(context, null, accentColor);
                highlightDecorator = new SaturdayDecorator(context, null, accentColor);
                calendarView.addDecorators(startDecorator,
                        endDecorator,
                        middleDecorator,
                        rangeDecorator,
                        highlightDecorator);
                calendarView.setOnRangeSelectedListener(rangeListener);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            }

            // Converted to a day, so the time of day in minDate has no effect on the calendar's
            // limit.
            if (minDate != null) {
                CalendarDay min = toCalendarDay(minDate);
                MaterialCalendarView.StateBuilder builder = calendarView.state().edit();
                builder.setMinimumDate(min);
                builder.commit();
            }

            // Reports the single selected day, or 0, 0, 0, false when none, then in range mode the
            // list of selected days, then calls the caller's View listener.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CalendarDay selectedDate = calendarView.getSelectedDate();
                    if (dateSetListener != null) {
                        if (selectedDate != null) {
                            dateSetListener.onDateSet(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), true);
                        } else {
                            dateSetListener.onDateSet(0, 0, 0, false);
                        }
                    }
                    if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                        List<Calendar> dates = toCalendars(calendarView.getSelectedDates());
                        // a single chosen date is added twice to form a range
                        if (dates != null && dates.size() == 1) {
                            // A new Calendar with the same time, so the two list entries do not
                            // share one instance.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(dates.get(0).getTime());
                            dates.add(calendar);
                        }
                        if (datesListener != null)
                            datesListener.onDatesSelected(dates, true);
                    }
                    // The clicked Button is fetched by index i so the View listener receives the
                    // real button.
                    if (positiveListener != null) {
                        positiveListener.onClick(((AlertDialog) dialogInterface).getButton(i));
                    }
                }
            });
            // Calls the caller's listener first, then cancel() on the dialog.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeListener != null) {
                        negativeListener.onClick(((AlertDialog) dialog).getButton(which));
                    }
                    dialog.cancel();
                }
            });
            // Added only when text was given; clicking it clears the calendar and reports an empty
            // selection to both listeners.
            if (hasNeutralButton) {
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        calendarView.clearSelection();
                        if (dateSetListener != null) {
                            dateSetListener.onDateSet(0, 0, 0, false);
                        }
                        if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                            if (datesListener != null)
                                datesListener.onDatesSelected(null, false);
                        }
                    }
                });
            }
            return dialog;
        }

        /**
         * Order matters: create() builds the dialog, show() makes its buttons exist, and
         * initDialog() then styles them and applies presets.
         */
        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            initDialog(dialog);
            return dialog;
        }
    }

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    public interface OnDateSetListener {

        /**
         * @param dayOfMonth The day of the month that was set.
         */
        void onDateSet(int year, int month, int dayOfMonth, boolean selected);
    }

    /**
     * The callback used to indicate the user is done selecting dates.
     */
    public interface OnDatesSelectedListener {

        /**
         * @param dates dates selected by the user.
         */
        void onDatesSelected(List<Calendar> dates, boolean selected);
    }

    protected DatePickerDialog(Context context) {
        this(context, 0, null);
    }

    private DatePickerDialog(Context context, int themeId, OnDateSetListener listener) {
        super(context, themeId);
    }

    /**
     * From API 21 it returns the data of the theme's platform colorAccent attribute. Below that,
     * it looks up an app attribute named mxColorAccent and returns its theme value when it
     * resolves, and falls back to Color.RED otherwise.
     */
    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
            return typedValue.data;
        }
        // getIdentifier() returns 0 when the app's package defines no such attribute.
        int accent_id = context.getResources().getIdentifier("mxColorAccent", "attr", context.getPackageName());
        if (accent_id != 0) {
            if (context.getTheme().resolveAttribute(accent_id, typedValue, true)) {
                return typedValue.data;
            }
        }
        return Color.RED;
    }

    @Override
    public void show() {
        super.show();
    }
}
