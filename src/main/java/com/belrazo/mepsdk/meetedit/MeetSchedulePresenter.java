/*
 * Drives the screen that schedules new meets and edits or removes meets and single occurrences of
 * a recurring series. The view calls submitMeet, updateMeet or onMenuAction, which choose a path
 * and start asynchronous interactor requests. Each request raises the shared pendingRequests
 * counter, and onRequestFinished reports the result and closes the view only when the last pending
 * request succeeds; failures just hide progress. Series changes rebuild a MeetInfo from the
 * series' original meet and resend it with a new exclusion list, start time or rule. init must run
 * before attachView, and cleanup undoes init's EventBus registration.
 */
package com.belrazo.mepsdk.meetedit;

import android.text.TextUtils;

import com.google.ical.values.DateTimeValueImpl;
import org.apache.commons.lang3.time.DateUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.BoardItemInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.EventHandler;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.mepsdk.calendar.TimeZoneInfo;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.mepsdk.util.TimeZoneUtil;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MeetSchedulePresenter implements MeetEditContract {
    private static final String TAG = "MeetSchedulePresenter";
    /**
     * Null while no screen is attached. Every callback checks it because results can arrive after
     * detachView.
     */
    private MeetView view;
    /**
     * The meet being edited. Null means a new meet is being scheduled, which updateMeet routes to
     * scheduleMeet.
     */
    private UserBinder meet;
    /**
     * The meet handed to the view by onRequestFinished once all requests finish, and then cleared.
     * A successful scheduleMeet sets it, and so does updateMeetInfo with addMe.
     */
    private UserBinder pendingMeet;
    /**
     * The board id that new meets are scheduled against. For an existing meet, init replaces the
     * constructor's value with that meet's original board id.
     */
    private String meetId;
    private final BoardItemInteractor meetInteractor = new MeetInteractorImpl();
    private BoardInteractor3 binderInteractor;
    /**
     * The last list fetched by reloadMembers2, stored after the view has been shown it.
     */
    private List<Member> members;//current members
    private final BinderSessionInteractor meetSettings = SessionManager.getInstance();
    /**
     * Count of in-flight requests shared by every path. It is raised before each request and
     * lowered on each result. Reaching zero or below on success closes the view; on failure it
     * only hides progress.
     */
    private AtomicInteger pendingRequests = new AtomicInteger(0);
    private PresenceManager presenceManager = CoreSdk.getInstance().getPresenceManager();
    /**
     * Passed to view.onMeetDeleted when everything finishes. Menu actions set it to true;
     * submitMeet and updateMeet set it to false.
     */
    private boolean deleting = false;
    /**
     * When set, onRequestFinished posts an ActionPayload of type 206 carrying the meet after
     * closing the view.
     */
    private boolean notifyOnFinish = false;

    /**
     * A new meet scheduled from a chat has the chat as its original board.
     */
    public MeetSchedulePresenter(String originalBoardId) {
        this.meetId = originalBoardId;
    }

    /**
     * exclude this meet
     */
    private void excludeOccurrence() {
        // The occurrence id is built from the scheduled start as read in the meet's own timezone,
        // so its date and clock fields follow the series' schedule rather than the device's zone.
        TimeZoneInfo timeZoneInfo = TimeZoneUtil.createTimeZoneInfo(meet.getMeetTimezone());
        Calendar originalStartTime = new GregorianCalendar(timeZoneInfo.getTimeZone());
        originalStartTime.setTimeInMillis(meet.getScheduledStartTime());
        // Calendar months are zero-based, hence the +1 for the one-based month this value takes.
        DateTimeValueImpl meetRecurId = new DateTimeValueImpl(originalStartTime.get(Calendar.YEAR),
                originalStartTime.get(Calendar.MONTH) + 1, originalStartTime.get(Calendar.DATE),
                originalStartTime.get(Calendar.HOUR_OF_DAY), originalStartTime.get(Calendar.MINUTE),
                originalStartTime.get(Calendar.SECOND));
        // Exclusions form a comma-separated list. With none yet, the new id becomes the whole
        // list; otherwise it is appended, so an existing "A" becomes "A,B".
        String exdate = meet.getExdate();
        if (TextUtils.isEmpty(exdate))
            exdate = meetRecurId.toString();
        else
            exdate += "," + meetRecurId.toString();

        // The series' current fields are resent unchanged except the join URL field. buildMeetInfo
        // fills that field from the exdate, and here it carries the extended list.
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setJoinUrl(exdate);
        updateMeetInfo(meetInfo, null, false);
    }

    /**
     * update meet info
     *
     * @param meetInfo
     * @param invitees
     */
    private void updateMeetInfo(MeetInfo meetInfo, List<ContactInfo> invitees, boolean addMe) {
        // With addMe, the meet shown after completion is the series' original meet for a recurring
        // occurrence, or else the meet itself. Without addMe, pendingMeet is left alone, so a meet
        // set by a concurrent scheduleMeet survives.
        if (addMe) {
            if (meet.isRecurringMeet())
                pendingMeet = meet.getOriginalRecurrentMeet();
            else
                pendingMeet = meet;
        }
        // Counted before sending so that onRequestFinished in the success callback balances it.
        // The update is applied to the edited meet under its original board id.
        pendingRequests.incrementAndGet();
        meetInteractor.createItem(meet, meet.getMeetOriginalBoardId(),
                meetInfo.getTopic(),
                meetInfo.getStartTime().getTime(),
                meetInfo.getEndTime().getTime(),
                meetInfo.getRawTitle(),
                meetInfo.getAgenda(),
                meetInfo.isRecorded(),
                meetInfo.getAccessCode(),
                meetInfo.getJoinUrl()
                , new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder meet) {
                        // Invitations go out only after the update succeeds. inviteContacts counts
                        // its own request before this one is finished, so the view stays open
                        // until the invite also returns.
                        if (invitees != null && !invitees.isEmpty()) {
                            inviteContacts(invitees);
                        }
                        onRequestFinished();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, message);
                        // A failure hides progress only when nothing else is pending. The view
                        // stays open and no completion is reported.
                        if (pendingRequests.decrementAndGet() <= 0) {
                            if (view != null)
                                view.hideProgress();
                        }
                    }
                });
    }

    /**
     * update start time
     */
    private void updateFromDate() {
        // The new series start is getNextOccurrenceDate's result, or getNextDay's when that is
        // null.
        Date repeatStartDate = MeetRecurrenceUtil.getNextOccurrenceDate(meet);
        if (repeatStartDate == null)
            repeatStartDate = MeetRecurrenceUtil.getNextDay(meet);
        // The meet's length is kept: a meet lasting 1,800,000 ms that now starts at T ends at T +
        // 1,800,000.
        long duration = meet.getScheduledEndTime() - meet.getScheduledStartTime();
        Date endDate = new Date(repeatStartDate.getTime() + duration);
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setStartTime(repeatStartDate);
        meetInfo.setEndTime(endDate);
        updateMeetInfo(meetInfo, null, false);
    }

    /**
     * Used when the user is not the owner. Only member removal and invitations happen, and no meet
     * fields are sent.
     */
    private void finishSave(MeetInfo meetInfo, List<ContactInfo> newMembers, List<ContactInfo> invitees, List<Member> removedMembers) {
        if (removedMembers != null && !removedMembers.isEmpty()) {
            removeMembers(meetInfo, newMembers, invitees,removedMembers);
        }
        if (invitees != null && !invitees.isEmpty()) {
            inviteContacts(invitees);
        }
        // removeMembers and inviteContacts count their requests synchronously, so the view closes
        // here only when no request is in flight. Otherwise onRequestFinished closes it later.
        if (pendingRequests.get() <= 0 && view != null) {
            view.hideProgress();
            view.onClose();
        }
    }

    private void onRequestFinished() {
        // Runs on each successful result. Only the result that brings the counter to zero reports
        // deletion, shows pendingMeet once, closes the view and, if notifyOnFinish is set, posts
        // the event.
        if (pendingRequests.decrementAndGet() <= 0) {
            if (view != null) {
                view.hideProgress();
                view.onMeetDeleted(deleting);
                if (pendingMeet != null) {
                    view.showUpdatedMeet(pendingMeet);
                    pendingMeet = null;
                }
                view.onClose();
                if (notifyOnFinish) {
                    ActionPayload action = new ActionPayload(meet, 206);
                    EventBus.getDefault().post(action);
                }
            }
        }
    }

    /**
     * Reads from the series' original meet, not the occurrence, so updates apply to the whole
     * series. Field mapping used by the update calls: the rule goes into the access code, the
     * timezone into the title, the exdate into the join URL, and the recorded flag comes from
     * binderInteractor.isLoggedIn(). That means binderInteractor must be set.
     */
    private MeetInfo buildMeetInfo() {
        UserBinder currentMeet = meet.getOriginalRecurrentMeet();
        MeetInfo info = new MeetInfo();
        info.setTopic(currentMeet.getMeetTopic());
        info.setAgenda(currentMeet.getAgenda());
        info.setStartTime(new Date(currentMeet.getScheduledStartTime()));
        info.setEndTime(new Date(currentMeet.getScheduledEndTime()));
        info.setAccessCode(currentMeet.getRrule());
        info.setTitle(currentMeet.getMeetTimezone());
        info.setJoinUrl(currentMeet.getExdate());
        info.setRecurring(true);
        info.setRecorded(binderInteractor.isLoggedIn());
        return info;
    }

    /**
     * Replaces the cached members and shows them. The fetch is skipped once cleanup has cleared
     * binderInteractor, and an error leaves the previous list in place.
     */
    private void reloadMembers2() {
        Log.d(TAG, "reloadMembers()");
        if (binderInteractor != null) {
            binderInteractor.fetchRecentContacts(new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    Log.d(TAG, "reloadMembers onCompleted");
                    if (view != null) {
                        view.showMembers(members);
                    }
                    MeetSchedulePresenter.this.members = members;
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "reloadMembers error, errorCode={}, messge={}", errorCode, message);
                }
            });
        }
    }

    /**
     * remove members from specified recent members
     *
     * @param meetInfo
     * @param newMembers
     * @param invitees
     * @param removedMembers
     */
    private void removeMembers(MeetInfo meetInfo,List<ContactInfo> newMembers,List<ContactInfo> invitees, List<Member> removedMembers) {
        // Each removal is its own counted request, and nothing is sent while binderInteractor is
        // null. meetInfo, newMembers and invitees are not read here.
        for (Member member : removedMembers) {
            if (binderInteractor != null) {
                pendingRequests.incrementAndGet();
                binderInteractor.removeContact(member, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void o) {
                        Log.d(TAG, "removeMember success");
                        onRequestFinished();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "removeMember errorCode{} message{}", errorCode, message);
                        if (pendingRequests.decrementAndGet() <= 0) {
                            if (view != null)
                                view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    // schedule a meet
    private void scheduleMeet(MeetInfo meetInfo, List<ContactInfo> members, String binderId) {
        if (meetInteractor == null || meetInfo == null) {
            return;
        }
        // With a board id, one contact is left out of the session user limit check: five contacts
        // and a board id check four. A true result returns before anything is counted or sent.
        if (UsageLimitUtils.checkSessionUsersLimit(true, TextUtils.isEmpty(binderId) ? members.size() : (members.size() - 1)))
            return;
        // The duration passed is end minus start in milliseconds. A true result also returns
        // early.
        if (UsageLimitUtils.checkMeetDurationLimit((meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime())))
            return;
        pendingRequests.incrementAndGet();
        meetInteractor.createItemWithId(meetInfo.getTopic(),
                meetInfo.getStartTime().getTime(),
                meetInfo.getEndTime().getTime(),
                meetInfo.getRawTitle(), binderId,
                meetInfo.getAgenda(),
                meetInfo.isRecorded(),
                meetInfo.getAccessCode(), new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder meet) {
                        // The new meet becomes the one the view shows on completion.
                        pendingMeet = meet;
                        Log.i(TAG, "schedule onCompleted()");
                        if (members != null) {
                            List<String> emails = new ArrayList<>();
                            List<String> numbers = new ArrayList<>();
                            List<String> users = new ArrayList<>();
                            // Contact kinds are handled as follows. A Team or a team-type Member
                            // adds its team id, and an excluded Member is skipped. Any other
                            // contact adds its email, or failing that getTeamId2's value as a user
                            // id. The current user and null entries are skipped. Unlike
                            // inviteContacts, phone numbers are not used here.
                            for (ContactInfo contactInfo : members) {
                                if (contactInfo != null && !contactInfo.isMyself()) {
                                    if (contactInfo.getContact() instanceof Team) {
                                        users.add(((Team) contactInfo.getContact()).getTeamId());
                                    } else if (contactInfo.getContact() instanceof Member && ((Member) contactInfo.getContact()).isTeam()) {
                                        users.add(((Member) contactInfo.getContact()).getTeam().getTeamId());
                                    } else if (contactInfo.getContact() instanceof Member && ((Member) contactInfo.getContact()).isExcluded()) {
                                        // not invited
                                    } else {
                                        String email = contactInfo.getEmail();
                                        String number = contactInfo.getTeamId2();
                                        if (!TextUtils.isEmpty(email)) {
                                            emails.add(email);
                                        } else if (!TextUtils.isEmpty(number)) {
                                            numbers.add(number);
                                        }
                                    }
                                }
                            }
                            InviteesVO invitees = new InviteesVO();
                            invitees.setEmails(emails);
                            invitees.setUserIds(numbers);
                            invitees.setTeamIds(users);
                            if (meetInteractor != null) {
                                // The invite is counted before the outer onRequestFinished below.
                                // With one schedule and one invite, the counter goes 1, 2, 1, so
                                // the view closes only when the invite returns.
                                pendingRequests.incrementAndGet();
                                meetInteractor.inviteUsers(meet, null, invitees, new ResultCallback<Void>() {
                                    @Override
                                    public void onCompleted(Void aVoid) {
                                        onRequestFinished();
                                    }

                                    @Override
                                    public void onError(int errorCode, String message)
                                    {
                                        // A failed invite leaves the new meet in place and hides
                                        // progress only when nothing else is pending.
                                        if (pendingRequests.decrementAndGet() <= 0) {
                                            if (view != null)
                                                view.hideProgress();
                                        }
                                    }
                                });
                            }
                        }
                        onRequestFinished();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.i(TAG, "schedule onError(), errorCode={}, message={}", errorCode, message);
                        if (pendingRequests.decrementAndGet() <= 0) {
                            if (view != null)
                                view.hideProgress();
                        }
                        // Errors the usage-limit handler does not take are shown to the user as a
                        // toast with the server message.
                        if (!UsageLimitUtils.handleMeetError(errorCode))
                            UiUtils.showToast(BinderAppManager.getContext(), message);
                    }
                });
    }

    /**
     * update end date
     */
    private void updateRepeatEndDate() {
        // The end date comes from getLastOccurrenceDate, or from getPreviousDayEnd when that is
        // null.
        Date lastStartDate = MeetRecurrenceUtil.getLastOccurrenceDate(meet);
        if (lastStartDate == null)
            lastStartDate = MeetRecurrenceUtil.getPreviousDayEnd(meet);
        EventHandler eventHandler = BinderAppManager.getInstance().getEventHandler();
        // The rule string is parsed into a RepeatEntity, given the end date with end type 5, and
        // serialized back. The new rule travels in the access code field, which buildMeetInfo uses
        // for the rule.
        RepeatEntity entity = eventHandler.getProvider().toRepeatEntity(meet.getRrule());
        entity.setEndDate(lastStartDate);
        entity.setEndType(5);
        String rrule = eventHandler.getProvider().toRrule(entity);
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setAccessCode(rrule);
        updateMeetInfo(meetInfo, null, false);
    }

    @Override
    public void deleteMeet() {
        // Set before the request, and the view receives it on success. Errors are ignored and the
        // counter is not used, so onRequestFinished never runs on this path.
        deleting = true;
        if (meetInteractor != null && meet != null) {
            Log.i(TAG, "deleteNormalMeet");
            meetInteractor.reopenItem(meet, new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder object) {
                    if (view != null) {
                        view.onMeetDeleted(deleting);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    /**
     * Saves an edit of a recurring occurrence, with action choosing the scope. Action 10 schedules
     * the edit as a new meet and takes the occurrence out of the series. Action 20 schedules the
     * edit as a new meet and shortens the series' rule. Action 30 rewrites the series itself.
     */
    @Override
    public void submitMeet(MeetInfo meetInfo,List<ContactInfo> newMembers, List<ContactInfo> invitees, List<Member> removedMembers, int action) {
        deleting = false;
        if (meet != null && meetInteractor != null && meetInfo != null) {
            // Non-owners cannot change meet fields, so only member removal and invites are
            // applied.
            if (!meet.isOwner()) {
                finishSave(meetInfo,newMembers, invitees, removedMembers);
                return;
            }
            if (UsageLimitUtils.checkMeetDurationLimit((meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime())))
                return;

            if (view != null)
                view.showProgress();
            // The new meet gets no rule and an empty join URL field, so it is created as a single
            // meet with no exclusions.
            if (action == 10) {
                //exclude this meet
                //create new meet which start with new date
                meetInfo.setAccessCode(null);
                meetInfo.setJoinUrl("");
                //create a new meet
                scheduleMeet(meetInfo, newMembers, meetId);
                // The series is then changed by the same rules as onMenuAction's action 10. The
                // new meet and the series update each count a request, so the view closes only
                // after both succeed.
                boolean onlyOneMeet = MeetRecurrenceUtil.hasSingleOccurrence(meet);
                boolean originalMeet = MeetRecurrenceUtil.isSameMeet(meet);
                boolean lastMeet = MeetRecurrenceUtil.isLastOccurrenceSameDay(meet);
                Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", onlyOneMeet, originalMeet, lastMeet);
                if (onlyOneMeet) {
                    //do delete
                    if (originalMeet) {
                        notifyOnFinish = true;
                    }
                    excludeOccurrence();

                } else if (originalMeet) {
                    //delete this meet
                    //update meet from & to date
                    notifyOnFinish = true;
                    updateFromDate();
                } else if (lastMeet) {
                    updateRepeatEndDate();
                } else {
                    excludeOccurrence();
                }
            } else if (action == 20) {
                //exclude this meet
                //create new meet
                MeetRecurrenceUtil.clearEndDateIfPassed(meet.getRrule(), meetInfo);
                // The new meet and the shortened series are two counted requests; pendingMeet
                // becomes the new meet when it succeeds.
                scheduleMeet(meetInfo, newMembers, meetId);
                updateRepeatEndDate();
            } else if (action == 30) {
                // update existing recurring meet
                if (removedMembers != null && !removedMembers.isEmpty()) {
                    removeMembers(meetInfo,newMembers,invitees, removedMembers);
                }
                // Changing the start instant, the timezone (compared with the raw title) or the
                // rule empties the join URL field before sending.
                if ((meet.getScheduledStartTime() != meetInfo.getStartTime().getTime()) || (!TextUtils.equals(meet.getMeetTimezone(), meetInfo.getRawTitle())) || !TextUtils.equals(meet.getRrule(), meetInfo.getAccessCode())) {
                    meetInfo.setJoinUrl("");
                }
                // On a different day the edited times are sent as given. On the same day the
                // change is applied as an offset to the series' original times: moving a 10:00
                // occurrence to 10:30 adds 30 minutes to the original meet's start, and the end is
                // shifted by its own offset.
                if (!RelativeDateFormatter.isSameDay(meetInfo.getStartTime().getTime(), meet.getScheduledStartTime())) {
                    MeetRecurrenceUtil.clearEndDateIfPassed(meet.getRrule(), meetInfo);
                } else {
                    long startTime = meetInfo.getStartTime().getTime() - meet.getScheduledStartTime() + meet.getOriginalRecurrentMeet().getScheduledStartTime();
                    long endTime = meetInfo.getEndTime().getTime() - meet.getScheduledEndTime() + meet.getOriginalRecurrentMeet().getScheduledEndTime();
                    meetInfo.setStartTime(new Date(startTime));
                    meetInfo.setEndTime(new Date(endTime));
                    MeetRecurrenceUtil.clearEndDateIfPassed(meet.getRrule(), meetInfo);
                }
                notifyOnFinish = true;
                // addMe makes the series' original meet the one shown after completion. Invitees
                // are sent only after the update succeeds.
                updateMeetInfo(meetInfo, invitees, true);
            }
        }
    }

    @Override
    public boolean canEdit() {
        // Editing needs both the current user's right to start meets and meetings enabled for the
        // group.
        if ((!meetSettings.getCurrentUser().canStartMeet()) || !CoreSdk.getInstance().getGroupManager().getGroup().isMeetingEnabled()) {
            return false;
        }
        return true;
    }

    @Override
    public void onMenuAction(int action) {
        // Every menu action reports deletion as true to the view.
        deleting = true;
        if (action == 10) {
            boolean onlyOneMeet = MeetRecurrenceUtil.hasSingleOccurrence(meet);
            boolean originalMeet = MeetRecurrenceUtil.isSameMeet(meet);
            boolean lastMeet = MeetRecurrenceUtil.isLastOccurrenceSameDay(meet);
            Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", onlyOneMeet, originalMeet, lastMeet);
            // The checks run in this order. A single occurrence is excluded, and the event is
            // posted if it is also the original meet. Otherwise the original meet has the series
            // start moved forward. Otherwise the last occurrence shortens the series' rule. Any
            // other occurrence is excluded.
            if (onlyOneMeet) {
                //do delete
                if (originalMeet) {
                    notifyOnFinish = true;
                }
                excludeOccurrence();
            } else if (originalMeet) {
                //delete this meet
                //update meet from & to date
                notifyOnFinish = true;
                updateFromDate();
            } else if (lastMeet) {
                updateRepeatEndDate();
            } else {
                excludeOccurrence();
            }
        } else if (action == 20) {
            // Shortens the series' rule without creating a new meet.
            updateRepeatEndDate();
        } else if (action == 30) {
            deleteMeet();
        }
    }

    @Override
    public void initialize(UserBinder meet) {
        init(meet);
    }

    @Override
    public void init(UserBinder meet) {
        // cleanup undoes this registration. greenrobot EventBus rejects a second register of the
        // same subscriber, so init must not run twice without cleanup in between.
        EventBus.getDefault().register(this);
        this.meet = meet;
        // Created before the null check so that attachView and the member reload also work for a
        // new meet. attachView reads it, so init must run first.
        this.binderInteractor = new FileInteractor2();
        if (meet == null) {
            // a new meet: nothing to load yet
            return;
        }
        // Overrides the constructor's board id with the meet's original board.
        this.meetId = meet.getMeetOriginalBoardId();
        // Loads capabilities for the meet's session; both results are ignored.
        UserCapInteractorImpl.getInstance().loadCapabilities(meet.getMeetSessionKey(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {

            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    @Override
    public boolean isOrganizer() {
        return this.meet.isConversation();
    }

    /**
     * The invite screen's private-meeting option: the org's, as the running meet's invite passes it.
     */
    @Override
    public boolean getInviteOption() {
        return CoreSdk.getInstance().getGroupManager().getGroup().isPrivateMeetEnabled();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        // Releases both interactors. binderInteractor is nulled, so reloadMembers2 skips its fetch
        // afterwards.
        meetInteractor.cleanup();
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void addContacts(List<ContactInfo> contacts) {
        // Presence is queried only for contacts holding a User2. On success the whole list goes to
        // the view, so other contacts are shown without a fresh status. A null or empty list does
        // nothing.
        if (contacts != null && contacts.size() > 0) {
            List<User2> users = new ArrayList<>();
            for (ContactInfo info : contacts) {
                if (info.getContact() instanceof User2) {
                    users.add((User2) info.getContact());
                }
            }
            presenceManager.queryStatuses(users, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void o) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (view != null) {
                        view.showPresence(contacts);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Sends one invite request per call. Nothing is sent when contacts is null or there is no
     * meet.
     */
    public void inviteContacts(List<ContactInfo> contacts) {
        if (contacts != null && meet != null) {
            List<String> emails = new ArrayList<>();
            List<String> users = new ArrayList<>();
            List<String> teams = new ArrayList<>();
            List<String> numbers = new ArrayList<>();

            // The order for each contact is: a team id for a Team or a team-type Member, else
            // getTeamId2's value as a user id, else the email, else the phone number. The current
            // user, null entries and contacts with none of these are skipped.
            for (ContactInfo contactInfo : contacts) {
                if (contactInfo != null && !contactInfo.isMyself()) {
                    if (contactInfo.getContact() instanceof Team) {
                        teams.add(((Team) contactInfo.getContact()).getTeamId());
                    } else if (contactInfo.getContact() instanceof Member && ((Member) contactInfo.getContact()).isTeam()) {
                        teams.add(((Member) contactInfo.getContact()).getTeam().getTeamId());
                    } else {
                        String email = contactInfo.getEmail();
                        String user = contactInfo.getTeamId2();
                        String number = contactInfo.getPhoneNumber();
                        if (!TextUtils.isEmpty(user)) {
                            users.add(user);
                        } else if (!TextUtils.isEmpty(email)) {
                            emails.add(email);
                        } else if (!TextUtils.isEmpty(number)) {
                            numbers.add(number);
                        }
                    }
                }
            }
            InviteesVO invitees = new InviteesVO();
            invitees.setEmails(emails);
            invitees.setUserIds(users);
            invitees.setTeamIds(teams);
            invitees.setPhoneNumbers(numbers);
            // Counted before sending, so a caller's own onRequestFinished cannot close the view
            // before this invite returns.
            pendingRequests.incrementAndGet();
            meetInteractor.inviteUsers(meet, null, invitees, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void object) {
                    Log.d(TAG, "inviteToMeet success");
                    onRequestFinished();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "inviteToMeet errorCode{} message{}", errorCode, message);
                    if (pendingRequests.decrementAndGet() <= 0) {
                        if (view != null)
                            view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public boolean isReady() {
        return isAutoRecordEnabled();
    }

    /**
     * Whether new meets start recording: the org's setting, as the meet requests read it.
     */
    @Override
    public boolean isAutoRecordEnabled() {
        return CoreSdk.getInstance().getGroupManager().getGroup().isStartWithRecording();
    }

    @Override
    public void attachView(MeetView meetView) {
        this.view = meetView;
        // The listener refreshes meet info on progress, errors, warnings and online changes. It
        // reloads members on an online change and on any add, remove or load, and closes the view
        // when the binder is cleared. A new listener is registered on each attach.
        binderInteractor.registerStateListener(new BoardInteractor3.StateListener() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onResumed() {

            }

            @Override
            public void onProgress(int progress, String message) {
                if (view != null) {
                    view.showMeetInfo(meet, binderInteractor.isLoggedIn());
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.showMeetInfo(meet, binderInteractor.isLoggedIn());
                }
            }

            @Override
            public void onWarning(int warningCode, String message) {
                if (view != null) {
                    view.showMeetInfo(meet, binderInteractor.isLoggedIn());
                }
            }

            @Override
            public void onFinished2() {

            }

            @Override
            public void onOnlineChanged(boolean online) {
                if (view != null) {
                    view.showMeetInfo(meet, binderInteractor.isLoggedIn());
                }
                reloadMembers2();
            }

            @Override
            public void onCleared() {
                Log.d(TAG, "onBinderDeleted");
                if (view != null) {
                    view.onClose();
                }
            }

            @Override
            public void onItemsAdded(List<Member> list) {
                reloadMembers2();
            }

            @Override
            public void onItemsRemoved(List<Member> list) {
                reloadMembers2();
            }

            @Override
            public void onItemsLoaded(List<Member> list) {
                reloadMembers2();
            }

            @Override
            public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {
            }

            @Override
            public void onMemberUpdated(Member member, long l) {
            }
        });
        // Details are fetched only for an existing meet; the results come back through the
        // listener.
        if (meet != null) {
            binderInteractor.fetchBinderDetails(meet, null);
        }
    }

    @Override
    public boolean isMeetInfoChanged(MeetInfo meetInfo) {
        // Compares against the occurrence's own fields, unlike buildMeetInfo, which reads the
        // series' original meet. Dates are compared by instant with DateUtils.isSameInstant, and
        // strings with TextUtils.equals, so null equals null.
        Date startTime = new Date(meet.getScheduledStartTime());
        Date endTime = new Date(meet.getScheduledEndTime());
        String agenda = meet.getAgenda();
        // The recorded flag is compared with binderInteractor.isLoggedIn(), the same source
        // buildMeetInfo uses.
        boolean recurred = binderInteractor.isLoggedIn();
        boolean changed = !TextUtils.equals(meetInfo.getTopic(), meet.getName()) ||
                !DateUtils.isSameInstant(meetInfo.getStartTime(), startTime) ||
                !DateUtils.isSameInstant(meetInfo.getEndTime(), endTime) ||
                !TextUtils.equals(agenda, meetInfo.getAgenda()) ||
                recurred != meetInfo.isRecorded() ||
                !TextUtils.equals(meetInfo.getAccessCode(), meet.getRrule()) ||
                !TextUtils.equals(meetInfo.getRawTitle(), meet.getMeetTimezone());
        return changed;
    }

    @Subscribe
    public void onSubscribeEvent(ActionPayload event) {
        // Event type 194 closes the screen and other types are ignored. Delivery depends on the
        // registration made in init.
        if (event.getType() == 194) {
            if (view != null) {
                view.onClose();
            }
        }
    }

    @Override
    public void saveMeet(MeetInfo meetInfo, List<ContactInfo> newMembers, List<ContactInfo> invitees, List<Member> removedMembers) {
        updateMeet(meetInfo, newMembers, invitees, removedMembers);
    }

    @Override
    public void updateMeet(MeetInfo meetInfo, List<ContactInfo> newMembers, List<ContactInfo> invitees, List<Member> removedMembers) {
        deleting = false;
        // No meet means a new one, which is scheduled against meetId, the board id given to the
        // constructor.
        if (meet == null) {
            scheduleMeet(meetInfo, newMembers, meetId);
            return;
        }
        if (meet != null && meetInteractor != null && meetInfo != null) {
            if (!meet.isOwner()) {
                finishSave(meetInfo, newMembers, invitees, removedMembers);
                return;
            }
            if (UsageLimitUtils.checkMeetDurationLimit((meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime())))
                return;
            if (view != null)
                view.showProgress();
            MeetRecurrenceUtil.clearEndDateIfPassed(meetInfo.getAccessCode(), meetInfo);
            // An ended single meet that is given a rule is scheduled as a new meet instead of
            // being updated.
            if (meet.isMeetEnded() && !meet.isRecurringMeet() && !TextUtils.isEmpty(meetInfo.getAccessCode())) {
                scheduleMeet(meetInfo, newMembers,meetId);
                return;
            }
            long from = meetInfo.getStartTime().getTime();
            long to = meetInfo.getEndTime().getTime();
            if (removedMembers != null && !removedMembers.isEmpty()) {
                removeMembers(meetInfo,newMembers, invitees,removedMembers);
            }
            // Unlike updateMeetInfo, this path does not set pendingMeet, so the view closes
            // without showUpdatedMeet unless another path set it.
            pendingRequests.incrementAndGet();
            meetInteractor.createItem(meet, meet.getMeetOriginalBoardId(),
                    meetInfo.getTopic(),
                    from,
                    to,
                    meetInfo.getRawTitle(),
                    meetInfo.getAgenda(),
                    meetInfo.isRecorded(),
                    meetInfo.getAccessCode(),
                    meetInfo.getJoinUrl()
                    , new ResultCallback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder meet) {
                            if (invitees != null && !invitees.isEmpty()) {
                                inviteContacts(invitees);
                            }
                            onRequestFinished();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, message);
                            if (pendingRequests.decrementAndGet() <= 0) {
                                if (view != null)
                                    view.hideProgress();
                            }
                        }
                    });
        }
    }

    /**
     * The display name of the meet's owner; a new meet's is the current user's.
     */
    @Override
    public String getOwnerName() {
        return meet != null ? meet.getInnerBoard().getOwner().getName() : meetSettings.getCurrentUser().getName();
    }

    @Override
    public String getMeetId() {
        if (!TextUtils.isEmpty(meetId)) {
            Board meetBoard = new Board();
            meetBoard.setObjectId(meetId);
            return meetBoard.getName();
        }
        return "";
    }
}
