/*
 * Lets the user edit a meet's repeat rule (a RepeatEntity) and hands it back to the calling
 * activity. The rule, start time and time zone come from the arguments. After layout,
 * applyFrequencyType shows the controls for the rule's frequency type (0 never, 1 daily, 2 weekly,
 * 3 monthly) and builds either the weekday list or the 31-day grid. Dialogs and list or grid taps
 * write straight into the shared repeatEntity and refresh the summary text. Confirm returns the
 * entity as an Intent extra with RESULT_OK, while Cancel just finishes.
 */
package com.belrazo.binder.repeat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class RepeatFragment extends BaseFragment implements View.OnClickListener, ActionBarProvider {

    private TextView frequencyTv;
    private TextView infoTv;
    private RelativeLayout titleContainer;
    private RelativeLayout dailyContainer;
    private TextView dayTv;
    private ListView weeklyListView;
    private GridView monthlyGridView;

    private RepeatEntity repeatEntity;

    /**
     * Holds only the last option picked in the frequency dialog; the live value is always read
     * back from repeatEntity.
     */
    private int freqType;

    private WeekdayAdapter weeklyAdapter;
    private List<DayItem> weeklyItems;

    private MonthlyAdapter monthlyAdapter;
    private List<DayItem> monthlyItems;
    /**
     * Month grid geometry is 7 columns with 1dp gaps, so 31 days make ceil(31 / 7) = 5 rows.
     */
    private static int columnCount = 7;
    private static int spacing = 1;
    /**
     * Start of the meet in epoch milliseconds; its date seeds the selected day whenever the
     * frequency type changes.
     */
    private long startTime = 0;
    private TimeZone timeZone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding "RepeatEntity" (wrapped with
        // Parceler; none for a meet not yet scheduled, which starts with no rule), "startTime" and
        // "extra_timezone"; without arguments getArguments() is null and this throws.
        this.repeatEntity = (RepeatEntity) org.parceler.Parcels.unwrap(super.getArguments().getParcelable("RepeatEntity"));
        if (repeatEntity == null) {
            repeatEntity = new RepeatEntity();
        }
        startTime = getArguments().getLong("startTime");
        timeZone = (TimeZone) getArguments().getSerializable("extra_timezone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_repeat, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        updateFrequencyLater();
    }

    /**
     * Deferred with post so that the first layout pass has normally run by then: setupMonthlyGrid
     * splits titleContainer's width into columns, and that width reads as 0 before layout.
     */
    private void updateFrequencyLater() {
        monthlyGridView.post(new Runnable() {
            @Override
            public void run() {
                if (repeatEntity != null) {
                    applyFrequencyType(repeatEntity.getFreqType());
                }
            }
        });

    }

    /**
     * Builds one DayItem per day 1 to 31, ticked when the entity's selected days contain that
     * number as a string. It then fixes the grid's height so every row shows without the grid
     * scrolling.
     */
    private void setupMonthlyGrid() {
        if (monthlyItems == null) {
            monthlyItems = new ArrayList<RepeatFragment.DayItem>();
        }
        monthlyItems.clear();
        // Items are added only when the entity has a selected-days list; with a null list the grid
        // gets no items.
        for (int i = 1; i <= 31; i++) {
            if (repeatEntity != null) {
                if (repeatEntity.getSelectDays() != null) {
                    monthlyItems.add(new DayItem(String.valueOf(i), repeatEntity.getSelectDays().contains(String.valueOf(i))));
                }
            }
        }

        double rows = 0;
        rows = Math.ceil(monthlyItems.size() / (double) columnCount);

        int with = 0;
        with = titleContainer.getWidth();

        int spacingPixel = 0;
        spacingPixel = UiUtils.dpToPx(getActivity(), spacing);

        // Removes the 6 gaps and splits the rest into 7 equal columns. For example, a 1080px width
        // with 1dp = 3px gives (1080 - 18) / 7 = 151px per column.
        int columnWidth = (with - spacingPixel * (columnCount - 1)) / columnCount;
        // The adapter keeps the column width from its first construction; later calls reuse that
        // adapter and width.
        if (monthlyAdapter == null) {
            monthlyAdapter = new MonthlyAdapter(getActivity(), columnWidth);
        }
        monthlyAdapter.clearItems();
        monthlyAdapter.addItems(monthlyItems);
        monthlyGridView.setAdapter(monthlyAdapter);
        monthlyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (monthlyItems != null) {
                    // Positions line up with monthlyItems because the adapter was filled with
                    // these same DayItem objects, so flipping the flag and notifying redraws that
                    // cell.
                    monthlyItems.get(position).selected = !monthlyItems.get(position).selected;
                    if (monthlyAdapter != null) {
                        monthlyAdapter.notifyDataSetChanged();
                    }
                    // Rebuilds the whole selection in grid order, so days are stored ascending
                    // ("1", "5", "20") whatever order they were tapped in.
                    ArrayList<String> selectedDays = new ArrayList<String>();
                    for (DayItem dayItem : monthlyItems) {
                        if (dayItem.selected) {
                            selectedDays.add(dayItem.label);
                        }
                    }
                    repeatEntity.setSelectDays(selectedDays);
                    updateSummary();
                }
            }
        });

        int totalHeight = 0;
        if (monthlyAdapter.getCount() > 0) {
            View listItem = monthlyAdapter.getView(0, null, monthlyGridView);
            // measure(0, 0) uses UNSPECIFIED specs and yields the cell's natural height; the first
            // cell's height stands for every row.
            listItem.measure(0, 0);
            totalHeight = listItem.getMeasuredHeight() * (int) rows;

        }

        ViewGroup.LayoutParams params = monthlyGridView.getLayoutParams();
        // Adds the gaps between rows. For example, 120px cells, 5 rows and 3px spacing give 600 +
        // 4 * 3 = 612px.
        params.height = totalHeight + UiUtils.dpToPx(getActivity(), spacing) * ((int) rows - 1);
        monthlyGridView.setLayoutParams(params);

    }

    /**
     * Looks up the views once; the title row and the interval row are routed to the frequency and
     * interval dialogs through onClick.
     */
    private void bindViews(View view) {
        frequencyTv = (TextView) view.findViewById(R.id.frequency_tv);
        infoTv = (TextView) view.findViewById(R.id.info_tv);
        titleContainer = (RelativeLayout) view.findViewById(R.id.title_container);
        titleContainer.setOnClickListener(this);
        dailyContainer = (RelativeLayout) view.findViewById(R.id.daily_container);
        dailyContainer.setOnClickListener(this);
        dayTv = (TextView) view.findViewById(R.id.day_tv);
        weeklyListView = (ListView) view.findViewById(R.id.weekly_list_view);
        monthlyGridView = (GridView) view.findViewById(R.id.monthly_grid_view);
    }

    /**
     * Fills the list with days 1 to 7 as named by AppUtils.getWeekdayName and ticks each name
     * found in the selected days. Stored weekly days are therefore matched as those exact name
     * strings, the same ones resetSelectDays writes.
     */
    private void setupWeeklyList() {
        if (weeklyAdapter == null) {
            weeklyAdapter = new WeekdayAdapter(getActivity());
        }
        weeklyAdapter.clearItems();
        if (weeklyItems == null) {
            weeklyItems = new ArrayList<RepeatFragment.DayItem>();
        }
        weeklyItems.clear();
        if (repeatEntity != null) {
            if (repeatEntity.getSelectDays() != null) {
                weeklyItems.add(new DayItem(AppUtils.getWeekdayName(1), repeatEntity.getSelectDays().contains(AppUtils.getWeekdayName(1))));
                weeklyItems.add(new DayItem(AppUtils.getWeekdayName(2), repeatEntity.getSelectDays().contains(AppUtils.getWeekdayName(2))));
                weeklyItems.add(new DayItem(AppUtils.getWeekdayName(3), repeatEntity.getSelectDays().contains(AppUtils.getWeekdayName(3))));
                weeklyItems.add(new DayItem(AppUtils.getWeekdayName(4), repeatEntity.getSelectDays().contains(AppUtils.getWeekdayName(4))));
                weeklyItems.add(new DayItem(AppUtils.getWeekdayName(5), repeatEntity.getSelectDays().contains(AppUtils.getWeekdayName(5))));
                weeklyItems.add(new DayItem(AppUtils.getWeekdayName(6), repeatEntity.getSelectDays().contains(AppUtils.getWeekdayName(6))));
                weeklyItems.add(new DayItem(AppUtils.getWeekdayName(7), repeatEntity.getSelectDays().contains(AppUtils.getWeekdayName(7))));
            }
        }
        weeklyAdapter.addItems(weeklyItems);
        weeklyListView.setAdapter(weeklyAdapter);
        weeklyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (weeklyItems != null) {
                    // Toggles the tapped day, then rebuilds the selection in list order (day 1 to
                    // 7) rather than tap order.
                    weeklyItems.get(position).selected = !weeklyItems.get(position).selected;
                    if (weeklyAdapter != null) {
                        weeklyAdapter.notifyDataSetChanged();
                    }
                    ArrayList<String> selectedDays = new ArrayList<String>();
                    for (DayItem dayItem : weeklyItems) {
                        if (dayItem.selected) {
                            selectedDays.add(dayItem.label);
                        }
                    }
                    repeatEntity.setSelectDays(selectedDays);
                    updateSummary();
                }
            }
        });

        // size the list so that all rows show without scrolling
        int totalHeight = 0;
        for (int i = 0; i < weeklyAdapter.getCount(); i++) {
            View listItem = weeklyAdapter.getView(i, null, weeklyListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = weeklyListView.getLayoutParams();
        // For example, seven 100px rows with a 2px divider give 700 + 6 * 2 = 712px.
        params.height = totalHeight + (weeklyListView.getDividerHeight() * (weeklyListView.getCount() - 1));
        weeklyListView.setLayoutParams(params);

    }

    /**
     * One selectable row or cell. Its label is also the exact value stored in the entity's
     * selected days.
     */
    public static class DayItem {
        public String label;
        public boolean selected;

        public DayItem(String label, boolean selected) {
            this.label = label;
            this.selected = selected;
        }
    }

    /**
     * Confirm handler. A null entity, or a weekly or monthly rule with no day picked, leaves the
     * screen open with no feedback. Otherwise the entity is wrapped with Parceler under the same
     * "RepeatEntity" key that onCreate reads, and the activity finishes with RESULT_OK.
     */
    private void returnResult() {
        if (repeatEntity == null) {
            return;
        }
        // weekly and monthly repeats need at least one selected day
        if (repeatEntity.getFreqType() == 2 || repeatEntity.getFreqType() == 3) {
            if (repeatEntity.getSelectDays().size() <= 0) {
                return;
            }
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("RepeatEntity", org.parceler.Parcels.wrap(repeatEntity));
        intent.putExtras(bundle);
        UiUtils.setResultAndFinish(getActivity(), Activity.RESULT_OK, intent);
    }

    /**
     * Shows the views for one frequency type: the interval row for daily and weekly, the weekday
     * list for weekly, the day grid for monthly, and none for never. A value outside 0 to 3 keeps
     * the current visibility but still refreshes the summary.
     */
    private void applyFrequencyType(int type) {
        infoTv.setText("");
        if (type == 0) {
            dailyContainer.setVisibility(View.GONE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Never));
        } else if (type == 1) {
            dailyContainer.setVisibility(View.VISIBLE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Daily));
            updateIntervalText();
        } else if (type == 2) {
            dailyContainer.setVisibility(View.VISIBLE);
            weeklyListView.setVisibility(View.VISIBLE);
            monthlyGridView.setVisibility(View.GONE);
            frequencyTv.setText(getString(R.string.Weekly));
            updateIntervalText();
            setupWeeklyList();
        } else if (type == 3) {
            dailyContainer.setVisibility(View.GONE);
            weeklyListView.setVisibility(View.GONE);
            monthlyGridView.setVisibility(View.VISIBLE);
            frequencyTv.setText(getString(R.string.Monthly));
            setupMonthlyGrid();
        }
        updateSummary();
    }

    /**
     * Seeds the selection with the start date's day: its weekday name for weekly, its day-of-month
     * number for monthly, and an empty list otherwise. Setting the zone after the time makes
     * Calendar compute its fields in that zone, so a start time that falls on the 1st in the
     * meet's zone but the 31st locally yields "1".
     */
    private void resetSelectDays() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(startTime);
        cal.setTimeZone(timeZone);
        List<String> selectDays = new ArrayList<String>();
        if (repeatEntity.getFreqType() == 2) {
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), the same index range that
            // setupWeeklyList passes to getWeekdayName.
            selectDays.add(AppUtils.getWeekdayName(cal.get(Calendar.DAY_OF_WEEK)));
        } else if (repeatEntity.getFreqType() == 3) {
            selectDays.add(String.valueOf((cal.get(Calendar.DAY_OF_MONTH))));
        }
        repeatEntity.setSelectDays(selectDays);
    }

    /**
     * Uses the singular string for an interval of 1 and the numbered plural otherwise; for
     * example, 3 daily becomes number_Days with "3". For never and monthly the text is left as it
     * was.
     */
    private void updateIntervalText() {
        if (repeatEntity.getFreqType() == 1) {
            if (repeatEntity.getInterval() == 1) {
                dayTv.setText(getString(R.string.Day));
            } else {
                dayTv.setText(getString(R.string.number_Days, String.valueOf(repeatEntity.getInterval())));
            }
        } else if (repeatEntity.getFreqType() == 2) {
            if (repeatEntity.getInterval() == 1) {
                dayTv.setText(getString(R.string.Week));
            } else {
                dayTv.setText(getString(R.string.number_Weeks, String.valueOf(repeatEntity.getInterval())));
            }
        }
    }

    private void updateSummary() {
        infoTv.setText(ConversationUtils.getRepeatSummary(repeatEntity));
    }

    /**
     * Offers intervals 1 to 30, preselects index interval - 1, and stores option + 1 when an item
     * is picked.
     */
    private void showIntervalDialog() {
        int maxInterval = 30;
        String[] items = new String[maxInterval];
        for (int i = 0; i < maxInterval; i++) {
            items[i] = String.valueOf(i + 1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        if (repeatEntity.getFreqType() == 1) {
            builder.setTitle(getString(R.string.Daily));
        } else if (repeatEntity.getFreqType() == 2) {
            builder.setTitle(getString(R.string.Weekly));
        }
        builder.setSingleChoiceItems(items, repeatEntity.getInterval() - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                repeatEntity.setInterval(option + 1);
                updateIntervalText();
                updateSummary();
                dialog.dismiss();

            }
        });
        Dialog alert = builder.create();
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // The dialog wraps its content when the display's pixel height is below 60% of the screen
        // height from AppUtils; otherwise its height is capped at that 60%. For example, a 1920px
        // screen gives a 1152px cap.
        double screenHeight = AppUtils.getScreenSize(getActivity())[1];
        int maxWithPixel = (int) (screenHeight * 0.6);
        if (dm.heightPixels < maxWithPixel) {
            alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, maxWithPixel);
        }
        alert.show();
    }

    /**
     * Option index equals the frequency type code, so the current type is preselected and picking
     * it again changes nothing. A new type is stored first because resetSelectDays branches on it.
     * clear() then runs before the days are reseeded from the start date, and the views are
     * rebuilt.
     */
    private void showFrequencyDialog() {
        String[] items = { getString(R.string.Never), getString(R.string.Daily), getString(R.string.Weekly), getString(R.string.Monthly) };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(getString(R.string.Frequency));
        builder.setSingleChoiceItems(items, repeatEntity.getFreqType(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                freqType = option;
                if (freqType != repeatEntity.getFreqType()) {
                    repeatEntity.setFreqType(freqType);
                    repeatEntity.clear();
                    resetSelectDays();
                    applyFrequencyType(repeatEntity.getFreqType());
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void onClose() {
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean movable) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Repeat);
                actionbar.setLeftButtonText(R.string.Cancel);
                actionbar.setRightButtonText(R.string.Confirm);
            }
        };
    }

    /**
     * Returns the same config as createActionBarConfig, which does not use movable.
     */
    public ActionBarConfig getActionBarConfig(boolean movable) {
        return createActionBarConfig(movable);
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.title_container) {
            showFrequencyDialog();
        } else if (resId == R.id.daily_container) {
            showIntervalDialog();
        } else if (R.id.btn_left_text == resId) {
            onClose();
        } else if (R.id.btn_right_text == resId) {
            returnResult();
        }
    }
}
