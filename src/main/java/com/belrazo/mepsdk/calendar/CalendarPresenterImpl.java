/*
 * Presents a calendar of meets to a CalendarView. On attach it requests meets from thirty days
 * before today through the end of the day thirty days ahead, then turns the sorted result into a
 * date strip and per-day meet rows. When a window returns nothing, loadMeets and loadPreviousMeets
 * step the window back sixty days at a time until its end is no longer after the current user's
 * creation time. Interactor listener callbacks and EventBus payloads pass added, removed or
 * changed meets straight to the view. initialize must run before attachView because it creates the
 * interactor that every load needs, and cleanup releases it and unregisters from EventBus.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardItemInteractor;
import com.belrazo.binder.model.interactor.BoardItemInteractor.ItemListener;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetManager.JoinListener;
import com.belrazo.binder.ui.meet.LiveMeetManager.JoinResultCallback;
import com.belrazo.binder.ui.meet.LiveMeetManager.JoinStatus;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.DateKeyUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.vo.DateItem;
import com.belrazo.binder.ui.vo.DatedNamedItem;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarPresenterImpl implements CalendarPresenter, ItemListener {

    private static final String TAG = "CalendarPresenterImpl";
    private CalendarView view;
    private BoardItemInteractor meetInteractor;
    private Map<String, List<UserBinder>> meetCache = new HashMap<>();
    private Date selectedDate;
    private Timer refreshTimer;
    private List<String> dateKeys = new ArrayList<>();
    /**
     * Created in the constructor with no looper argument, so it posts to the constructing thread's
     * looper; refreshView uses it to move timer-thread work onto that thread.
     */
    private Handler handler;

    public CalendarPresenterImpl() {
        handler = new Handler();
    }

    /**
     * Current request window in epoch milliseconds: attachView sets it and loadPreviousMeets
     * slides it back, and loadMeets always queries exactly this pair.
     */
    private long mReqStartTime = 0;
    private long mReqEndTime = 0;

    /**
     * Runs on the Timer thread, so it posts to the handler and checks view inside the runnable,
     * since detachView may have cleared it before the post runs.
     */
    private void refreshView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.refreshDate();
                }
            }
        });
    }

    /**
     * Also stores the date as the selected date, so every title update changes what
     * getSelectedDate returns; the text is only built when a view is attached.
     */
    private void updateTitle(Date selectedDate) {
        this.selectedDate = selectedDate;
        if (view != null) {
            String title = DateUtils.formatDateTime(BinderAppManager.getAppContext(), selectedDate.getTime(), 308);
            view.setTitle(title);
        }
    }

    /**
     * Steps back by calendar days rather than fixed 24-hour blocks, so the time of day is kept
     * across a daylight-saving change; e.g. subtractDays(t, 60) gives t's wall-clock time sixty
     * days earlier.
     */
    private long subtractDays(long time, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.DATE, -days);
        return cal.getTimeInMillis();
    }

    /**
     * On success the view receives the meet id through showErrorMessage and the progress is
     * hidden; on error only the progress is hidden.
     */
    private void startMeetNow(UserBinder meet) {
        if (view != null) {
            view.showStartingMeet();
        }
        LiveMeetManager.getInstance().startScheduledMeet2(meet, null, new JoinResultCallback() {
            @Override
            public void onMeetIdReady(String meetId) {
                if (view != null) {
                    view.showErrorMessage(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        }, null);
    }

    /**
     * Midnight at the start of today in the default time zone, the anchor for the initial
     * thirty-day look-back.
     */
    private long startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Each distinct day key gets one DateItem with its indicator set, and every meet becomes a
     * DatedNamedItem under its day. With fillRange the next thirty days are added as
     * indicator-less items, the dates are sorted and both lists are shown fresh; otherwise the
     * lists go to the view's update methods and the selected date is shown again.
     */
    private void updateCalendarItems(List<UserBinder> meets, boolean fillRange) {
        List<String> dateKeys = new ArrayList<>();
        List<DateItem> dateItems = new ArrayList<>();
        List<DatedNamedItem> meetItems = new ArrayList<>();
        if (meets != null) {
            Collections.sort(meets, meetComparator);
            for (UserBinder meetVO : meets) {
                if (meetVO == null) {
                    return;
                }
                meetVO.setCacheEnabled2(true);
                long chatDisplayTime = ConversationUtils.getChatDisplayTime(meetVO);

                // Because the list was sorted ascending, the first meet past the range end means
                // every later one is past it too, so breaking here is enough.
                if (chatDisplayTime > getRangeEndTime()) {
                    //Date is beyond 1 month, stop
                    break;
                }

                String dateStr = DateKeyUtils.toKey(chatDisplayTime);
                // The Date is rebuilt from the key instead of taken from the display time, so
                // meets that share a key also share the date built from it.
                Date date = DateKeyUtils.fromKey(dateStr);
                if (!dateKeys.contains(dateStr)) {
                    dateKeys.add(dateStr);
                    dateItems.add(new DateItem(date, true));
                }

                meetItems.add(new DatedNamedItem(date, dateStr, meetVO));
            }
        }

        if (fillRange) {
            // The calendar starts at the current moment, not at midnight; the loop visits today
            // through the 29th day after, thirty steps, adding only days that no meet already
            // keyed.
            GregorianCalendar calendar = new GregorianCalendar();
            Date dateFrom = calendar.getTime();
            calendar.add(Calendar.DATE, 30);
            Date dateTo = calendar.getTime();

            // Add all the valid dates in the range.
            for (Date date = dateFrom; date.before(dateTo); date = calendar.getTime()) {
                calendar.setTime(date);
                String dateStr = DateKeyUtils.toKey(date.getTime());
                if (!dateKeys.contains(dateStr)) {
                    dateKeys.add(dateStr);
                    // The identity check is true only on the first pass, so when meets were loaded
                    // but today has none, a row with no meet is added under today.
                    if (date == dateFrom && meets != null && meets.size() > 0) {
                        meetItems.add(new DatedNamedItem(date, dateStr, null));
                    }
                    dateItems.add(new DateItem(date, false));
                }
                calendar.add(Calendar.DATE, 1);
            }
            // Needed because meet days were added first and the filled days after them, so a past
            // meet day would otherwise sit after today.
            Collections.sort(dateItems, dateComparator);
            if (view != null) {
                view.showDateItems(dateItems, 0);
                view.showMeetItems(meetItems, 0);
                updateTitle(selectedDate);
            }
        } else {
            if (view != null) {
                view.updateDateItems(dateItems, 0);
                view.updateMeetItems(meetItems, 0);
                view.showSelectedDate(selectedDate);
                updateTitle(selectedDate);
            }
        }
    }

    /**
     * Without an interactor, before initialize or after cleanup, nothing is requested and the
     * progress indicator is left as it is.
     */
    private void loadMeets(final boolean fillRange) {
        if (meetInteractor != null) {
            meetInteractor.retrieveItems(mReqStartTime, mReqEndTime, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> meets) {
                    Log.d(TAG, "loadMeets: response = {}", meets != null ? meets.size() : 0);
                    if (meets != null && !meets.isEmpty()) {
                        // Copied into a new list because updateCalendarItems sorts its argument in
                        // place.
                        List<UserBinder> items = new ArrayList<>(meets);
                        updateCalendarItems(items, fillRange);
                    } else {
                        // The backward search is bounded by the account's creation time; once the
                        // window end reaches it, empty lists are shown instead of another request.
                        if (mReqEndTime > SessionManager.getInstance().getCurrentUser().getCreatedTime()) {
                            loadPreviousMeets(fillRange);
                        } else {
                            updateCalendarItems(null, fillRange);
                        }
                    }
                    if (view != null) {
                        view.hideProgress();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Ascending by chat display time. It returns the sign of the difference instead of casting the
     * long difference to int, which would lose high bits and could flip the order.
     */
    private Comparator<UserBinder> meetComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder binder1, UserBinder binder2) {
            long createdTimeMeet1 = ConversationUtils.getChatDisplayTime(binder1);
            long createdTimeMeet2 = ConversationUtils.getChatDisplayTime(binder2);

            if (createdTimeMeet1 == createdTimeMeet2) {
                return 0;
            }
            return (createdTimeMeet1 - createdTimeMeet2) > 0 ? 1 : -1;
        }
    };

    /**
     * Ascending by date, using the same sign-based comparison as meetComparator.
     */
    private Comparator<DateItem> dateComparator = new Comparator<DateItem>() {
        @Override
        public int compare(DateItem dateVo1, DateItem dateVo2) {
            long time1 = dateVo1.getDate().getTime();
            long time2 = dateVo2.getDate().getTime();
            if (time1 == time2) {
                return 0;
            }
            return (time1 - time2) > 0 ? 1 : -1;
        }
    };

    /**
     * Package-private factory called only by initialize, so a subclass in the package can return
     * another interactor.
     */
    BoardItemInteractor createMeetInteractor() {
        return new MeetInteractorImpl();
    }

    /******************************************************
     * BoardItemInteractor.ItemListener
     ******************************************************/

    @Override
    public void onItemsAdded3(List<UserBinder> items) {
        Log.d(TAG, "onMeetsCreated");
        // Caching is enabled on each added meet, as updateCalendarItems does for loaded ones,
        // before the batch reaches the view.
        for (UserBinder userBinder : items) {
            userBinder.setCacheEnabled2(true);
        }
        if (view != null) {
            view.addMeets(items);
        }
    }

    @Override
    public void onItemsRemoved2(List<UserBinder> items) {
        Log.d(TAG, "onMeetsDeleted");
        if (view != null) {
            view.removeMeets(items);
        }
    }

    @Override
    public void onItemsChanged(List<UserBinder> items) {
        Log.d(TAG, "onMeetsUpdated");
        if (view != null) {
            view.updateMeets(items);
        }
    }

    /******************************************************
     * CalendarPresenter
     ******************************************************/

    @Override
    public void startMeet(UserBinder meet) {
        // A started meet is joined instead; an unstarted one is started only when no live meet is
        // in progress, and a null or non-meet binder is only logged.
        if (meet != null && meet.isMeetFlag()) {
            if (meet.isMeetStarted()) {
                joinMeet(meet);
            } else {
                if (LiveMeetManager.isMeetInProgress()) {
                    Log.w(TAG, "startScheduledMeet(), meet already started!");
                    return;
                }

                Member peer = ConversationUtils.getOtherMember(meet);
                Log.i(TAG, "startScheduledMeet: peer={}", peer);

                startMeetNow(meet);
            }
        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

    /**
     * Resets the selected date to now, clears the local lists, sets the initial window and loads
     * with fillRange true, so the view gets the full thirty-day strip.
     */
    @Override
    public void attachView(CalendarView view) {
        this.view = view;
        this.selectedDate = new Date();
        BaseView baseView = this.view;
        if (baseView != null) {
            baseView.showProgress();
        }

        // Retrieve all meets
        if (meetInteractor != null) {
            // Both callbacks ignore the outcome; the screen's lists are built from loadMeets
            // below.
            meetInteractor.retrieveAllItems(new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> o) {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
        if (meetCache != null) {
            meetCache.clear();
        }
        if (dateKeys != null) {
            dateKeys.clear();
        }

        // For a view attached on day D this asks for D-30 at 00:00 through D+30 at 23:59:59.999.
        mReqStartTime = subtractDays(startOfToday(), 30);
        mReqEndTime = getRangeEndTime();
        Log.d(TAG, "onViewCreate mReqStartTime = {}, mReqEndTime = {}", RelativeDateFormatter.formatDayAndTime(mReqStartTime), RelativeDateFormatter.formatDayAndTime(mReqEndTime));
        loadMeets(true);
    }

    /**
     * Only drops the view and clears the local lists; the interactor, EventBus registration and
     * any running timer stay active until cleanup or stopTimer.
     */
    @Override
    public void detachView() {
        this.view = null;
        if (meetCache != null) {
            meetCache.clear();
        }
        if (dateKeys != null) {
            dateKeys.clear();
        }
    }

    @Override
    public void updateInvitees(UserBinder meet, final InviteesVO invitees) {
        if (meetInteractor != null) {
            if (view != null) {
                view.showProgress();
            }

            // MEET_INVITE (MeetInteractorImpl's completeItem declines the meet)
            meetInteractor.inviteUsers(meet, null, invitees, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        view.showInvitees(invitees);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void setSelectedDate(Date date) {
        this.selectedDate = date;
        updateTitle(date);
    }

    @Override
    public Date getSelectedDate() {
        return selectedDate;
    }

    /**
     * Must follow startTimer, because refreshTimer is otherwise null; clearing the field
     * afterwards lets a later startTimer create a new Timer.
     */
    @Override
    public void stopTimer() {
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    @Override
    public void loadPreviousMeets(boolean fillRange) {
        // Update the start/end time
        mReqEndTime = mReqStartTime;
        // The old start becomes the new end and the new start is sixty days earlier; e.g. the
        // first call after attaching on day D asks for D-90 through D-30, both at midnight.
        mReqStartTime = subtractDays(mReqEndTime, 60);
        Log.d(TAG, "loadPreviousMeets mReqStartTime = {}, mReqEndTime = {}", RelativeDateFormatter.formatDayAndTime(mReqStartTime), RelativeDateFormatter.formatDayAndTime(mReqEndTime));
        // fillRange is passed on unchanged, so whichever window finally has meets is shown the way
        // the first request asked for.
        if (mReqEndTime > SessionManager.getInstance().getCurrentUser().getCreatedTime()) {
            loadMeets(fillRange);
        } else {
            updateCalendarItems(null, fillRange);
            if (view != null) {
                view.showNoMoreMeets();
            }
        }
    }

    /**
     * After this, loading, inviting and deleting do nothing until initialize creates a new
     * interactor.
     */
    @Override
    public void cleanup() {
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void deleteMeet(UserBinder meet) {
        if (meetInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            // MeetInteractorImpl's reopenItem is the meet delete (DELETE_USERBOARD); its deleteItem accepts
            meetInteractor.reopenItem(meet, new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder binder) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void joinMeet(UserBinder meet) {
        // The meet must be non-null. If a live meet is already running, only the floating window
        // for this same session is shown and no join is attempted.
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentSession(meet.getMeetSessionKey())) {
                FloatingMeetController.getInstance().show();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + meet.getMeetSessionKey());
        // A meet without a session key cannot be joined, so it is ignored before any progress is
        // shown.
        if (TextUtils.isEmpty(meet.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().joinMeet(meet.getMeetSessionKey(), new JoinListener() {
            @Override
            public void onError5(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoinStatus(JoinStatus status) {
            }

            // The meet id is passed to showErrorMessage, as in startMeetNow; onJoinStatus updates
            // are ignored.
            @Override
            public void onJoinCompleted(String meetId) {
                if (view != null) {
                    view.showErrorMessage(meetId);
                    view.hideProgress();
                }
            }
        }, null);
    }

    @Override
    public void initialize(Void context) {
        this.meetInteractor = createMeetInteractor();
        meetInteractor.setListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void getTitle() {
        updateTitle(selectedDate);
    }

    /**
     * On success the session is stored in CallSessionManager before the view is told to show the
     * audio call; on error only the progress is hidden.
     */
    @Override
    public void joinAudioCall(final UserBinder meet) {
        if (view != null) {
            view.showProgress();
        }
        MeetImpl meetImpl = new MeetImpl(meet);
        LiveMeetManager.getInstance().joinAudioCall(meetImpl, new ApiCallback<CallSession>() {

            @Override
            public void onCompleted(CallSession session) {
                Log.i(TAG, "joinAudioCall: completed");
                CallSessionManager.getInstance().setSession(session);
                if (view != null) {
                    view.hideProgress();
                    view.showAudioCall(meet);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }

            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        switch (payload.getType()) {
            case 146: {
                if (view != null) {
                    view.updateMeets(null);
                }
                break;
            }
            case 147: {
                if (view != null) {
                    view.updateMeets(null);
                }
                break;
            }
        }
    }

    @Override
    public void startTimer() {
        // Runs refreshView every five minutes, first after five minutes (5 * 60 * 1000 = 300000
        // ms), on the Timer's own thread; calling again while a timer exists does nothing.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshView();
                }
            }, 5 * 60 * 1000, 5 * 60 * 1000);
        }

    }

    @Override
    public long getRangeEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 30);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }
}
