/*
 * Shows a horizontal strip of days above a vertical list of meets grouped by date key, fed by a
 * CalendarPresenter through the CalendarView methods. Taps, the selected day and paging go back to
 * the presenter. The presenter lives from onCreate to onDestroy, is attached in onViewCreated and
 * detached in onDestroyView, and its timer runs only between onResume and onPause. Every change to
 * the meet list re-adds the today header, re-sorts and updates the empty view. Reaching the top of
 * the list asks for older meets until showNoMoreMeets reports that none are left.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.DateKeyUtils;
import com.belrazo.binder.ui.vo.DateItem;
import com.belrazo.binder.ui.vo.DatedNamedItem;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The meetings tab of the home screen: a strip of days (a dot on days with meets) over the list of
 * meets by day. A day tap scrolls the list to it; a meet tap opens its details; the row button
 * starts, joins or returns to the meet. Scrolling to the top loads older meets.
 */
public class CalendarFragment extends BaseFragment implements CalendarView, View.OnClickListener,
        DayViewHolder.OnDayClickListener {
    private CalendarPresenter presenter;
    private final DayAdapter dayAdapter = new DayAdapter();
    private MeetListAdapter meetAdapter;
    private RecyclerView dayList;
    private RecyclerView meetList;
    private LinearLayoutManager meetLayoutManager;
    private View emptyView;
    private ProgressBar progressBar;
    /**
     * Kept so setUserVisibleHint can set the activity title when the page becomes visible after
     * setTitle ran.
     */
    private String title;
    /**
     * Set by showNoMoreMeets and never cleared in this class, so once set, scrolling to the top
     * stops loading for the life of the fragment.
     */
    private boolean noMoreMeets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate rather than with the view, so the presenter and its loaded data outlive
        // view re-creation.
        presenter = new CalendarPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.calendar_empty);
        progressBar = (ProgressBar) view.findViewById(R.id.calendar_progress);
        dayList = (RecyclerView) view.findViewById(R.id.calendar_days);
        dayList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        dayList.setAdapter(dayAdapter);
        meetList = (RecyclerView) view.findViewById(R.id.calendar_meets);
        meetLayoutManager = new LinearLayoutManager(getContext());
        meetList.setLayoutManager(meetLayoutManager);
        meetAdapter = new MeetListAdapter(getContext(), this);
        // Starts with an empty list so getItemCount and isEmpty already work before the
        // presenter's first push.
        meetAdapter.setItems(new ArrayList<DatedNamedItem>());
        meetList.setAdapter(meetAdapter);
        meetList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // at the top: the meets before the loaded window
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !noMoreMeets
                        && !recyclerView.canScrollVertically(-1) && meetAdapter.getItemCount() > 0) {
                    // Asked only when scrolling has stopped, the list cannot scroll further up
                    // (direction -1), older meets may still exist, and at least one item is shown.
                    presenter.loadPreviousMeets(false);
                }
            }
        });
        presenter.attachView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stopTimer();
    }

    @Override
    public void onDestroyView() {
        // Detaching before the views go keeps the presenter from calling view methods on views
        // that no longer exist.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a pager, only the visible page sets the activity title, using the title stored by
        // setTitle.
        if (isVisibleToUser && title != null && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * The day whose meets the user looks at; a new meet is scheduled on it.
     */
    public Date getSelectedDate() {
        Date date = presenter.getSelectedDate();
        // Falls back to the current time when the presenter has no selected day.
        return date != null ? date : new Date();
    }

    private void updateEmptyView() {
        if (emptyView == null || meetAdapter == null) {
            return;
        }
        // The empty view follows the adapter's isEmpty after each change to the meet list.
        emptyView.setVisibility(meetAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void scrollToDate(Date date) {
        // A negative position means no row for that date, so the list stays where it is while the
        // day strip still selects the date.
        int position = meetAdapter.findPositionForDate(date);
        if (position >= 0) {
            meetLayoutManager.scrollToPositionWithOffset(position, 0);
        }
        dayAdapter.select(date);
        updateEmptyView();
    }

    private static DatedNamedItem toItem(UserBinder meet) {
        // The display time goes to a date key and back, so all meets with the same key carry the
        // same Date value in their items.
        String key = DateKeyUtils.toKey(ConversationUtils.getChatDisplayTime(meet));
        return new DatedNamedItem(DateKeyUtils.fromKey(key), key, meet);
    }

    // ---- CalendarView

    @Override
    public void showDateItems(List<DateItem> items, int selected) {
        dayAdapter.setItems(items, selected);
    }

    @Override
    public void updateDateItems(List<DateItem> items, int selected) {
        // The selected index passed in is not used; addItems shifts the current selection itself.
        dayAdapter.addItems(items);
    }

    @Override
    public void showMeetItems(List<DatedNamedItem> meetItems, int selectedIndex) {
        // Given a copy, so later changes inside the adapter do not change the presenter's list.
        meetAdapter.setItems(new ArrayList<>(meetItems));
        meetAdapter.ensureTodayHeader();
        meetAdapter.sortItems();
        scrollToDate(getSelectedDate());
    }

    @Override
    public void updateMeetItems(List<DatedNamedItem> items, int selected) {
        // Unlike showMeetItems, this adds the older meets without scrolling, so the user stays
        // where they were in the list.
        meetAdapter.addItems(items, 0);
        meetAdapter.sortItems();
        updateEmptyView();
    }

    @Override
    public void addMeets(List<UserBinder> items) {
        for (UserBinder meet : items) {
            // Each meet is added one by one; the header check and the sort run once, after the
            // whole loop.
            meetAdapter.addItem(toItem(meet), false);
        }
        meetAdapter.ensureTodayHeader();
        meetAdapter.sortItems();
        updateEmptyView();
    }

    @Override
    public void removeMeets(List<UserBinder> items) {
        for (UserBinder meet : items) {
            meetAdapter.removeEntry(meet, false);
        }
        meetAdapter.ensureTodayHeader();
        meetAdapter.sortItems();
        updateEmptyView();
    }

    /**
     * null: the meets changed as a whole (their states), redraw.
     */
    @Override
    public void updateMeets(List<UserBinder> items) {
        if (items != null) {
            for (UserBinder meet : items) {
                meetAdapter.updateEntry(meet, false);
            }
            meetAdapter.ensureTodayHeader();
            meetAdapter.sortItems();
        } else {
            // A null list only redraws the existing rows, with no header check and no re-sort.
            meetAdapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    @Override
    public void refreshDate() {
        dayAdapter.notifyDataSetChanged();
        meetAdapter.notifyDataSetChanged();
    }

    @Override
    public void showInvitees(InviteesVO invitees) {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.Invite_Sent, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showStartingMeet() {
        showProgress();
    }

    @Override
    public void showNoMoreMeets() {
        noMoreMeets = true;
    }

    /**
     * Its only callers pass the id of the meet just started or joined: the live meet opens.
     */
    @Override
    public void showErrorMessage(String meetId) {
        // meetId is not read; the live meet opens from the application context with a null second
        // argument.
        ActivityNavigator.navigateToLiveMeet(BinderAppManager.getAppContext(), null);
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        if (getUserVisibleHint() && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void showAudioCall(UserBinder meet) {
        Bundle extras = new Bundle();
        // The meet's host goes into the extras as the call peer under "call_peer_user".
        extras.putParcelable("call_peer_user", new UserImpl(meet.getHost()));
        ActivityNavigator.navigateToMeet(getActivity(), new MeetImpl(meet), extras);
    }

    @Override
    public void showSelectedDate(Date date) {
        dayAdapter.select(date);
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The empty view is only brought up to date when loading ends, so it does not flash while
        // meets are still being fetched.
        updateEmptyView();
    }

    // ---- taps

    @Override
    public void onDayClick(View v, int position) {
        // The presenter is told first, so the getSelectedDate calls that follow return this day.
        Date date = dayAdapter.items.get(position).getDate();
        presenter.setSelectedDate(date);
        scrollToDate(date);
    }

    /**
     * A row: its meet's details. The row button (MeetTag action 0 start, 1 join, 2 return).
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof UserBinder) {
            MeetRecurrenceUtil.openMeet(getActivity(), (UserBinder) tag);
        } else if (tag instanceof MeetViewHolder.MeetTag) {
            MeetViewHolder.MeetTag meetTag = (MeetViewHolder.MeetTag) tag;
            UserBinder meet = meetTag.meeting;
            // A MeetTag on any view other than the action button opens the meet's details.
            if (v.getId() != R.id.btn_action) {
                // the recording plays from the meet's details
                MeetRecurrenceUtil.openMeet(getActivity(), meet);
            } else if (meetTag.action == 0) {
                presenter.startMeet(meet);
            } else if (meet.isUCMeet() && meetTag.action == 1) {
                presenter.joinAudioCall(meet);
            } else {
                presenter.joinMeet(meet);
            }
        }
    }

    private class DayAdapter extends RecyclerView.Adapter<DayViewHolder> {
        private final List<DateItem> items = new ArrayList<>();
        /**
         * -1 means no day is selected.
         */
        private int selected = -1;

        void setItems(List<DateItem> dates, int selected) {
            items.clear();
            items.addAll(dates);
            this.selected = selected;
            notifyDataSetChanged();
        }

        /**
         * Older days (loaded later) go in front of the known ones.
         */
        void addItems(List<DateItem> dates) {
            List<DateItem> older = new ArrayList<>();
            for (DateItem date : dates) {
                // Days whose key is already in the strip are skipped; the new ones go in front in
                // the order given. Example: 5 days with index 2 selected, plus 3 new days, gives 8
                // days with index 5 selected, so the same day stays selected.
                if (indexOf(date.getDate()) < 0) {
                    older.add(date);
                }
            }
            items.addAll(0, older);
            if (selected >= 0) {
                selected += older.size();
            }
            notifyDataSetChanged();
        }

        int indexOf(Date date) {
            // Two dates match when their keys are equal, even if their millisecond values differ.
            String key = DateKeyUtils.toKey(date.getTime());
            for (int i = 0; i < items.size(); i++) {
                if (key.equals(DateKeyUtils.toKey(items.get(i).getDate().getTime()))) {
                    return i;
                }
            }
            return -1;
        }

        void select(Date date) {
            int index = indexOf(date);
            if (index >= 0) {
                selected = index;
                // A date not found in the strip leaves both the selection and the scroll position
                // unchanged.
                notifyDataSetChanged();
                dayList.scrollToPosition(index);
            }
        }

        @Override
        public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_item_calendar_day, parent, false);
            // Each cell is one seventh of the screen width, so seven days fill the strip.
            int width = parent.getResources().getDisplayMetrics().widthPixels / 7;
            return new DayViewHolder(parent.getContext(), view, width, 0, CalendarFragment.this);
        }

        @Override
        public void onBindViewHolder(final DayViewHolder holder, int position) {
            holder.bind(items.get(position), position, selected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it is still right after addItems has
                    // put older days in front of this one.
                    holder.onItemClick(v, holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
