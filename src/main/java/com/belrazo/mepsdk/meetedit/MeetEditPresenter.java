/*
 * Drives a screen that edits an existing meeting, using two interactors to watch the meeting's
 * board and to change the meeting. It pushes members, host and record lists to a MeetEditView.
 * init must run first, because it creates the item interactor (with this class as its listener)
 * and the board interactor that later methods use. setMeet then stores the meeting in baseObject
 * and starts the membership check and state listening. Menu actions reach the recurrence edits,
 * which each build a MeetInfo from the series' original meeting, change one part and send it
 * through updateMeetInfo; cleanup releases and nulls both interactors.
 */
package com.belrazo.mepsdk.meetedit;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.MeetFile;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.BoardItemInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.EventHandler;
import com.belrazo.binder.ui.flow.BaseFlowPresenter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MeetEditPresenter extends BaseFlowPresenter<MeetEditView, UserBinder>
    implements BoardItemInteractor.ItemListener {

    static final String TAG = "MeetEditPresenter";
    /*============================ Interactors =======================*/
    private BoardItemInteractor meetInteractor;
    /**
     * Board interactor created in init and set to null in cleanup; it supplies records, contacts,
     * the current user and board state events.
     */
    private BoardInteractor3 binderInteractor2;

    /**
     * Starts from the series' original recurring meeting rather than the current occurrence. The
     * recurrence rule travels in the access-code slot and the excluded-date list in the join-URL
     * slot, and updateMeetInfo passes both slots on to createItem. Callers overwrite one slot or
     * the times before sending.
     */
    private MeetInfo buildMeetInfo() {
        UserBinder meet = baseObject.getOriginalRecurrentMeet();
        MeetInfo meetInfo = new MeetInfo();
        meetInfo.setTopic(meet.getMeetTopic());
        meetInfo.setAgenda(meet.getAgenda());
        meetInfo.setStartTime(new Date(meet.getScheduledStartTime()));
        meetInfo.setEndTime(new Date(meet.getScheduledEndTime()));
        meetInfo.setAccessCode(meet.getRrule());
        meetInfo.setTitle(meet.getMeetTimezone());
        meetInfo.setJoinUrl(meet.getExdate());
        meetInfo.setRecurring(true);
        meetInfo.setRecorded(binderInteractor2.isLoggedIn());
        return meetInfo;
    }

    /**
     * Decides whether to subscribe to live board updates: a non-member, when the inherited binder
     * field is null, gets a one-time static fill of the view instead.
     */
    private void checkMembership() {
        if (null == baseObject) {
            Log.w(TAG, "onBinderLoadSuccess: no base object!");
            return;
        }
        //check if current user is already a member of this binder
        boolean isMember = false;
        List<Member> members = baseObject.getInnerBoard().getMembers();
        for (Member member: members) {
            // Looked up for each member; if there is no current user, nothing matches and isMember
            // stays false.
            OrgMember info = SessionManager.getInstance().getCurrentUser();
            if (info != null && member.getUserId().equals(info.getUserId())) {
                isMember = true;
                break;
            }
        }

        // Non-member path: members, owner and records are read straight from baseObject's board,
        // with no listener and no fetch.
        if (!isMember && binder == null) {
            if (view != null) {
                view.showMembers(baseObject.getInnerBoard().getMembers());
                view.setHost(baseObject.getInnerBoard().getOwner());
                view.showRecords(this.getRecordList(), baseObject.getInnerBoard().isExceptionMeet());
            }
            return;
        }
        // Only started, resumed and online changes refresh the view, and a cleared board closes
        // it; all other state and member events are ignored.
        binderInteractor2.registerStateListener(new BoardInteractor3.StateListener() {

            @Override
            public void onStarted() {
                Log.d(TAG, "onBinderUpdated");

                refreshView();
            }

            @Override
            public void onProgress(int action, String details) {

            }

            @Override
            public void onFinished2() {

            }

            @Override
            public void onError2(int error, String message) {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onWarning(int error, String message) {

            }

            @Override
            public void onCleared() {
                Log.d(TAG, "onBinderDeleted");

                if (null != view) {
                    view.onClose();
                }
            }

            @Override
            public void onResumed() {
                Log.d(TAG, "onBinderUpToDate");

                refreshView();
            }

            @Override
            public void onOnlineChanged(boolean online) {
                refreshView();
            }

            @Override
            public void onItemsLoaded(List<Member> boardMembers) {
            }

            @Override
            public void onItemsAdded(List<Member> newMembers) {
            }

            @Override
            public void onItemsRemoved(List<Member> oldMembers) {
            }

            @Override
            public void onMemberUpdated(Member member, long myRole) {
            }

            @Override
            public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {
            }
        });

        // Starts the detail load whose state events reach the listener registered just above.
        binderInteractor2.fetchBinderDetails(baseObject, null);

    }

    /*============================ Private methods =======================*/
    private BoardItemInteractor createInteractor() {
        return new MeetInteractorImpl();
    }

    /*============================ Private methods =======================*/
    private void refreshView() {
        // The member load is asynchronous, so showMembers may arrive after refreshUi and
        // showRecords below.
        this.loadMembers();
        if (null != view) {
            view.refreshUi();
            view.showRecords(this.getRecordList(), binderInteractor2.isLoggedIn());
            view.setHost(binderInteractor2.getCurrentUser().getOwner());
        }
    }

    private void loadMembers() {
        if (null != binderInteractor2) {
            // Errors are ignored, so the member list shown earlier stays on screen.
            binderInteractor2.fetchAllContacts(new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    if (view != null) {
                        view.showMembers(members);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    private void setRepeatEndDate() {
        // Falls back to the end of the previous day when the utility finds no last occurrence.
        Date lastOccurenceTime = MeetRecurrenceUtil.getLastOccurrenceDate(baseObject);
        if (null == lastOccurenceTime) {
            lastOccurenceTime = MeetRecurrenceUtil.getPreviousDayEnd(baseObject);
        }
        final EventHandler eventHandler = BinderAppManager.getInstance().getEventHandler();
        // The rule is parsed from this occurrence's own rrule, while the other MeetInfo fields
        // come from the original meeting through buildMeetInfo.
        RepeatEntity repeatEntity = eventHandler.getProvider().toRepeatEntity(baseObject.getRrule());
        repeatEntity.setEndDate(lastOccurenceTime);
        repeatEntity.setEndType(5);
        String newRrule = eventHandler.getProvider().toRrule(repeatEntity);
        MeetInfo meetInfo = this.buildMeetInfo();
        // Replaces the series rule with the one carrying the new end date; times and excluded
        // dates stay as in the original meeting.
        meetInfo.setAccessCode(newRrule);
        this.updateMeetInfo(meetInfo);
    }

    private void clearListener() {
        if (null != meetInteractor) {
            meetInteractor.retrieveAllItems(null);
        }
    }

    private void appendOccurrenceDate() {
        // Uses the device's default time zone to split the scheduled start into fields.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(baseObject.getScheduledStartTime());
        // Calendar.MONTH counts from 0, so a March start gives 2 and is passed on as 3.
        com.google.ical.values.DateTimeValueImpl meetDate = new com.google.ical.values.DateTimeValueImpl(calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        String dates = baseObject.getExdate();
        // With no excluded dates the value is just this date; with existing dates "A" it becomes
        // "A," followed by this date.
        String exDates = TextUtils.isEmpty(dates) ? meetDate.toString() : dates + "," + meetDate.toString();

        MeetInfo meetInfo = this.buildMeetInfo();
        meetInfo.setJoinUrl(exDates);
        this.updateMeetInfo(meetInfo);
    }

    private void updateMeetInfo(MeetInfo meetInfo) {
        // Checked before the asynchronous call, so the result reflects baseObject as it was when
        // the update was sent.
        final boolean sameMeet = MeetRecurrenceUtil.isSameMeet(baseObject);
        if (null != view) {
            view.showProgress();
        }
        // Writes to the meeting's original board id, with the rule and excluded dates passed in
        // the access-code and join-URL slots of MeetInfo.
        meetInteractor.createItem(baseObject, baseObject.getMeetOriginalBoardId(),
            meetInfo.getTopic(), meetInfo.getStartTime().getTime(), meetInfo.getEndTime().getTime(),
            meetInfo.getRawTitle(), meetInfo.getAgenda(), meetInfo.isRecorded(),
            meetInfo.getAccessCode(), meetInfo.getJoinUrl(), new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder meet) {
                    if (sameMeet) {
                        // Type 206 returns to this presenter's own onSubscribeEvent, which closes
                        // the view when the target is this meeting.
                        EventBus.getDefault().post(
                            new ActionPayload(baseObject, 206));
                    }
                    if (view != null) {
                        view.hideProgress();
                        view.onOperationDone();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On failure the progress indicator is hidden, but onOperationDone is not
                    // called, so the screen stays open.
                    Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });

    }

    private void moveMeetTime() {
        Date nextOcDate = MeetRecurrenceUtil.getNextOccurrenceDate(baseObject);
        if (null == nextOcDate) {
            nextOcDate = MeetRecurrenceUtil.getNextDay(baseObject);
        }
        // Keeps the original duration: a 10:00–11:00 meeting spans 3,600,000 ms, so a next start
        // of 10:00 gives an end of 11:00.
        Date newEndTime = new Date(nextOcDate.getTime() + (
            baseObject.getScheduledEndTime() - baseObject.getScheduledStartTime()));
        MeetInfo meetInfo = this.buildMeetInfo();
        meetInfo.setStartTime(nextOcDate);
        meetInfo.setEndTime(newEndTime);
        this.updateMeetInfo(meetInfo);
    }

    /*============================ View methods =======================*/
    List<PageResource> getRecordList() {
        // Returns an empty list once cleanup has nulled the interactor, so views can still be
        // refreshed after release.
        return null != binderInteractor2 ? binderInteractor2.getBinders() : new ArrayList<PageResource>();
    }

    public void searchMeets(String keyword) {
        // Results go straight to the view; errors are dropped and the previous results stay shown.
        LiveMeetManager.getInstance().getMeetTelConf(keyword, new ResultCallback<List<MeetFile>>() {
            @Override
            public void onCompleted(List<MeetFile> meetFiles) {
                if (view != null) {
                    view.showSearchResults(meetFiles);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /*============================ Public methods =======================*/
    @Override
    public void onBindersLoaded2(List<Feed> feeds) {
        super.onBindersLoaded2(feeds);
        if (feeds == null || feeds.isEmpty()) {
            return;
        }
        // Only the first feed of a batch is checked, and a refresh happens for types 801 and 806
        // only.
        Feed feed = feeds.get(0);
        if (feed != null) {
            int type = feed.getType();
            if (type == 801 || type == 806) {
                refreshView();
            }
        }
    }

    /**
     * Sends the meeting to reopenItem; the view hears only of success, and errors leave it
     * unchanged.
     */
    public void deleteMeet() {
        if (null == meetInteractor || null == baseObject) {
            return;
        }
        Log.i(TAG, "deleteNormalMeet");
        meetInteractor.reopenItem(baseObject, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder completedMeet) {
                if (null != view) {
                    view.onOperationDone();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Looks up the record resource whose id equals the given value, then opens it; the token from
     * the open call is what onMemberRemoved receives.
     */
    public void removeMemberById(String userId) {
        if (null == binderInteractor2) {
            return;
        }
        List<PageResource> resources = binderInteractor2.getBinders();
        PageResource meetBinder = null;
        for (PageResource resource: resources) {
            if (userId.equals(resource.getId())) {
                meetBinder = resource;
                break;
            }
        }
        if (null == meetBinder) {
            return;
        }
        binderInteractor2.openBinder(meetBinder, new PreviewCallback() {
            @Override
            public void onSuccess(String token, String xmppJid, String sessionKey) {
                if (view != null) {
                    view.onMemberRemoved(token);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.onMemberRemoveFailed();
                }
            }
        });
    }

    /**
     * Completes the given meeting and closes the screen on success; a failure only hides progress.
     */
    public void saveMeetWithInvitees(UserBinder meet, InviteesVO newInvitees) {
        if (null != meetInteractor) {
            if (null != view) {
                view.showProgress();
            }
            meetInteractor.completeItem(meet, new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder userBinder) {
                    if (view != null) {
                        view.hideProgress();
                        view.onClose();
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
     * Ids 10, 20 and 30 select a recurrence-aware update, an end of the series rule, or
     * deleteMeet; any other id is ignored.
     */
    public void onMenuAction(int menuId) {
        if (menuId == 10) {
            this.updateByMeetType();
        } else if (menuId == 20) {
            this.setRepeatEndDate();
        } else if (menuId == 30) {
            this.deleteMeet();
        }
    }

    @Override
    public void onOnlineChanged(boolean online) {
        super.onOnlineChanged(online);
        // Re-runs the membership check after each connectivity change, so the subscribe-or-fill
        // choice is made again.
        checkMembership();
    }

    @Override
    public void onBackground() {
        super.onBackground();
    }

    /*============================ FlowPresenter methods =======================*/
    @Override
    public void init(BinderFlow flow) {
        // Calls the superclass's initialize, not this class's, because this class's initialize
        // calls init and the two would recurse without end.
        super.initialize(flow);

        meetInteractor = createInteractor();
        // Registering this presenter routes onItemsChanged, onItemsRemoved2 and onItemsAdded3 from
        // the meeting interactor back here.
        meetInteractor.setListener(this);

        binderInteractor2 = new FileInteractor2();
    }

    public void initialize(BinderFlow flow) {
        init(flow);
    }

    @Override
    public void cleanup() {
        super.cleanup();

        // Nulling the interactors makes the methods that null-check them return early after
        // cleanup.
        if (null != meetInteractor) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }

        if (null != binderInteractor2) {
            binderInteractor2.cleanup();
            binderInteractor2 = null;
        }
    }

    @Override
    public void attachView(MeetEditView view) {
        super.attachView(view);

        // Runs after the superclass attaches the view, calling retrieveAllItems on the meeting
        // interactor with a null argument.
        clearListener();
    }

    public void setMeet(UserBinder meet) {
        // init must already have run, because the member path of checkMembership uses
        // binderInteractor2 without a null check.
        this.baseObject = meet;
        checkMembership();
    }

    /**
     * Sends the meeting to deleteItem; both outcomes only hide progress, and nothing else on the
     * view changes.
     */
    public void updateMeetStatus(UserBinder meet) {
        if (null != meetInteractor) {
            if (null != view) {
                view.showProgress();
            }
            meetInteractor.deleteItem(meet, new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder meet) {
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

    /*============================ ItemInteractor methods =======================*/
    @Override
    public void onItemsChanged(List<UserBinder> entries) {
        // Stops at the first entry matching this meeting, so a batch causes at most one refresh.
        for (UserBinder entry: entries) {
            if (ConversationUtils.isSameChat(entry, baseObject)) {
                baseObject.resetCache();
                loadMembers();
                if (null != view) {
                    view.refreshUi();
                    view.showRecords(this.getRecordList(), binderInteractor2.isLoggedIn());
                }
                break;
            }
        }
    }


    /*============================ Event Susbcribe method =======================*/
    @Override
    @Subscribe
    public void onSubscribeEvent(ActionPayload e) {
        // Type 107 attaches a record to a meeting; type 206 closes the screen for this meeting;
        // other types are ignored.
        final int type = e.getType();
        if (type == 107) {
            UserBinder meet = (UserBinder) e.getTarget();
            Bundle extras = e.getExtras();
            if (null == extras) {
                return;
            }
            // The destination folder is optional; without it, a null folder is passed to
            // addBinderItem.
            BinderFolderVO destFolder = Parcels.unwrap(e.getExtras().getParcelable("BinderFolderVO"));
            BinderFolder folder = null != destFolder ? destFolder.toBinderFolder() : null;


            // A missing record id, missing extras or an unknown record ends handling without any
            // view update.
            String itemId = extras.getString("record_id");
            if (null == itemId) {
                return;
            }
            if (null == binderInteractor2) {
                return;
            }
            List<PageResource> resources = binderInteractor2.getBinders();
            PageResource recordBinder = null;
            for (PageResource resource : resources) {
                if (itemId.equals(resource.getId())) {
                    recordBinder = resource;
                    break;
                }
            }
            if (null == recordBinder) {
                return;
            }
            if (null != view) {
                view.showRecordUpdating();
            }
            // Adds the matched record to the event's target meeting, which need not be baseObject.
            binderInteractor2.addBinderItem(recordBinder, meet, folder, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.onEventSaved();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError3(errorCode, errorMsg);
                    }
                }
            });
        } else if (type == 206) {
            // Posted by updateMeetInfo after a successful edit of the original meeting.
            UserBinder userBinder = (UserBinder) e.getTarget();
            if (ConversationUtils.isSameChat(userBinder, baseObject)) {
                if (null != view) {
                    view.onClose();
                }
            }
        }
    }

    @Override
    public void onItemsRemoved2(List<UserBinder> entries) {
        // Closes the screen when this meeting is among the removed entries.
        for (UserBinder entry: entries) {
            if (ConversationUtils.isSameChat(entry, baseObject)) {
                if (null != view) {
                    view.onClose();
                }
                break;
            }
        }
    }

    /**
     * The checks are tried in order, and the first match wins. A series with one occurrence
     * excludes its date, even when it is also the original meeting. The original meeting moves to
     * the next occurrence. Otherwise the last occurrence on the same day ends the rule, and any
     * other occurrence excludes its date.
     */
    public void updateByMeetType() {
        boolean isOnlyOne = MeetRecurrenceUtil.hasSingleOccurrence(baseObject);
        boolean isOriginalMeet = MeetRecurrenceUtil.isSameMeet(baseObject);
        boolean isLastMeet = MeetRecurrenceUtil.isLastOccurrenceSameDay(baseObject);
        Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);
        if (isOnlyOne) {
            this.appendOccurrenceDate();
        } else if (isOriginalMeet) {
            this.moveMeetTime();
        } else if (isLastMeet) {
            this.setRepeatEndDate();
        } else {
            this.appendOccurrenceDate();
        }
    }

    @Override
    public void onItemsAdded3(List<UserBinder> entries) {

    }
}
