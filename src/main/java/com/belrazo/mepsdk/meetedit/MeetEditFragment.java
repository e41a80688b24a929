/*
 * Lets a user edit an existing meet, or schedule a new one when no binder is passed, and holds the
 * pending values in a MeetInfo until Save. onCreate builds the presenter and the contact list.
 * onViewCreated binds the form and attaches the view, and the presenter then calls back into
 * showMeetInfo, showMembers and showPresence to fill it. Pickers and child screens (repeat, end
 * repeat, time zone, invite) write into the shared fields meetInfo, repeatEntity, timeZoneInfo,
 * contacts and inviteeEntities, mostly through onActivityResult. Save copies the form into
 * meetInfo and hands it to the presenter with the contact changes; a recurring meet first goes
 * through a scope dialog.
 */
package com.belrazo.mepsdk.meetedit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.repeat.EndRepeatFragment;
import com.belrazo.binder.repeat.RepeatFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.EventHandler;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.TimeListenerWrapper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ContactListView;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.calendar.TimeZoneInfo;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.mepsdk.util.TimeRounder;
import com.belrazo.mepsdk.util.TimeZoneUtil;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the presenter's MeetView, the click handler for form rows and action bar buttons, the
 * action bar provider, and the contact list's listener. It is also the view provider and button
 * listener for its CommonDialogs, which it tells apart by tag.
 */
