/*
 * Lets the user build search filters (who shared, which channel, and a date range) and returns
 * them to the calling activity as intent extras. The starting values come from the fragment
 * arguments under the same keys the result uses. restoreFilters copies them into the working
 * fields sharedByContacts, sharedInBinders, startDate and endDate. Each picker writes back into
 * those fields: contacts arrive through showContacts from the presenter, channels through
 * onActivityResult with request code 301, and dates through the date dialog callback. After each
 * change, updateButtonStates enables Reset when any filter is set and Apply when the working state
 * differs from the arguments.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.search.selectchannel.SelectChannelFragment;
import com.belrazo.binder.ui.widget.calendar.DatePickerDialog;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds the working filter state for one screen; the arguments bundle stays the unchanged baseline
 * that hasFilterChanged compares against.
 */
public class GlobalSearchFilterFragment extends BasePresenterFragment<FilterPresenter>
        implements ContactSearchView, View.OnClickListener {

    public static final String TAG = GlobalSearchFilterFragment.class.getSimpleName();

    private TextView resetView;
    private Button applyButton;
    private TextView sharedByView;
    private TextView sharedInView;
    private TextView dateSentView;

    /**
     * Milliseconds since the epoch. A 0 in either field means no date filter, which is why
     * applyFilters and updateDateLabel test both for zero.
     */
    private long startDate = 0;
    private long endDate = 0;
    /**
     * Set from startDate and endDate by updateDateLabel and cleared by resetFilters; it counts as
     * one filter in updateButtonStates.
     */
    private boolean hasDateFilter = false;

    /**
     * Working selections, edited in place. They start empty and are filled from the arguments or
     * the pickers, and applyFilters sends them only when non-empty.
     */
    private List<ContactInfo> sharedByContacts = new ArrayList<>();
    private List<UserBinder> sharedInBinders = new ArrayList<>();

    /**
     * True when the arguments carry binder_search set. This mode hides the channel row and labels
     * people as members rather than users; missing arguments count as a global search.
     */
    private boolean isBinderSearch() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean("binder_search");
    }

    /**
     * Compares the working selection with the arguments in three steps: contacts by team id, then
     * channels by board id, then the date bounds. Ids are compared by list size and then by
     * checking that each old id is in the new list, so reordering alone is not a change. Example:
     * arguments A,B and working list B,A give equal sizes and both ids found, so there is no
     * change. Dropping B gives sizes 2 and 1 and returns true at once.
     */
    private boolean hasFilterChanged() {
        List<ContactInfo> oldContacts = getSharedByArg();
        List<UserBinderVO> oldBinders = getSharedInArg();
        GlobalSearchInteractor.DateRange dateRange = getDateRangeArg();

        List<String> oldContactIds = new ArrayList<>();
        List<String> newContactIds = new ArrayList<>();
        if (oldContacts != null) {
            for (ContactInfo contactInfo: oldContacts) {
                oldContactIds.add(contactInfo.getTeamId2());
            }
        }
        if (sharedByContacts != null) {
            for (ContactInfo contactInfo: sharedByContacts) {
                newContactIds.add(contactInfo.getTeamId2());
            }
        }

        if (newContactIds.size() != oldContactIds.size()) {
            Log.d(TAG, "User size Change");
            return true;
        }

        for (String id: oldContactIds) {
            if (!newContactIds.contains(id)) {
                Log.d(TAG, "User Change");
                return true;
            }
        }

        List<String> newBinderIds = new ArrayList<>();
        List<String> oldBinderIds = new ArrayList<>();
        if (oldBinders != null) {
            for (UserBinderVO userBinderVO: oldBinders) {
                oldBinderIds.add(userBinderVO.toUserBinder().getBoardId());
            }
        }
        if (sharedInBinders != null) {
            for (UserBinder userBinder: sharedInBinders) {
                newBinderIds.add(userBinder.getBoardId());
            }
        }

        if (newBinderIds.size() != oldBinderIds.size()) {
            Log.d(TAG, "Binder size Change");
            return true;
        }

        for (String id: oldBinderIds) {
            if (!newBinderIds.contains(id)) {
                Log.d(TAG, "Binder Change");
                return true;
            }
        }

        // A missing date argument counts as 0..0, the same as the no-filter value, so an unset
        // range on both sides is not a change.
        long startTime = 0L;
        long endTime =0L;
        if (dateRange != null) {
            startTime = dateRange.getFrom();
            endTime = dateRange.getTo();
        }
        if (startDate != startTime || endDate != endTime) {
            Log.d(TAG, "Time Change");
            return true;
        }
        return false;
    }

    /**
     * Packs the working selection into the result intent under the same keys the arguments use, so
     * the result can be passed back in as arguments later. Empty selections and a half-set date
     * range are left out, and the host activity finishes with RESULT_OK.
     */
    private void applyFilters() {
        Intent intent = new Intent();
        if (!sharedByContacts.isEmpty())
            intent.putParcelableArrayListExtra("shared_by_filter",
                    (ArrayList<? extends Parcelable>) sharedByContacts);

        if (!sharedInBinders.isEmpty()) {
            // Channels travel as UserBinderVO wrapped with Parceler, the same form getSharedInArg
            // unwraps.
            List<UserBinderVO> sharedInVOs = new ArrayList<>(3);
            for (UserBinder binder : sharedInBinders) {
                sharedInVOs.add(UserBinderVO.fromUserBinder(binder));
            }
            intent.putExtra("shared_in_filter",
                    Parcels.wrap(sharedInVOs));
        }
        if (startDate != 0 && endDate != 0)
            intent.putExtra("date_sent_filter",
                    new GlobalSearchInteractor.DateRange(startDate, endDate));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Restores the any-value labels and clears every working filter. updateButtonStates then
     * disables Reset, and enables Apply only if the arguments held filters.
     */
    private void resetFilters() {
        dateSentView.setText(R.string.Any_Date);
        if (isBinderSearch())
            sharedByView.setText(R.string.Any_Member);
        else
            sharedByView.setText(R.string.Any_User);
        sharedInView.setText(R.string.Any_Channel);
        startDate = 0;
        endDate = 0;
        hasDateFilter = false;
        sharedByContacts.clear();
        sharedInBinders.clear();
        updateButtonStates(true);
    }

    private GlobalSearchInteractor.DateRange getDateRangeArg() {
        if (getArguments() == null) return null;
        return getArguments().getParcelable("date_sent_filter");
    }

    private List<ContactInfo> getSharedByArg() {
        if (getArguments() == null) return null;
        return getArguments().getParcelableArrayList("shared_by_filter");
    }

    /**
     * Expects a Parceler-wrapped list under shared_in_filter, matching what applyFilters writes.
     */
    private List<UserBinderVO> getSharedInArg() {
        if (getArguments() == null) return null;
        return Parcels.unwrap(getArguments().getParcelable("shared_in_filter"));
    }

    /**
     * Asks the member picker to open by sending a local broadcast with the INVITE_MEMBERS action.
     * Nothing is awaited here: the selection changes only when the presenter later calls
     * showContacts. Contacts already chosen are passed as preselected items, but only those whose
     * contact is a User2.
     */
    private void openSharedByPicker(){
        Bundle bundle = new Bundle();
        List<EntityVO> itemList = new ArrayList<>();
        if (sharedByContacts != null && !sharedByContacts.isEmpty()) {
            for (ContactInfo contactInfo : sharedByContacts) {
                if(contactInfo.getContact() instanceof User2) {
                    EntityBase item = (User2) contactInfo.getContact();

                    EntityVO vo = new UserObjectVO();
                    vo.setItemId(item.getId());
                    vo.setObjectId(item.getObjectId());
                    itemList.add(vo);
                }
            }
            bundle.putParcelable("extra_invited_members", Parcels.wrap(itemList));
        }
        bundle.putBoolean("invite_support_email", false);
        Intent intent = new Intent(IntentActions.INVITE_MEMBERS);
        // In binder search, the binder object from this fragment's own arguments is forwarded
        // along with the binder_search flag.
        if (isBinderSearch()) {
            bundle.putParcelable("BinderObjectVO",
                    getArguments().getParcelable("BinderObjectVO"));
            bundle.putBoolean("binder_search", isBinderSearch());
        }
        intent.putExtra("arg_contains_myself", true);
        intent.putExtra("invite_type", 21);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Opens SelectChannelFragment for a result with request code 301, preselecting the current
     * channels; onActivityResult handles the answer under that same code.
     */
    private void openSharedInPicker() {
        Bundle bundle = new Bundle();
        List<EntityVO> itemList = new ArrayList<>();
        if (sharedInBinders != null && !sharedInBinders.isEmpty()) {
            for (UserBinder binder : sharedInBinders) {
                EntityBase item = binder;
                EntityVO vo = new UserBinderVO();
                vo.setItemId(item.getId());
                vo.setObjectId(item.getObjectId());
                itemList.add(vo);
            }
            bundle.putParcelable("extra_select_channel", Parcels.wrap(itemList));
        }
        UiUtils.startFragmentForResult(getActivity(), this, 301, MXStackActivity.class, SelectChannelFragment.class.getName(), bundle);
    }

    /**
     * Shows the range date dialog with the current bounds preselected. The buttons get no
     * listeners of their own, so a selection reaches this fragment only through callback.
     */
    private void showDatePicker(DatePickerDialog.OnDatesSelectedListener callback, Calendar startDate, Calendar endDate) {
        DatePickerDialog.DatePickerBuilder builder = new DatePickerDialog.DatePickerBuilder(getActivity());
        builder.setSelectionMode(3);
        builder.setAccentColor(ThemeManager.getInstance().getAccentColor());
        builder.withPositiveButton(BinderAppManager.getLocalizedString(R.string.OK).toUpperCase(), null);
        builder.withNegativeButton(BinderAppManager.getLocalizedString(R.string.Cancel).toUpperCase(), null);
        builder.withNeutralButton(BinderAppManager.getLocalizedString(R.string.Clear).toUpperCase(), null);
        builder.setDialogTitle(BinderAppManager.getLocalizedString(R.string.Select_Date));
        builder.setOnDatesSelectedListener(callback);
        builder.setSelectedRange(startDate, endDate);
        builder.show();
    }

    /**
     * Derives the date label from startDate and endDate and sets hasDateFilter to match, so it
     * must run after every change to those fields. A range whose ends fall on the same calendar
     * day (same era, year and day of year) shows one date; otherwise the two dates are joined with
     * a dash.
     */
    private void updateDateLabel() {
        if (startDate == 0 || endDate == 0) {
            dateSentView.setText(R.string.Any_Date);
            hasDateFilter = false;
        } else {
            String label;
            Calendar calStart = Calendar.getInstance();
            calStart.setTimeInMillis(startDate);
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTimeInMillis(endDate);
            boolean sameDay =
                    calStart.get(Calendar.ERA) == calEnd.get(Calendar.ERA) &&
                            calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR) &&
                            calStart.get(Calendar.DAY_OF_YEAR) == calEnd.get(Calendar.DAY_OF_YEAR);
            if (sameDay) {
                label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), startDate,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            } else {
                label = DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), startDate,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH)
                        + " - " +
                        DateUtils.formatDateTime(BinderAppManager.getInstance().getApplication(), endDate,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            }
            dateSentView.setText(label);
            hasDateFilter = true;
        }
        updateButtonStates(false);
    }

    /**
     * Replaces the channel selection with the given list, converting each VO back to a UserBinder;
     * a null list clears it. The label shows the any-channel text for none, the chat title for
     * one, and a count for more, such as three channels.
     */
    private void applySharedInBinders(List<UserBinderVO> binderVOs) {
        sharedInBinders.clear();
        if (binderVOs != null) {
            for (UserBinderVO binderVO : binderVOs) {
                sharedInBinders.add(binderVO.toUserBinder());
            }
        }
        if (sharedInBinders == null || sharedInBinders.isEmpty()) {
            sharedInView.setText(R.string.Any_Channel);
        } else if (sharedInBinders.size() == 1) {
            sharedInView.setText(ConversationUtils.getChatTitle(sharedInBinders.get(0)));
        } else {
            sharedInView.setText(getString(R.string.x_Channels, sharedInBinders.size()));
        }
        updateButtonStates(false);
    }

    /**
     * Reset depends only on whether any filter is set, counting each contact, each channel and the
     * date range as one. Apply depends on hasFilterChanged, so making a change and then undoing it
     * disables Apply again. If a view is not yet bound, its update is skipped.
     */
    private void updateButtonStates(boolean fromReset) {
        int filterCount = sharedByContacts.size() + sharedInBinders.size() + (hasDateFilter ? 1 : 0);
        if (filterCount > 0) {
            if (resetView != null) {
                resetView.setEnabled(true);
            }
        } else {
            if (resetView != null) {
                resetView.setEnabled(false);
            }
        }
        if (applyButton != null) {
            applyButton.setEnabled(hasFilterChanged());
        }
    }

    /**
     * The local Calendar variables shadow the fields of the same name, so the callback writes the
     * fields through GlobalSearchFilterFragment.this. A stored 0 reaches the dialog as a Calendar
     * at the epoch start.
     */
    protected void pickDateRange() {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTimeInMillis(startDate);
        Calendar startDate = c;
        c = Calendar.getInstance(Locale.getDefault());
        c.setTimeInMillis(endDate);
        Calendar endDate = c;
        showDatePicker(
                new DatePickerDialog.OnDatesSelectedListener() {
                    @Override
                    public void onDatesSelected(List<Calendar> dates, boolean fromServer) {
                        // Fewer than two dates clears the range. Otherwise the first date is moved
                        // to 00:00:00 and the last to 23:59:59 of its day, so a range from the 5th
                        // to the 7th covers all of the 7th.
                        if (dates == null || dates.size() <= 1) {
                            GlobalSearchFilterFragment.this.startDate = 0;
                            GlobalSearchFilterFragment.this.endDate = 0;
                        } else {
                            Calendar calStart = dates.get(0);
                            calStart.set(Calendar.HOUR_OF_DAY, 0);
                            calStart.set(Calendar.MINUTE, 0);
                            calStart.set(Calendar.SECOND, 0);
                            GlobalSearchFilterFragment.this.startDate = calStart.getTimeInMillis();
                            Calendar calEnd = dates.get(dates.size() - 1);
                            calEnd.set(Calendar.HOUR_OF_DAY, 23);
                            calEnd.set(Calendar.MINUTE, 59);
                            calEnd.set(Calendar.SECOND, 59);
                            GlobalSearchFilterFragment.this.endDate = calEnd.getTimeInMillis();
                        }
                        updateDateLabel();
                    }
                },
                startDate, endDate);
    }

    /**
     * Copies the incoming arguments into the working state and labels, so it needs the views bound
     * in onViewCreated. Channels and dates are touched only when their argument exists; otherwise
     * the layout's own text stays.
     */
    protected void restoreFilters() {
        List<ContactInfo> contacts = getSharedByArg();
        if (contacts != null) {
            showContacts(contacts);
        } else {
            if (isBinderSearch())
                sharedByView.setText(R.string.Any_Member);
            else
                sharedByView.setText(R.string.Any_User);
        }

        List<UserBinderVO> binderVOs = getSharedInArg();
        if (binderVOs != null) {
            applySharedInBinders(binderVOs);
        }

        GlobalSearchInteractor.DateRange dateRange = getDateRangeArg();
        if (dateRange != null) {
            startDate = dateRange.getFrom();
            endDate = dateRange.getTo();
            updateDateLabel();
        }
    }

    @Override
    public void showContacts(List<ContactInfo> contacts) {
        sharedByContacts.clear();
        sharedByContacts.addAll(contacts);
        if (contacts == null || contacts.isEmpty()) {
            if (isBinderSearch())
                sharedByView.setText(R.string.Any_Member);
            else
                sharedByView.setText(R.string.Any_User);
        } else if (sharedByContacts.size() == 1) {
            // just show the name
            sharedByView.setText(contacts.get(0).getDisplayName());
        } else {
            if (isBinderSearch())
                sharedByView.setText(getString(R.string.x_Members, sharedByContacts.size()));
            else
                sharedByView.setText(getString(R.string.x_Users, sharedByContacts.size()));
        }
        updateButtonStates(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the channel picker uses this path; its selection comes back Parceler-wrapped under
        // extra_select_channel. Canceling leaves the selection as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == 301) {
            if (data != null && data.getExtras() != null) {
                List<UserBinderVO> binderVOs = (List<UserBinderVO>) Parcels
                        .unwrap(data.getExtras().getParcelable("extra_select_channel"));
                applySharedInBinders(binderVOs);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes each row and button to its action by view id; all of them are registered in
        // onViewCreated.
        if (v.getId() == R.id.layout_date_sent) {
            pickDateRange();
        } else if (v.getId() == R.id.layout_shared_by) {
            openSharedByPicker();
        } else if (v.getId() == R.id.layout_shared_in) {
            openSharedInPicker();
        } else if (v.getId() == R.id.btn_apply) {
            applyFilters();
        } else if (v.getId() == R.id.tv_reset) {
            resetFilters();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window resize when the soft keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The presenter is created before the view exists and is attached only at the end of
        // onViewCreated.
        presenter = new GlobalSearchFilterPresenter();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_global_search_filter, container, false);
        return mRootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation discards the edited filters by finishing with RESULT_CANCELED and no data.
        if (item.getItemId() == android.R.id.home) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act != null) {
            act.setSupportActionBar(toolbar);
            ActionBar actionBar = act.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        resetView = (TextView) view.findViewById(R.id.tv_reset);
        resetView.setOnClickListener(this);
        // Reset starts disabled; restoreFilters enables it through updateButtonStates if the
        // arguments carry any filter.
        resetView.setEnabled(false);
        applyButton = (Button) view.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);
        sharedByView = (TextView) view.findViewById(R.id.tv_shared_by);
        view.findViewById(R.id.layout_shared_by).setOnClickListener(this);
        sharedInView = (TextView) view.findViewById(R.id.tv_shared_in);
        View shareInLayout = view.findViewById(R.id.layout_shared_in);
        shareInLayout.setOnClickListener(this);
        // The channel row is hidden in binder search, so sharedInBinders there keeps whatever the
        // arguments gave.
        if (isBinderSearch()) {
            shareInLayout.setVisibility(View.GONE);
        }
        view.findViewById(R.id.layout_date_sent).setOnClickListener(this);
        dateSentView = (TextView) view.findViewById(R.id.tv_date_sent);
        // Must follow the view lookups above because it writes to those views.
        restoreFilters();

        // Attaching last registers the presenter on the event bus, so contact results reach
        // showContacts only after the views are ready.
        presenter.attachView(this);
    }

}
