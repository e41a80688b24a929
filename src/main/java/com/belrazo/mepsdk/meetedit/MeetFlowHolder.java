/*
 * Renders one meeting entry in a flow list from a UserBinder and sends taps on its buttons, share
 * icon, recordings and participants to a MeetActionListener. bind lets the base holder set the
 * shared entity, then bindMeet runs the show helpers in a fixed order: title, date badge, warning,
 * agenda, times and repeat, link, password, and last the action buttons. updateActionButtons
 * stores an Integer tag on each action button, and onClick reads that tag to pick the listener
 * callback, so the two methods must agree on the tag values. Recordings, creator name and
 * participants are not set by bind; callers push them in through their own methods.
 * onItemStateChanged recomputes only the buttons.
 */
package com.belrazo.mepsdk.meetedit;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.EventHandler;
import com.belrazo.binder.ui.flow.BaseFileItemHolder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.util.Log;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeetFlowHolder extends BaseFileItemHolder<UserBinder> implements View.OnClickListener {
    private TextView titleView;
    private TextView actorNameView;
    private RelativeLayout agendaLayout;
    private ExpandableTextView descriptionView;
    private TextView dateView;
    private TextView timeView;
    private TextView urlLinkView;
    private TextView repeatView;
    private View repeatLayout;

    private View passwordLayout;
    private TextView passwordView;
    /**
     * Shown or hidden as a whole by showRecords, which also rebuilds recordsContainer with one
     * inflated row per recording.
     */
    private final RelativeLayout recordLayout;
    private final LinearLayout recordsContainer;

    private Button deleteButton;
    private Button actionButton1;
    private Button actionButton2;

    private ImageView shareLinkView;

    private LinearLayout attachmentContainer;

    /**
     * May be null; every callback site in this holder checks it before calling.
     */
    private final MeetActionListener listener;
    private View urlLinkLayout;

    private static final String TAG = MeetFlowHolder.class.getSimpleName();
    private TextView monthView;
    private TextView dayView;

    private View flowWarningView;
    private ConstraintLayout dateLayout;

    private View participantsBackground;
    private RelativeLayout participantsLayout;
    private TextView infoView;
    private RelativeLayout avatarLayout;
    private TextView avatarCountView;
    /**
     * Counts the avatars added since the last reset in showParticipantAvatars; addAvatarView uses
     * it both as the right-margin multiplier and as the insertion index.
     */
    private int avatarCount = 0;

    public MeetFlowHolder(Context context, View itemView, Listener callback, MeetActionListener meetActionListener) {
        super(context, itemView, callback);

        titleView = itemView.findViewById(R.id.tv_meet_title);
        actorNameView = itemView.findViewById(R.id.tv_actor_name);
        agendaLayout = itemView.findViewById(R.id.layout_agenda_info);
        descriptionView = itemView.findViewById(R.id.tv_meet_des);
        agendaLayout.setLongClickable(false);
        dateView = itemView.findViewById(R.id.tv_meet_date);
        timeView = itemView.findViewById(R.id.tv_meet_time);

        repeatLayout = itemView.findViewById(R.id.layout_repeat);
        repeatView = itemView.findViewById(R.id.tv_meet_repeat);

        urlLinkView = itemView.findViewById(R.id.tv_url_link);
        shareLinkView = itemView.findViewById(R.id.iv_share_link);
        urlLinkLayout = itemView.findViewById(R.id.layout_url_link);

        recordLayout = itemView.findViewById(R.id.layout_record);
        recordsContainer = itemView.findViewById(R.id.ll_records);

        passwordLayout = itemView.findViewById(R.id.layout_meet_password);
        passwordView = itemView.findViewById(R.id.meet_password_text);

        actionButton1 = itemView.findViewById(R.id.btn_action_1);
        // Both action buttons and the delete button share this holder as their click listener, and
        // onClick tells them apart by view id.
        actionButton1.setOnClickListener(this);
        actionButton2 = itemView.findViewById(R.id.btn_action_2);
        actionButton2.setOnClickListener(this);
        deleteButton = itemView.findViewById(R.id.btn_delete_meet);
        deleteButton.setOnClickListener(this);

        attachmentContainer = itemView.findViewById(R.id.layout_attachment_container);

        participantsBackground = itemView.findViewById(R.id.view_participants_item_bg);
        participantsLayout = itemView.findViewById(R.id.layout_item_flow_participants);
        infoView = itemView.findViewById(R.id.tv_info);
        avatarLayout = itemView.findViewById(R.id.layout_flow_avatar);
        avatarCountView = itemView.findViewById(R.id.tv_flow_avatar_count);

        flowWarningView = itemView.findViewById(R.id.meet_flow_warning);

        this.listener = meetActionListener;

        monthView = itemView.findViewById(R.id.tv_month);
        dayView = itemView.findViewById(R.id.tv_date);
        dateLayout = itemView.findViewById(R.id.layout_date);
    }

    /**
     * Left empty, so a tap on the item row itself starts no meet action from this holder.
     */
    @Override
    public void onItemClick(View v, int position) {
    }

    /**
     * Makes each avatar a 25dp square aligned to the parent's right edge and shifts it left by
     * 20dp per avatar already added. For example, at density 2.0 each avatar is 50px wide and the
     * margins are 0, 40 and 80px for counts 0, 1 and 2, so neighbours overlap by 10px.
     */
    private void addAvatarView(View avatarView) {
        float scaleMetrics = avatarLayout.getContext().getResources().getDisplayMetrics().density;
        int width = (int) (25 * scaleMetrics);
        int height = (int) (25 * scaleMetrics);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // Avatars overlap each other by a fifth of their size
        layoutParams.rightMargin = (int) (avatarCount * 25 * scaleMetrics * 0.8);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        avatarView.setLayoutParams(layoutParams);
        // The index equals the number of avatars added since the layout was cleared, so each new
        // avatar is appended after the previous one.
        avatarLayout.addView(avatarView, avatarCount++);
    }

    /**
     * Team and team-group members get the fixed team drawable; everyone else gets their avatar
     * path, with initials as the fallback. The presence indicator is turned off for every avatar.
     */
    private View createAvatar(Member participant) {
        MXAvatarImageView avatarView = new MXAvatarImageView(context);
        String avatarUrl = participant != null ? AvatarUtils.getAvatarPath(participant) : null;
        avatarView.setBorderWidth(2);
        if (participant.isTeam() || participant.isTeamGroup())
            avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
        else
            avatarView.setAvatar(avatarUrl, ContactNameUtils.getInitialsOrDefault(participant));

        avatarView.setShowPresence(false);

        return avatarView;
    }

    /**
     * Does nothing for a null or empty list, so the avatars from the last call stay. Otherwise it
     * rebuilds the avatars in a posted Runnable on the layout's message queue. For 5 participants,
     * the info text uses the plural for 5, the count view gets plus_x formatted with 2, and three
     * avatars are drawn.
     */
    private void showParticipantAvatars(List<Member> participants) {
        if(participants != null && !participants.isEmpty()) {
            avatarLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (infoView != null) {
                        infoView.setText(BinderAppManager.getQuantityString2(com.belrazo.common.framework.R.plurals.meet_participants, participants.size(), participants.size()));
                    }
                    // Clearing the count and the children first makes margins and indices start
                    // again at zero; without it, each rebind would push the avatars further left.
                    avatarCount = 0;
                    avatarLayout.removeAllViews();
                    if(participants != null) {
                        int size = participants.size();
                        // At most three avatars are drawn, and the rest are only counted in the
                        // text; with three or fewer the count text is cleared.
                        if(size > 3) {
                            avatarCountView.setText(BinderAppManager.getFormattedString(R.string.plus_x, size - 3));
                            size = 3;
                        } else {
                            avatarCountView.setText("");
                        }
                        if(!participants.isEmpty()) {
                            for (int i = 0; i < size; i++) {
                                if (i < participants.size()) {
                                    Member participant = participants.get(i);
                                    addAvatarView(createAvatar(participant));
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Chooses what the buttons show, in priority order. If auto-join applies, button 2 is Join
     * (tag 2). Else, if the meet is active now, button 2 is Start (tag 1). Else, if the meet is
     * active, button 2 is Accept (tag 3) and button 1 is Decline (tag 4). Otherwise button 2 is
     * hidden.
     */
    private void updateActionButtons(final UserBinder meet) {
        if (actionButton1 == null || actionButton2 == null || deleteButton == null || meet == null) {
            return;
        }

        boolean canDelete = true;
        // Both buttons are re-enabled first because the host branch below may have disabled button
        // 1 on an earlier call.
        actionButton1.setEnabled(true);
        actionButton2.setEnabled(true);

        List<Member> members = meet.getInnerBoard().loadMembers(true);
        if (members != null && !members.isEmpty()) {
            for (Member member : members) {
                if (member.isMyself()) {
                    break;
                }
            }
        }

        // showBaseInfo comes from the base holder; when it is false, all three buttons are hidden
        // no matter what state the meet is in.
        if (showBaseInfo) {
            boolean showActionBtn2 = false;
            boolean isActiveMeet = false;

            if (ConversationUtils.shouldAutoJoin(meet, false)) {
                showActionBtn2 = true;
                actionButton2.setVisibility(View.VISIBLE);
                actionButton2.setText(R.string.Join_Meet);
                actionButton2.setTag(2);
            } else {
                if (ConversationUtils.isActiveMeetNow(meet)) {
                    showActionBtn2 = true;
                    actionButton2.setVisibility(View.VISIBLE);
                    actionButton2.setText(R.string.Start_Meet);
                    actionButton2.setTag(1);
                } else {
                    if (ConversationUtils.isActiveMeet(meet)) {
                        isActiveMeet = true;
                        actionButton2.setVisibility(View.VISIBLE);
                        actionButton2.setText(R.string.Accept);
                        actionButton2.setTag(3);

                        actionButton1.setVisibility(View.VISIBLE);
                        actionButton1.setText(R.string.Decline);
                        actionButton1.setTag(4);
                    } else {
                        actionButton2.setVisibility(View.GONE);
                    }
                }
            }

            // When isActiveMeet is true, button 1 already holds Decline, so this block is skipped
            // to keep it.
            if (!isActiveMeet) {
                if (ConversationUtils.isRunningOrSoon(meet)) {
                    actionButton1.setVisibility(View.VISIBLE);
                    actionButton1.setText(R.string.Edit_meet);
                    actionButton1.setTag(5);
                    // A running or soon meet offers Edit (tag 5) and never shows the delete
                    // button.
                    canDelete = false;
                } else if ((!meet.isHost()) || !showActionBtn2) {
                    actionButton1.setVisibility(View.GONE);
                } else {
                    // Reached only for a host whose button 2 is shown. Button 1 is disabled, and
                    // its visibility and text stay as an earlier call left them.
                    actionButton1.setEnabled(false);
                }
            }

            // Reads entity rather than meet; both call paths, bindMeet and refreshButtons, pass
            // entity, so they are the same object.
            deleteButton.setVisibility(canDelete && ConversationUtils.isUpcomingMeeting(entity) ?
                    View.VISIBLE : View.GONE);
        } else {
            actionButton1.setVisibility(View.GONE);
            actionButton2.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the date badge from the chat display time. %td gives a two-digit day of the month, so
     * the 5th shows as 05, and %tb gives the default locale's short month name. The badge
     * background is then tinted with the theme's color filter.
     */
    private void showCreatedTime(UserBinder meetBinder) {
        Log.i(TAG, "setCreatedTime");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ConversationUtils.getChatDisplayTime(meetBinder));
        dayView.setText(String.format("%td", cal));
        monthView.setText(String.format("%tb", cal));

        dateLayout.getBackground().setColorFilter(ThemeManager.getInstance().getColorFilter());
    }

    /**
     * Clears the text and hides the agenda block when the agenda is null or empty.
     */
    private void showMeetAgenda(UserBinder userBinder) {
        Log.i(TAG, "setMeetAgenda");
        String agenda = userBinder.getAgenda();
        if (descriptionView != null) {
            descriptionView.setText(TextUtils.isEmpty(agenda) ? "" : agenda);
            agendaLayout.setVisibility(TextUtils.isEmpty(agenda)? View.GONE:View.VISIBLE);
        }
    }

    /**
     * The link row follows the organization's show-meet-link setting and is always shown when
     * there is no organization. The URL shown depends on whether this meet is the live meet now in
     * progress: if it is, the decoded session meet link is used; if not, the binder's own meet
     * URL.
     */
    private void showMeetLink(UserBinder userBinder) {
        Log.i(TAG, "setMeetLink");
        OrgEntity orgManager = CoreSdk.getInstance().getGroupManager().getGroup();
        //If CoreSdk is not active, we would show url anyway
        if(orgManager != null) {
            OrgEntity org = orgManager;
            urlLinkLayout.setVisibility(org.isShowMeetLink()?View.VISIBLE:View.GONE);
        } else {
            urlLinkLayout.setVisibility(View.VISIBLE);
        }

        boolean isHost = false;
        // Null unless a live meet is in progress and has a binder; isHost then becomes true only
        // when that live meet has the same board id as this one.
        UserBinder meet = LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().getBinder() != null ? LiveMeetManager.getInstance().getBinder().getUserBoard() : null;

        if (null != meet) {
            if (IdUtils.isSameId(meet.getBoardId(), userBinder.getBoardId())) {
                isHost = true;
            }
        }

        if (urlLinkView != null) {
            if (isHost) {
                try {
                    // If decoding throws, the stack trace is printed and the link text keeps
                    // whatever it held before.
                    String decodedUrl = URLDecoder.decode(SessionManager.getInstance().getMeetLink(), "UTf-8");
                    urlLinkView.setText(decodedUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                urlLinkView.setText(userBinder.getMeetUrl());
            }
        }

        if (shareLinkView != null) {
            // Set tag for shareLinkView.
            if (isHost) {
                // onShareLink receives this view, and its tag carries the session meet link for
                // the live meet or an empty string otherwise.
                shareLinkView.setTag(SessionManager.getInstance().getMeetLink());
            } else {
                shareLinkView.setTag("");
            }

            shareLinkView.setOnClickListener(this);
        }
    }

    private void showMeetName(UserBinder meetBinder) {
        Log.i(TAG, "setMeetName");
        if (titleView != null) {
            titleView.setText(meetBinder.getName());
        }
    }

    /**
     * The text is set only for a non-empty password. The row is visible only when the meet is
     * password protected and the password is non-empty, so stale text is never shown.
     */
    private void showPassword(UserBinder userBinder) {
        String password = userBinder.getPassword();
        if (passwordView != null && !TextUtils.isEmpty(password)) {
            passwordView.setText(BinderAppManager.getFormattedString(R.string.Meeting_Password_x, password));
        }

        if(passwordLayout != null) {
            passwordLayout.setVisibility(!userBinder.isPasswordProtected() || TextUtils.isEmpty(password) ? View.GONE : View.VISIBLE);
        }
    }

    private void showMeetTimes(UserBinder userBinder) {
        Log.i(TAG, "setMeetTimes");
        // The start comes from the chat last time and the end from the chat order time; the time
        // row joins both as 12-hour times through x_dash_x.
        long startTime = ConversationUtils.getChatLastTime(userBinder);
        long endTime = ConversationUtils.getChatOrderTime(userBinder);

        if (dateView != null) {
            String strChatTime = RelativeDateFormatter.formatDateAndTime(startTime);
            dateView.setText(strChatTime);
        }

        if (timeView != null) {
            String startTimeStr = DateUtils.formatDateTime(context, startTime,
                    android.text.format.DateUtils.FORMAT_SHOW_TIME
                    | android.text.format.DateUtils.FORMAT_12HOUR);
            String endTimeStr = DateUtils.formatDateTime(context, endTime,
                    android.text.format.DateUtils.FORMAT_SHOW_TIME
                    | android.text.format.DateUtils.FORMAT_12HOUR);
            timeView.setText(BinderAppManager.getFormattedString(R.string.x_dash_x, startTimeStr, endTimeStr));
        }

        // show repeat info
        repeatLayout.setVisibility(View.GONE);
        // The repeat row starts hidden and stays hidden when there is no event handler or no
        // repeat entity could be built from the rrule.
        EventHandler eventHandler = BinderAppManager.getInstance().getEventHandler();
        if (eventHandler != null) {
            RepeatEntity repeatEntity = eventHandler.getProvider().toRepeatEntity(userBinder.getRrule());
            if (repeatEntity != null && repeatView != null) {
                // A frequency type of 0 hides the row; any other type shows a summary line, a
                // newline, then the end text.
                if (repeatEntity.getFreqType() != 0) {
                    String freqTypeStr = ConversationUtils.getRepeatFlowSummary(repeatEntity);
                    String endRecurringStr = "";
                    // An end type of 4 shows the Never string; any other end type formats
                    // getEndDate with the year and an abbreviated month.
                    if (repeatEntity.getEndType() == 4) {
                        endRecurringStr = context.getString(R.string.Never);
                    } else {
                        Date date = repeatEntity.getEndDate();
                        endRecurringStr = DateUtils.formatDateTime(context, date.getTime(),
                                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR
                                | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    String content = freqTypeStr + " \n" + context.getString(R.string.Flow_Msg_End_Repeat, endRecurringStr);
                    repeatView.setText(content);
                    repeatLayout.setVisibility(View.VISIBLE);
                } else {
                    repeatLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the warning when the meet is startable or the client is not linked. When shown, only
     * the top two corners of the participants background are rounded, because setCornerRadii takes
     * x,y pairs for the top-left, top-right, bottom-right and bottom-left corners. When hidden,
     * all four corners are rounded. mutate() keeps these radius changes from reaching other views
     * that share the same drawable state.
     */
    private void showFlowWarning(UserBinder userBinder) {
        if(flowWarningView != null) {
            if (MeetRecurrenceUtil.isStartable(userBinder) || !MEPClient.isLinked()) {
                flowWarningView.setVisibility(View.VISIBLE);
                float radius = context.getResources().getDimension(R.dimen.meet_flow_participants_radius);
                float [] radii = {radius,radius,radius,radius,0,0,0,0};
                if(participantsBackground != null && participantsBackground.getBackground() != null) {
                    ((GradientDrawable) participantsBackground.getBackground().mutate()).setCornerRadii(radii);
                }
            } else {
                flowWarningView.setVisibility(View.GONE);
                if(participantsBackground != null && participantsBackground.getBackground() != null) {
                    ((GradientDrawable) participantsBackground.getBackground().mutate()).setCornerRadius(
                            context.getResources().getDimension(R.dimen.meet_flow_participants_radius));
                }
            }
        }
    }

    /**
     * A null model returns early and leaves the previous contents on screen; the buttons go last,
     * after everything else is shown.
     */
    private void bindMeet(UserBinder model) {
        if (model == null) {
            return;
        }

        showMeetName(model);
        showCreatedTime(model);
        showFlowWarning(model);
        showMeetAgenda(model);
        showMeetTimes(model);
        showMeetLink(model);
        showPassword(model);
        updateActionButtons(model);
    }

    private void refreshButtons() {
        updateActionButtons(entity);
    }

    /**
     * After the base class handles the new state, only the action buttons are recomputed from
     * entity.
     */
    @Override
    public void onItemStateChanged(int v) {
        super.onItemStateChanged(v);
        refreshButtons();
    }

    /**
     * A null member clears the name text; otherwise the team or actor name is shown through the
     * by_whom string.
     */
    public void showCreatorName(Member member) {
        Log.i(TAG, "setCreatorName");
        if (member == null) {
            if (actorNameView != null) {
                actorNameView.setText("");
            }
            return;
        }

        if (actorNameView != null) {
            String nameStr;
            nameStr = ContactNameUtils.getTeamOrActorName(member);
            CharSequence byWho = BinderAppManager.getFormattedString(R.string.by_whom, nameStr);
            actorNameView.setText(byWho);
        }
    }

    /**
     * Does nothing without a record layout or a bound entity. A non-empty list replaces all rows
     * with one row per recording; the more icon shows only when the organization enables recording
     * sharing. An empty list hides the section outside a conversation, and inside one shows a
     * placeholder row with no play or more icon unless the meet has expired.
     */
    public void showRecords(final List<PageResource> recordings, boolean isInConversation) {
        if (recordLayout == null || entity == null) {
            return;
        }
        if (!recordings.isEmpty()) {
            recordsContainer.removeAllViews();
            recordLayout.setVisibility(View.VISIBLE);
            for (final PageResource resource : recordings) {
                View recordView = LayoutInflater.from(context)
                        .inflate(R.layout.layout_meet_record_item, null);
                TextView tvTitle = recordView.findViewById(R.id.tv_record_info);
                ImageView ivPlay = recordView.findViewById(R.id.iv_play);
                ivPlay.getBackground().setColorFilter(ThemeManager.getInstance().getColorFilter());
                ImageView ivMore = recordView.findViewById(R.id.iv_record_more);
                OrgEntity org = CoreSdk.getInstance().getGroupManager().getGroup();
                ivMore.setVisibility((org != null && org.isMeetRecordingSharingEnabled())?
                        View.VISIBLE:View.GONE);

                tvTitle.setText(resource.getName());
                tvTitle.setTextColor(ThemeManager.getInstance().getTextColor());

                // The play handler reads the resource back from the view's tag, so the tag must be
                // set for each row.
                ivPlay.setTag(resource);
                ivPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPlayRecord(v, (PageResource) v.getTag());
                        }
                    }
                });

                ivMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRecordMore(v, resource.getId());
                        }
                        // After the listener is told which recording id was chosen, the whole
                        // item's long-click is fired.
                        itemView.performLongClick();
                    }
                });

                // On Android Q and later in dark mode, force-dark is turned off for the title so
                // the theme text color set above is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(BinderAppManager.getAppContext())) {
                    tvTitle.setForceDarkAllowed(false);
                }
                recordsContainer.addView(recordView);
            }
        } else {
            if (!isInConversation) {
                recordLayout.setVisibility(View.GONE);
            } else {
                /*
                 * Show placeholder if (1) no any recordings (2) meet is not expired
                 */
                if (ConversationUtils.isExpired(entity)) {
                    recordLayout.setVisibility(View.GONE);
                } else {
                    recordsContainer.removeAllViews();
                    View recordView = LayoutInflater.from(context)
                            .inflate(R.layout.layout_meet_record_item, null);
                    ImageView ivPlay = recordView.findViewById(R.id.iv_play);
                    ImageView ivMore = recordView.findViewById(R.id.iv_record_more);
                    ivPlay.setVisibility(View.GONE);
                    ivMore.setVisibility(View.GONE);
                    recordsContainer.addView(recordView);
                    recordLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**************************************************************
     *
     *                   Override Methods
     *
     ***************************************************************/
    protected void showParticipants(List<Member> members) {
        // Null or empty lists return without touching the click handler or the avatars.
        if(members == null || members.isEmpty()) {
            return;
        }
        if(participantsLayout != null) {
            participantsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onParticipantsClick();
                    }
                }
            });
        }
        showParticipantAvatars(members);
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        this.bindMeet(entity);
    }

    /**************************************************************
     *
     *                   Inner Class & Interface
     *
     ***************************************************************/
    public interface MeetActionListener {
        void onEditMeet();

        void onDeleteMeet();

        void onStartMeet();

        void onJoinMeet();

        void onAcceptMeet();

        void onDeclineMeet();

        void onPlayRecord(View v, PageResource recording);

        /**
         * Receives the recording's id, not its name.
         */
        void onRecordMore(View v, String content);

        void onShareLink(View view);

        void onParticipantsClick();
    }

    /**************************************************************
     *
     *                    Click to Handle Method
     *
     ***************************************************************/
    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id. The action buttons' Integer tags set in
        // updateActionButtons pick the callback: tag 2 is Join, 1 is Start, 3 is Accept, 5 is Edit
        // and 4 is Decline. Ids not matched here go to the base class.
        int id = view.getId();
        if (id == R.id.btn_action_2) {
            // The cast unboxes the Integer tag, so it relies on updateActionButtons having set a
            // tag before the button can be tapped.
            int index = (int) view.getTag();
            if (index == 2) {
                if (listener != null) {
                    listener.onJoinMeet();
                }
            } else if (index == 1) {
                if (listener != null) {
                    listener.onStartMeet();
                }
            } else if (index == 3) {
                if (listener != null) {
                    listener.onAcceptMeet();
                }
            }
        } else if (id == R.id.btn_action_1) {
            int index = (int) view.getTag();
            if (index == 5) {
                if (listener != null) {
                    listener.onEditMeet();
                }
            } else if (index == 4) {
                if (listener != null) {
                    listener.onDeclineMeet();
                }
            }
        } else if (id == R.id.btn_delete_meet) {
            if (listener != null) {
                listener.onDeleteMeet();
            }
        } else if (id == R.id.iv_share_link) {
            if (listener != null) {
                listener.onShareLink(view);
            }
        } else {
            super.onClick(view);
        }
    }
}