public class MeetEditFragment extends BasePresenterFragment<MeetEditContract> implements View.OnClickListener, ActionBarProvider, ContactListView.ContactActionListener,
        MeetView {
    public static final String TAG = MeetEditFragment.class.getSimpleName();
    /**
     * Repeat rule being edited. It is null until onViewCreated (new meet) or loadRepeatEntity
     * (existing meet) sets it, and the repeat and end-repeat screens replace it whole.
     */
    protected RepeatEntity repeatEntity = null;
    protected ContactListView contactList;
    protected LinearLayout membersLayout;
    /**
     * Pending meet values. Besides topic, agenda and times, it keeps the time zone id through
     * setTitle/getTitle and the repeat rule through setAccessCode. For an existing meet it stays
     * null until the presenter's first showMeetInfo call.
     */
    MeetInfo meetInfo;
    /**
     * Zone in which every time, date picker and end-repeat date is shown. It must be set before
     * setMeetStartTime, setMeetEndTime or any picker reads it, since they do not check it for
     * null.
     */
    TimeZoneInfo timeZoneInfo = null;
    private ActionBarView actionBarView;
    private UserBinder binder;

    private EditText titleEdit;
    private EditText agendaEdit;
    private RelativeLayout startTimeLayout;
    private TextView startTimeText;
    private RelativeLayout endTimeLayout;
    private TextView endTimeText;
    private RelativeLayout repeatLayout;
    private TextView repeatText;
    private RelativeLayout endRepeatLayout;
    private TextView endRepeatText;
    private ConstraintLayout deleteLayout;
    private TextView deleteText;
    private BrandingSwitch addToCalendarSwitch;
    private BrandingSwitch autoRecordSwitch;
    private RelativeLayout timeZoneLayout;
    private TextView timeZoneText;
    /**
     * Contacts added in this session through the invite screen; they go to the presenter as
     * additions on save.
     */
    private List<ContactInfo> contacts = new ArrayList<>();
    /**
     * Existing members removed in this session, built as bare Member objects that carry only id
     * and object id.
     */
    private List<Member> inviteeEntities = new ArrayList<>();
    /**
     * getView creates it each time a recurring dialog is shown. It stays after the dialog closes
     * so getRecurrenceScope can read the chosen option.
     */
    private RecurringOptionsAdapter recurrenceAdapter;

    /**
     * While the meet has started but not ended, deleting is refused with a toast; otherwise
     * confirmDelete picks the plain or the recurring dialog. binder is read without a null check,
     * and for a new meet onViewCreated hides the delete row.
     */
    private void handleDeleteClick() {
        boolean inProgress = binder.isMeetStarted() && !binder.isMeetEnded();
        if (inProgress) {
            // it's an ongoing meet. cannot delete
            showMeetInProgress();
        } else {
            confirmDelete();
        }
    }

    /**
     * Maps the option picked in the recurring dialog to the scope code passed to the presenter:
     * This meeting gives 10, This and following meetings 20, All meetings 30. If there is no
     * adapter yet, or the option matches none of the three strings, the result stays 10. The match
     * is by displayed string, so these labels must equal the ones getView adds.
     */
    private int getRecurrenceScope() {
        int scope = 10;
        if (recurrenceAdapter != null) {
            String option = recurrenceAdapter.getSelectedOption();
            if (TextUtils.equals(option, getString(R.string.This_meeting))) {
                scope = 10;
            } else if (TextUtils.equals(option, getString(R.string.This_and_following_meetings))) {
                scope = 20;
            } else if (TextUtils.equals(option, getString(R.string.All_meetings))) {
                scope = 30;
            }
        }
        return scope;
    }

    /**
     * Closes the keyboard, checks the start time and edit permission, copies the form into
     * meetInfo, then schedules, updates or asks for a recurrence scope. A user who cannot edit
     * gets the privileges alert naming the owner instead.
     */
    private void save() {
        UiUtils.dismissKeyboard(getActivity());
        if (meetInfo == null) {
            Log.w(TAG, "save: invalid meet info");
            return;
        }
        // With no presenter, nothing is saved and no message is shown.
        if (presenter == null) {
            return;
        }

        if (presenter.canEdit()) {

            Date startTime = meetInfo.getStartTime();
            // Now is cut to the whole minute, so a start in the current minute passes. At 10:07:45
            // the bound is 10:07:00: a 10:07 start is kept and a 10:05 start is rejected. This
            // check runs before applyInputsToMeetInfo, so after a rejected save meetInfo's title,
            // agenda and repeat fields keep their earlier values.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            if (startTime.before(now.getTime())) { // shouldn't be earlier than the current time.
                Log.w(TAG, "Schedule meet start date is before now.");
                TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getActivity());
                builder.setTitle(BinderAppManager.getString(R.string.Invalid_Time))
                        .setMessage(BinderAppManager.getString(R.string.Meeting_start_time_cannot_be_in_the_past))
                        .setNegativeButton(BinderAppManager.getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false);
                builder.show();
                return;
            }

            // Must run before isMeetInfoChanged below, so the comparison sees the current title,
            // agenda and repeat rule.
            applyInputsToMeetInfo();

            // A new meet is scheduled as it is.
            if (binder == null) {
                updateMeet();
                return;
            }
            // Any added contact or removed member counts as a change even when the meet's own
            // fields are the same. With no change at all, the screen just closes.
            boolean isModified = presenter.isMeetInfoChanged(meetInfo) || !contacts.isEmpty() || !inviteeEntities.isEmpty();
            if (isModified) {
                // A recurring meet waits for the scope dialog, whose Confirm button reaches
                // updateRecurringMeet through onClickPositive.
                if (binder.isRecurringMeet()) {
                    showUpdateRecurringDialog();
                } else {
                    updateMeet();
                }
                return;
            }
            onClose();
            return;
        }

        // Reached only when presenter.canEdit() is false.
        MXAlertDialog.showAlert(getActivity(), getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, presenter.getOwnerName()), null);
    }

    /**
     * Returns a config that keeps the action bar it is applied to and sets its title and buttons
     * through updateActionBar. configure does the same as apply.
     */
    @Override
    public ActionBarConfig createActionBarConfig(boolean updated) {
        return new ActionBarConfig() {
            @Override
            public void apply(ActionBarView view) {
                actionBarView = view;
                updateActionBar();
            }

            public void configure(ActionBarView view) {
                apply(view);
            }
        };
    }

    /**
     * Gives the same result as createActionBarConfig; the flag is passed through unchanged.
     */
    public ActionBarConfig getActionBarConfig(boolean updated) {
        return createActionBarConfig(updated);
    }

    /**
     * Someone who can edit a new or upcoming meet sees Cancel and Save; everyone else sees Close
     * on the right. onClick tells these apart by the right button's text: Close closes, any other
     * text saves. Without a presenter the user is treated as able to edit. Does nothing before an
     * action bar has been applied.
     */
    private void updateActionBar() {
        if (actionBarView == null) {
            return;
        }
        boolean isOwner = presenter != null ? presenter.canEdit() : true;
        boolean isUpcoming = isOwner && (binder == null || ConversationUtils.isUpcomingMeeting(binder));
        if (isUpcoming) {
            actionBarView.setLeftText(R.string.Cancel);
            actionBarView.setRightText(R.string.Save);
        } else {
            actionBarView.setRightText(R.string.Close);
        }
        actionBarView.setTitle(getString(R.string.Edit_meet));
    }

    /**
     * Copies the text fields, repeat rule and switches into meetInfo. Times and time zone are not
     * written here; the pickers and onActivityResult write them directly.
     */
    private void applyInputsToMeetInfo() {
        if (meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        String title = titleEdit.getText().toString();
        // An empty title becomes the default meet name, built from the current user's first name.
        if (TextUtils.isEmpty(title)) {
            title = BinderAppManager.getFormattedString(R.string._Meet, SessionManager.getInstance().getCurrentUser().getFirstName());
        }
        meetInfo.setTopic(title);

        // agenda
        meetInfo.setAgenda(agendaEdit.getText().toString());
        EventHandler handler = BinderAppManager.getInstance().getEventHandler();
        // Without an event handler, the access code keeps whatever value was set on meetInfo
        // before.
        if (handler != null) {
            meetInfo.setAccessCode(handler.getProvider().toRrule(repeatEntity)); // repeat
        }
        meetInfo.setRecurring(addToCalendarSwitch != null && addToCalendarSwitch.isChecked());
        meetInfo.setRecorded(autoRecordSwitch != null && autoRecordSwitch.isChecked());
    }

    /**
     * This setter and setMeetAgenda ignore the call while their view is not bound.
     */
    private void setMeetName(String name) {
        Log.i(TAG, "setMeetName");
        if (titleEdit != null) {
            titleEdit.setText(name);
        }
    }

    private void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }

    /**
     * Formats the instant in the meet's zone, passing the device zone as well. Whenever the text
     * view exists, timeZoneInfo must be non-null.
     */
    final void setMeetStartTime(long startTime) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            startTimeText.setText(TimeZoneUtil.formatDateTime(getActivity(), startTime, TimeZone.getDefault()
                    , timeZoneInfo.getTimeZone()));
        }
    }

    /**
     * Same as setMeetStartTime, for the end row.
     */
    final void setMeetEndTime(long endTime) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            endTimeText.setText(TimeZoneUtil.formatDateTime(getActivity(), endTime, TimeZone.getDefault(),
                    timeZoneInfo.getTimeZone()));
        }
    }

    /**
     * Every text field, time row, repeat row, switch and the time zone row is enabled only for
     * someone who can edit a meet that is still upcoming.
     */
    private void updateEditableState(UserBinder binder) {
        boolean isOwner = presenter != null ? presenter.canEdit() : true;
        boolean isUpcoming = isOwner && ConversationUtils.isUpcomingMeeting(binder);

        if (titleEdit != null) {
            titleEdit.setEnabled(isUpcoming);
        }
        if (agendaEdit != null) {
            agendaEdit.setEnabled(isUpcoming);
        }
        if (startTimeLayout != null) {
            startTimeLayout.setEnabled(isUpcoming);
        }
        if (endTimeLayout != null) {
            endTimeLayout.setEnabled(isUpcoming);
        }
        if (repeatLayout != null) {
            repeatLayout.setEnabled(isUpcoming);
        }
        if (endRepeatLayout != null) {
            endRepeatLayout.setEnabled(isUpcoming);
        }
        if (addToCalendarSwitch != null) {
            addToCalendarSwitch.setEnabled(isUpcoming);
        }
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setEnabled(isUpcoming);
        }

        // The delete row follows its own rule. For an upcoming meet it stays visible and is
        // enabled only for editors; once the meet is no longer upcoming, it is hidden for
        // everyone.
        if (ConversationUtils.isUpcomingMeeting(binder)) {
            if (deleteText != null) {
                deleteText.setEnabled(isOwner);
            }
        } else if (deleteLayout != null) {
            deleteLayout.setVisibility(View.GONE);
        }
        if (timeZoneLayout != null) {
            timeZoneLayout.setEnabled(isUpcoming);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binder is rebuilt from only the item id and object id passed in the "UserBinderVO"
        // argument. A new meet (ScheduleMeetFragment) has none, and it stays null.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            binder = new UserBinder();
            binder.setId(userBinderVO.getItemId());
            binder.setObjectId(userBinderVO.getObjectId());
        }
        // The presenter gets the optional "original_board_id" argument and is initialised with the
        // binder, which is null for a new meet. The contact list is built here so it exists before
        // onViewCreated gives it a container.
        presenter = new MeetSchedulePresenter(getArguments() != null ? getArguments().getString("original_board_id") : null);
        presenter.init(binder);
        contactList = new ContactListView(getActivity(), binder, 2, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_flow_edit, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds views and click listeners, then attaches this view to the presenter, after which the
     * showMeetInfo and showMembers callbacks can arrive. An existing meet's form stays empty until
     * those callbacks; a new meet's form is filled below.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) view.findViewById(R.id.et_meet_title);
        agendaEdit = (EditText) view.findViewById(R.id.et_meet_agenda);
        startTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(this);
        startTimeText = (TextView) view.findViewById(R.id.tv_start_time);
        endTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(this);
        endTimeText = (TextView) view.findViewById(R.id.tv_end_time);
        repeatLayout = (RelativeLayout) view.findViewById(R.id.layout_repeat);
        repeatLayout.setOnClickListener(this);
        repeatText = (TextView) view.findViewById(R.id.tv_repeat);
        endRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_end_repeat);
        endRepeatLayout.setOnClickListener(this);
        endRepeatText = (TextView) view.findViewById(R.id.tv_end_repeat);
        deleteLayout = (ConstraintLayout) view.findViewById(R.id.layout_delete);
        deleteText = (TextView) view.findViewById(R.id.tv_delete);
        deleteText.setOnClickListener(this);
        addToCalendarSwitch = (BrandingSwitch) view.findViewById(R.id.switch_add_to_calendar);
        autoRecordSwitch = (BrandingSwitch) view.findViewById(R.id.switch_auto_record);
        // The record row is shown only when the presenter reports auto record as enabled.
        boolean isAutoRecordEnabled = presenter.isAutoRecordEnabled(); // auto record enabled or not
        View autoRecordLayout = view.findViewById(R.id.layout_record);
        autoRecordLayout.setVisibility(isAutoRecordEnabled ? View.VISIBLE : View.GONE);

        membersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        contactList.setContainer(membersLayout);
        // Starts the contact list with no contacts; showMembers fills it later for an existing
        // meet.
        contactList.setContacts(null, true);
        timeZoneLayout = (RelativeLayout) view.findViewById(R.id.layout_time_zone);
        timeZoneLayout.setOnClickListener(this);
        timeZoneText = (TextView) view.findViewById(R.id.tv_timezone);
        // Attaching must come after every view above is bound, because the presenter's callbacks
        // write into them.
        if (presenter != null) {
            presenter.attachView(this);
        }
        if (binder == null) {
            // A new meet starts at the given "schedule_time" (the day picked in the calendar) or
            // now, whichever is later, rounded up as the date picker does, or at the next
            // five-minute mark when the rounding is before now (10:05:30 keeps 10:05, from 23:55
            // it holds 23:55), for half an hour, in the device's time zone.
            long now = System.currentTimeMillis();
            long start = getArguments() != null
                    ? getArguments().getLong("schedule_time", now) : now;
            start = TimeRounder.roundUpToFiveMinutes(new Date(Math.max(start, now))).getTime();
            start = start < now ? start + 300000L : start;
            meetInfo = new MeetInfo();
            meetInfo.setStartTime(new Date(start));
            meetInfo.setEndTime(new Date(start + 1800000L));
            meetInfo.setTitle(TimeZoneUtil.getDefaultTimeZoneId());
            // timeZoneInfo is derived from the zone id just stored in the title, and must be set
            // before the two time setters below read it.
            timeZoneInfo = TimeZoneUtil.createTimeZoneInfo(meetInfo.getRawTitle());
            setMeetStartTime(start);
            setMeetEndTime(start + 1800000L);
            setTimeZoneName(meetInfo.getTitle());
            // A new meet does not repeat: Repeat reads Never, with no End Repeat row.
            repeatEntity = new RepeatEntity();
            updateRepeatText();
            // A meet not yet saved has nothing to delete.
            deleteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the binder's rrule into a RepeatEntity through the event handler's provider, then
     * redraws the Repeat rows. With no handler, repeatEntity and the rows keep their current
     * state.
     */
    protected void loadRepeatEntity(UserBinder binder) {
        if (binder == null) {
            return;
        }
        EventHandler handler = BinderAppManager.getInstance().getEventHandler();
        if (handler != null) {
            repeatEntity = handler.getProvider().toRepeatEntity(binder.getRrule());
            updateRepeatText();
        }
    }

    /**
     * meetInfo is built only on the first call. Later calls reuse it and leave the title, agenda,
     * repeat rule and auto-record switch as edited, so unsaved edits survive a refresh.
     */
    @Override
    public void showMeetInfo(UserBinder binder, boolean autoRecord) {
        if (binder == null) {
            return;
        }
        updateActionBar();
        // firstLoad guards the steps that would overwrite user edits. Times, the time zone label
        // and the editable state are redrawn on every call.
        boolean firstLoad = meetInfo == null;
        if (meetInfo == null) {
            meetInfo = new MeetInfo();
            long startTime, endTime;
            // A meet that has started or has recorded actual times shows those times; otherwise it
            // shows the scheduled ones.
            if (binder.isMeetStarted() || ConversationUtils.hasActualTime(binder)) {
                startTime = ConversationUtils.getActualStartTime(binder);
                endTime = ConversationUtils.getActualEndTime(binder);
            } else {
                startTime = ConversationUtils.getScheduledStartTime(binder);
                endTime = ConversationUtils.getScheduledEndTime(binder);
            }
            meetInfo.setTopic(binder.getName());
            meetInfo.setStartTime(new Date(startTime));
            meetInfo.setEndTime(new Date(endTime));
            meetInfo.setAgenda(binder.getAgenda());
            meetInfo.setAccessCode(binder.getRrule());
            // Only the host sees the meet's own time zone, with the device zone as fallback when
            // the stored zone is unsupported or empty. Other users see the device zone.
            if (binder.getHost().isMyself()) {
                String timeZone = TimeZoneUtil.getSupportedTimeZoneId(binder.getMeetTimezone());
                if (TextUtils.isEmpty(timeZone)) {
                    timeZone = TimeZoneUtil.getDefaultTimeZoneId();
                }
                meetInfo.setTitle(timeZone);
            } else {
                meetInfo.setTitle(TimeZoneUtil.getDefaultTimeZoneId());
            }
        }
        // Rebuilt on each call from the stored zone id, so a zone picked through onActivityResult
        // survives a refresh.
        timeZoneInfo = TimeZoneUtil.createTimeZoneInfo(meetInfo.getRawTitle());
        if (firstLoad) {
            setMeetName(meetInfo.getTopic());
            setMeetAgenda(meetInfo.getAgenda());
        }
        setMeetStartTime(meetInfo.getStartTime().getTime());
        setMeetEndTime(meetInfo.getEndTime().getTime());
        // The repeat rule loads only on the first call and only when the recurring meet flag is
        // on. Otherwise repeatEntity stays null for an existing meet, and updateRepeatText leaves
        // the Repeat row as it is.
        if (firstLoad && FeatureFlags.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            loadRepeatEntity(binder);
        }
        if (firstLoad) {
            setAutoRecordChecked(autoRecord);
        }
        setTimeZoneName(meetInfo.getTitle());
        updateEditableState(binder);
    }

    /**
     * Only asks the contact list to redraw presence; the passed list is checked for content and
     * not otherwise used.
     */
    @Override
    public void showPresence(List<ContactInfo> members) {
        if (members != null && members.size() > 0) {
            if (contactList != null) {
                contactList.refreshPresence();
            }
        }
    }

    /**
     * Converts members to ContactInfo and hands them to the contact list. The call is ignored for
     * a null list, before the contact list exists, and for a new meet (null binder).
     */
    @Override
    public void showMembers(List<Member> members) {
        if (contactList == null
                || members == null
                || binder == null) {
            return;
        }

        // This local list shadows the field of the same name; the field holding session additions
        // is not touched here.
        List<ContactInfo> contacts = new ArrayList<>();
        for (Member member : members) {
            contacts.add(new ContactInfo(member));
        }

        // Members can be changed only by an editor while the meet is scheduled in the future, and
        // this flag also goes to setContacts.
        boolean isOwner = presenter != null ? presenter.canEdit() : true;
        boolean isUpcomingOrToday = isOwner && ConversationUtils.isScheduledInFuture(binder);

        if (membersLayout == null) {
            return;
        }
        // An empty list is hidden only when it cannot be edited, so an editor still sees the row
        // for adding people. Otherwise the presenter also receives the list's full contact set.
        if (members.isEmpty() && !isUpcomingOrToday) {
            membersLayout.setVisibility(View.GONE);
        } else {
            membersLayout.setVisibility(View.VISIBLE);
            contactList.setContacts(contacts, isUpcomingOrToday);
            presenter.addContacts(contactList.getContacts());
        }
    }

    /**
     * Handles results from child screens, only on RESULT_OK. Request codes: 1001 repeat rule, 1002
     * end repeat, 100 invited contacts, 301 time zone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1001) {
            // Both repeat screens return a whole RepeatEntity that replaces the current one. After
            // 1001, the Repeat text and (when repeating) the End Repeat row are redrawn; after
            // 1002, only the end repeat text is.
            repeatEntity = Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
            updateRepeatText();
        } else if (requestCode == 1002) {
            repeatEntity = Parcels.unwrap(data.getExtras().getParcelable("RepeatEntity"));
            updateEndRepeatText();
        } else if (requestCode == 100) {
            addSelectedContacts(data.getParcelableArrayListExtra("contacts"));
        } else if (requestCode == 301) {
            // The old zone is kept for the comparison below. The meet's instants do not change;
            // only their display moves to the new zone.
            TimeZoneInfo oldTimeZoneInfo = timeZoneInfo;
            Bundle bundle = data.getExtras();
            timeZoneInfo = (TimeZoneInfo) bundle.getSerializable("data");
            meetInfo.setTitle(timeZoneInfo.getZoneId());
            setTimeZoneName(meetInfo.getTitle());
            setMeetStartTime(meetInfo.getStartTime().getTime());
            setMeetEndTime(meetInfo.getEndTime().getTime());
            // When hasSameDisplayTime reports that the start would read differently in the old and
            // new zone, refreshRepeatSchedule recomputes the repeat days for the new zone.
            if (!TimeZoneUtil.hasSameDisplayTime(getActivity(),
                    meetInfo.getStartTime().getTime(), TimeZone.getDefault(), oldTimeZoneInfo.getTimeZone(), timeZoneInfo.getTimeZone())) {
                refreshRepeatSchedule();
            }
        }
    }

    /**
     * Single handler for the action bar buttons and every tappable form row, routed by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // updateActionBar makes the right button either Save or Close, so its text decides between
        // closing and saving.
        if (id == R.id.btn_right_text) {
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString();
                String close = getResources().getString(R.string.Close);
                if (TextUtils.equals(text, close)) {
                    onClose();
                    return;
                }
            }

            save();
        } else if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.layout_start_time == id) {
            showStartDatePicker();
        } else if (R.id.layout_end_time == id) {
            showEndDatePicker();
        } else if (R.id.layout_repeat == id) {
            // The Repeat and End Repeat screens get the current rule, the start time and the
            // meet's zone, and answer with request codes 1001 and 1002.
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            args.putLong("startTime", meetInfo.getStartTime().getTime());
            args.putSerializable("extra_timezone", timeZoneInfo.getTimeZone());
            UiUtils.startFragmentForResult(getActivity(), this,
                    1001, ActivityNavigator.getActivityClass(8),
                    RepeatFragment.class.getName(), args);
        } else if (R.id.layout_end_repeat == id) {
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            args.putLong("extra_schedule_meet_start_time", meetInfo.getStartTime().getTime());
            args.putSerializable("extra_timezone", timeZoneInfo.getTimeZone());
            UiUtils.startFragmentForResult(getActivity(), this,
                    1002, ActivityNavigator.getActivityClass(8),
                    EndRepeatFragment.class.getName(), args);
        } else if (R.id.tv_delete == id) {
            handleDeleteClick();
        } else if (R.id.layout_time_zone == id) {
            // Stops a fast double tap from opening the time zone picker twice. The chosen zone
            // returns with request code 301.
            if (ViewUtils.isDuplicateClick()) return;
            Intent intent = new Intent(getActivity(), TimeZoneActivity.class);
            intent.putExtra("startTime", meetInfo.getStartTime().getTime());
            startActivityForResult(intent, 301);
        }
    }

    /**
     * Does nothing while repeatEntity or the view is null. Frequency type 0 reads Never and hides
     * End Repeat. Any other type shows the rule summary, shows the End Repeat row and refreshes
     * its text.
     */
    private void updateRepeatText() {
        if (repeatText == null) {
            return;
        }
        String text;
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 0) {
                text = getString(R.string.Never);
                if (endRepeatLayout != null) {
                    endRepeatLayout.setVisibility(View.GONE);
                }
            } else {
                text = ConversationUtils.getRepeatSummary(repeatEntity);
                if (endRepeatLayout != null) {
                    endRepeatLayout.setVisibility(View.VISIBLE);
                }
                updateEndRepeatText();
            }
            repeatText.setText(text);
        }
    }

    /**
     * Re-derives the rule's default selected days from the start time in the meet's zone, then
     * redraws. Called when the start moves to another day or its display changes with the zone.
     */
    final void refreshRepeatSchedule() {
        if (repeatText == null) {
            return;
        }
        if (repeatEntity != null && timeZoneInfo != null && meetInfo != null) {
            MeetRecurrenceUtil.setDefaultSelectDays(timeZoneInfo.getTimeZone(), meetInfo.getStartTime().getTime(), repeatEntity);
        }
        updateRepeatText();
    }


    /**
     * End type 4 reads Never. Any other end type shows the end date in the meet's zone, so
     * getEndDate must then be non-null.
     */
    private void updateEndRepeatText() {
        if (repeatEntity != null && endRepeatText != null) {
            if (repeatEntity.getEndType() == 4) {
                endRepeatText.setText(getString(R.string.Never));
            } else {
                endRepeatText.setText(TimeZoneUtil.formatDate(getActivity(), repeatEntity.getEndDate().getTime(), TimeZone.getDefault(),
                        timeZoneInfo.getTimeZone()));
            }
        }
    }

    /**
     * Builds the option list for the two recurring dialogs, found by tag; other dialogs get null.
     * The following-meetings option is left out when MeetRecurrenceUtil.shouldHideFollowingOption
     * says so, and then only scopes 10 and 30 can be picked.
     */
    @Override
    public View getView(CommonDialog dialog) {
        String tag = dialog.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag) || "delete_recurring_meet_confirm_dlg".equals(tag)) {
            // customized view
            View customizeView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_recycler_view, null);
            // add option list to dialog
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.This_meeting));
            if (!MeetRecurrenceUtil.shouldHideFollowingOption(binder)) {
                options.add(getString(R.string.This_and_following_meetings));
            }
            options.add(getString(R.string.All_meetings));

            RecyclerView recyclerView = (RecyclerView) customizeView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recurrenceAdapter = new RecurringOptionsAdapter();
            recurrenceAdapter.setItems(options);
            // Picking an option dismisses the dialog at once, passing true to dismiss.
            recurrenceAdapter.setOnOptionSelectedListener(new RecurringOptionsAdapter.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected() {
                    dialog.dismiss(true);
                }
            });
            recyclerView.setAdapter(recurrenceAdapter);

            return customizeView;
        }
        return null;
    }

    /**
     * After an edit, a view-meet listener registered on the client delegate receives the updated
     * meet; without one, the meet is opened here.
     */
    @Override
    public void showUpdatedMeet(UserBinder updatedMeet) {
        MEPClientDelegate client = (MEPClientDelegate) MEPClient.getClientDelegate();
        final ActionListener<Meet> listener = client.getViewMeetListener();
        if (listener != null) {
            Log.i(TAG, "Open new meet after edit: notify callback");
            listener.onAction(null, new MeetImpl(updatedMeet));
        } else {
            MeetRecurrenceUtil.openMeet(getActivity(), updatedMeet);
        }
    }

    /**
     * Shows a custom toast whose message width is the screen width less 48 dp. A false flag
     * selects the updated message.
     */
    @Override
    public void onMeetDeleted(boolean deleted) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.item_customize_toast, null);
        TextView tvMsg = v.findViewById(R.id.tv_message);
        tvMsg.getLayoutParams().width = AppUtils.getScreenSize(getActivity())[0] - UiUtils.dpToPx(getActivity(), 48.0F);
        if (deleted) {
            tvMsg.setText(getString(R.string.Meeting_successfully_deleted));
        } else {
            tvMsg.setText(getString(R.string.Meeting_successfully_updated));
        }
        UiUtils.showCustomToast(getActivity(), v);
    }

    /**
     * Finishes the host activity. Used for Cancel, for Close, and for a save with no changes.
     */
    @Override
    public void onClose() {
        UiUtils.finishActivity(getActivity());
    }

    /**
     * A recurring meet that has not ended asks for a scope. Every other case, including a null
     * binder, gets the plain confirmation.
     */
    public void confirmDelete() {
        if (binder != null && binder.isRecurringMeet() && !binder.isMeetEnded()) {
            showDeleteRecurringDialog();
        } else {
            showDeleteConfirmDialog();
        }
    }

    public void showMeetInProgress() {
        UiUtils.showToast(getActivity(), getString(R.string.Meet_In_Progress));
    }

    /**
     * Opens the date picker at the start time rounded by TimeRounder, with today in the meet's
     * zone as the earliest date. Picking a date continues in StartDateSetListener, which writes
     * into the same rounded calendar.
     */
    public void showStartDatePicker() {
        Calendar calendar = Calendar.getInstance(timeZoneInfo.getTimeZone());

        // round up to nearest 5 minutes
        Calendar rounded = Calendar.getInstance(timeZoneInfo.getTimeZone());
        rounded.setTime(TimeRounder.roundUpToFiveMinutes(meetInfo.getStartTime()));
        DatePickerDialog dpd = DatePickerDialog.newInstance(new StartDateSetListener(this, rounded), rounded);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AppUtils.isDarkMode(getContext()));
        }
        dpd.setMinDate(calendar);
        dpd.setAccentColor(ThemeManager.getInstance().getAccentColor());
        AppUtils.showDatePicker(this, dpd, "Datepickerdialog");
    }

    /**
     * Opens the end date picker at the current end, with the start's date as the earliest choice.
     * EndDateSetListener then writes into the same calendar.
     */
    public void showEndDatePicker() {
        Calendar calendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        calendar.setTime(meetInfo.getEndTime());  //current end time of meet.

        DatePickerDialog dpd = DatePickerDialog.newInstance(new EndDateSetListener(this, calendar), calendar);
        Calendar calendarMin = Calendar.getInstance(timeZoneInfo.getTimeZone());
        calendarMin.setTimeInMillis(meetInfo.getStartTime().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AppUtils.isDarkMode(getContext()));
        }
        dpd.setMinDate(calendarMin);
        dpd.setAccentColor(ThemeManager.getInstance().getAccentColor());
        AppUtils.showDatePicker(this, dpd, "Datepickerdialog");
    }

    /***
     * Show the delete confirm dialog.
     */
    private void showDeleteConfirmDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(BinderAppManager.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        builder.setColoredPositiveButton(R.string.Delete, this, BinderAppManager.getColor(R.color.mxRed));
        builder.setNegativeButton(R.string.Cancel, this);

        super.showDialog(builder.build(), "delete_confirm_dlg");
    }

    /**
     * Scope dialog for deleting. setViewProvider makes getView supply its option list, and Confirm
     * goes to onClickPositive. It is not cancelable, so back and outside taps do not close it.
     */
    private void showDeleteRecurringDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(BinderAppManager.getString(R.string.Delete_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setCancelable(false);

        super.showDialog(builder.build(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * Same shape as the delete scope dialog, used for saving changes, under its own tag.
     */
    private void showUpdateRecurringDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(BinderAppManager.getString(R.string.Update_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveText(BinderAppManager.getString(R.string.Confirm), this);
        builder.setNegativeText(BinderAppManager.getString(R.string.Cancel), this);
        builder.setCancelable(false);

        super.showDialog(builder.build(), "update_recurring_meet_confirm_dlg");
    }

    /**
     * Routes the positive button by tag. The update dialog submits with the chosen scope, the
     * plain delete dialog deletes, and the recurring delete dialog passes the scope to
     * presenter.onMenuAction.
     */
    @Override
    public void onClickPositive(CommonDialog dialogFragment) {
        super.onClickPositive(dialogFragment);
        String tag = dialogFragment.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            updateRecurringMeet();
        } else if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.onMenuAction(getRecurrenceScope());
            }
        }
    }

    /**
     * The contact list's add action opens the invite screen with the current contacts; the result
     * returns with request code 100.
     */
    @Override
    public void onItemAction(View v) {
        Intent intent = InviteActivity.createIntentWithOptions(getActivity(), contactList.getContacts(), true, presenter.getInviteOption());
        startActivityForResult(intent, 100);
    }

    /**
     * A removed contact that was added in this session is just dropped from contacts and never
     * reported. Any other removed contact is recorded in inviteeEntities and passed to the
     * presenter on save. Only User2 entries in contacts are compared, by both id and object id.
     */
    @Override
    public void onContactRemoved(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return;
        }
        Object obj = contactInfo.getContact();
        if (obj instanceof EntityBase) {
            Member member = new Member();
            EntityBase entity = (EntityBase) obj;
            member.setObjectId(entity.getObjectId());
            member.setId(entity.getId());
            for (ContactInfo info : contacts) {
                Object infoObject = info.getContact();
                if (infoObject instanceof User2) {
                    EntityBase infoEntity = (User2) infoObject;
                    if (infoEntity.getId().equals(member.getId()) &&
                            infoEntity.getObjectId().equals(member.getObjectId())) {
                        // The removal inside the loop is followed straight by return, so iteration
                        // never continues over the changed list.
                        contacts.remove(info);
                        return;
                    }
                }
            }
            inviteeEntities.add(member);
        }
    }

    /**
     * When the contact list accepts the new contacts, the whole passed list is appended to
     * contacts and the presenter gets the list's full set. The flag is true for a new meet or when
     * the user owns the binder.
     */
    public void addSelectedContacts(List<ContactInfo> newInfos) {
        if (newInfos == null || newInfos.isEmpty() || contactList == null) {
            return;
        }
        boolean ret = contactList.addContactsFiltered(newInfos, binder == null || binder.isOwner());
        if (ret) {
            contacts.addAll(newInfos);
            presenter.addContacts(contactList.getContacts());
        }
    }

    /**
     * DatePicker events
     */
    class StartDateSetListener implements DatePickerDialog.OnDateSetListener {

        /**
         * Calendar in the meet's zone that starts at the rounded start time; the picked date and
         * then the picked time are written into it.
         */
        final Calendar calendar;
        final MeetEditFragment fragment;

        StartDateSetListener(MeetEditFragment fragment, Calendar calendar) {
            this.fragment = fragment;
            this.calendar = calendar;
        }

        /**
         * Writes the picked date, keeping the time of day, then opens a time picker at that time
         * in five-minute steps.
         */
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(year, monthOfYear, dayOfMonth);

            TimePickerDialog dpd = TimePickerDialog.newInstance(TimeListenerWrapper.wrap(new StartTimeSetListener(this)),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), false);
            dpd.vibrate(false);
            dpd.setTimeInterval(1, 5);

            // On today's date, the earliest time is now rounded up to five minutes in the meet's
            // zone; on any later date it is midnight.
            Calendar now = Calendar.getInstance(StartDateSetListener.this.fragment.timeZoneInfo.getTimeZone());
            now.setTime(TimeRounder.roundUpToFiveMinutes(now.getTime()));
            if (DateUtils.isToday(calendar.getTimeInMillis())) {
                dpd.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
            } else {
                dpd.setMinTime(0, 0, 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dpd.setThemeDark(AppUtils.isDarkMode(fragment.getContext()));
            }
            dpd.setAccentColor(ThemeManager.getInstance().getAccentColor());
            AppUtils.showTimePickerDialog(fragment, dpd, "Timepickerdialog");
        }

        class StartTimeSetListener implements TimeListenerWrapper.TimeSetCallback {

            final StartDateSetListener dateListener;

            StartTimeSetListener(StartDateSetListener dateListener) {
                this.dateListener = dateListener;
            }

            /**
             * Sets the start, then moves the end to one hour after it, replacing any earlier
             * length. Picking 14:30 gives an end of 15:30.
             */
            @Override
            public void onTimeSet(int hourOfDay, int minute, int second) {
                dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateListener.calendar.set(Calendar.MINUTE, minute);
                long oldStartTime = dateListener.fragment.meetInfo.getStartTime().getTime();
                dateListener.fragment.setMeetStartTime(dateListener.calendar.getTimeInMillis());
                if (dateListener.fragment.meetInfo != null) {
                    dateListener.fragment.meetInfo.setStartTime(dateListener.calendar.getTime());
                }
                // The shared calendar itself moves forward one hour, so the start must already
                // have been copied into meetInfo above.
                dateListener.calendar.add(Calendar.HOUR_OF_DAY, 1);
                dateListener.fragment.setMeetEndTime(dateListener.calendar.getTimeInMillis());
                if (dateListener.fragment.meetInfo != null) {
                    dateListener.fragment.meetInfo.setEndTime(dateListener.calendar.getTime());
                }
                // Compares against the start before this pick; when the start lands on another
                // day, the repeat days are recomputed for it.
                if (!RelativeDateFormatter.isSameDay(dateListener.fragment.meetInfo.getStartTime().getTime(), oldStartTime)) {
                    dateListener.fragment.refreshRepeatSchedule();
                }
            }
        }
    }

    /**
     * Ignored before the view is bound; showMeetInfo calls it only on the first load.
     */
    public void setAutoRecordChecked(boolean recordChecked) {
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setChecked(recordChecked);
        }
    }

    /**
     * update Recurring meet (Current/ Following / All)
     */
    private void updateRecurringMeet() {
        // Sends the meet with the chosen scope, the list's contacts, and the session additions and
        // removals. Nothing happens if the presenter, meetInfo or contact list is null.
        if (presenter != null && meetInfo != null && contactList != null) {
            presenter.submitMeet(meetInfo, contactList.getContacts(), contacts, inviteeEntities, getRecurrenceScope());
        }
    }

    /**
     * just update current meet
     */
    private void updateMeet() {
        // Sends the same data without a scope, used for a new meet or a non-recurring one.
        if (presenter != null && meetInfo != null && contactList != null) {
            presenter.updateMeet(meetInfo, contactList.getContacts(), contacts, inviteeEntities);
        }
    }

    /**
     * A null name leaves the label as it was; timeZoneText must already be bound.
     */
    private void setTimeZoneName(String name) {
        if (name != null) {
            timeZoneText.setText(name);
        }
    }

    /**
     * end DatePicker events
     */
    class EndDateSetListener implements DatePickerDialog.OnDateSetListener {

        /**
         * Calendar in the meet's zone that starts at the current end time and receives the picked
         * date and time.
         */
        final Calendar calendar;
        final MeetEditFragment fragment;

        EndDateSetListener(MeetEditFragment fragment, Calendar calendar) {
            this.fragment = fragment;
            this.calendar = calendar;
        }

        /**
         * Writes the picked date, keeping the time of day, then opens a time picker at the current
         * end time in five-minute steps.
         */
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(year, monthOfYear, dayOfMonth);
            TimePickerDialog dpd = TimePickerDialog.newInstance(TimeListenerWrapper.wrap(new EndTimeSetListener(this)),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), false);
            dpd.vibrate(false);
            dpd.setTimeInterval(1, 5);
            Calendar calendarEnd = Calendar.getInstance(EndDateSetListener.this.fragment.timeZoneInfo.getTimeZone());

            calendarEnd.setTimeInMillis(EndDateSetListener.this.fragment.meetInfo.getStartTime().getTime()); //current start time
            // On the start's day, the earliest time offered is the start time; on later days it is
            // midnight.
            if (RelativeDateFormatter.isSameDay(EndDateSetListener.this.fragment.meetInfo.getStartTime().getTime(), calendar.getTimeInMillis())) {
                dpd.setMinTime(calendarEnd.get(Calendar.HOUR_OF_DAY), calendarEnd.get(Calendar.MINUTE), calendarEnd.get(Calendar.SECOND));
            } else {
                dpd.setMinTime(0, 0, 0);
            }
            dpd.setAccentColor(ThemeManager.getInstance().getAccentColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dpd.setThemeDark(AppUtils.isDarkMode(fragment.getContext()));
            }
            AppUtils.showTimePickerDialog(fragment, dpd, "Timepickerdialog");
        }

        class EndTimeSetListener implements TimeListenerWrapper.TimeSetCallback {

            final EndDateSetListener dateListener;

            EndTimeSetListener(EndDateSetListener dateListener) {
                this.dateListener = dateListener;
            }

            /**
             * Writes only the end into the label and meetInfo; the start and the repeat rule are
             * left as they are.
             */
            @Override
            public void onTimeSet(int hourOfDay, int minute, int second) {
                dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateListener.calendar.set(Calendar.MINUTE, minute);

                EndDateSetListener endDateSetListener = EndDateSetListener.this;
                endDateSetListener.fragment.setMeetEndTime(dateListener.calendar.getTimeInMillis());
                if (endDateSetListener.fragment.meetInfo != null) {
                    endDateSetListener.fragment.meetInfo.setEndTime
                            (dateListener.calendar.getTime());
                }
            }
        }
    }
}
