/*
 * Binds one meeting row in the calendar list from a DatedNamedItem's binder, and hides the row
 * when there is none. It colors the row by dark mode and by whether the meet is live or upcoming,
 * then shows the times, topic, host and a recording marker. It draws up to three overlapping
 * member avatars with a +N count. All clickable views share one listener and carry tags: the row
 * holds the binder itself, and the play and action views hold a MeetTag, so the listener can tell
 * which meet and which action was tapped.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.DurationUtils;
import com.belrazo.binder.ui.vo.DatedNamedItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import java.util.List;

public class MeetViewHolder extends RecyclerView.ViewHolder {
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView topicView;
    public TextView hostView;
    public TextView membersCountView;
    public TextView playView;
    public ImageView playIcon;
    public FrameLayout avatarLayout;
    public LinearLayout recordingLayout;
    public Button actionButton;
    public Button rejectButton;
    public View rootView;
    public View dividerView;
    public Context context;
    /**
     * Position of the next avatar in avatarLayout. bindAvatars resets it to zero and clears the
     * layout, so it matches the number of avatars added since.
     */
    private int avatarIndex = 0;
    /**
     * Shared by the row, the play views and both buttons, and attached again on every bind.
     */
    private final View.OnClickListener clickListener;

    public MeetViewHolder(Context context, View itemView, View.OnClickListener clickListener) {
        super(itemView);
        this.context = context;
        this.rootView = itemView;
        this.clickListener = clickListener;

        startTimeView = (TextView) itemView.findViewById(R.id.tv_start_time);
        endTimeView = (TextView) itemView.findViewById(R.id.tv_end_time);
        topicView = (TextView) itemView.findViewById(R.id.tv_meet_topic);
        hostView = (TextView) itemView.findViewById(R.id.tv_meet_host);
        membersCountView = (TextView) itemView.findViewById(R.id.tv_meet_members_count);
        playView = (TextView) itemView.findViewById(R.id.tv_play);
        playIcon = (ImageView) itemView.findViewById(R.id.iv_play);
        avatarLayout = (FrameLayout) itemView.findViewById(R.id.layout_avatar);
        recordingLayout = (LinearLayout) itemView.findViewById(R.id.layout_meet_recording);
        actionButton = (Button) itemView.findViewById(R.id.btn_action);
        rejectButton = (Button) itemView.findViewById(R.id.btn_reject);
        dividerView = itemView.findViewById(R.id.view_divide_line);
    }

    private void addAvatar(Member user) {
        if (user == null) {
            return;
        }
        Context context = avatarLayout.getContext();
        float scale = context.getResources().getDisplayMetrics().density;

        MXAvatarImageView avatarImageView = new MXAvatarImageView(context);
        // Avatars are 25dp squares, each shifted right by 60% of that width, so neighbours overlap
        // by 40%. At density 2 the size is 50 px, and the second and third avatars sit at 30 px
        // and 60 px.
        int wh = (int) (25 * scale);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(wh, wh);
        flp.leftMargin = (int) (avatarIndex * 25 * scale * 0.6);
        avatarImageView.setLayoutParams(flp);

        String avatarUrl = null;
        if (user != null) {
            avatarUrl = AvatarUtils.getAvatarPath(user);
        }
        avatarImageView.setBorderWidth(2);
        // Teams and team groups get the fixed team drawable, while other members show their avatar
        // path with their initials as the fallback.
        if (user.isTeam() || user.isTeamGroup()) {
            avatarImageView.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            avatarImageView.setAvatar(avatarUrl, ContactNameUtils.getInitialsOrDefault(user));
        }
        avatarImageView.setShowPresence(false);

        // Inserting at avatarIndex after the layout was cleared appends, so each later avatar
        // draws over the previous one in the FrameLayout.
        avatarLayout.addView(avatarImageView, avatarIndex++);
    }

    private void bindAvatars(UserBinder meet) {
        avatarIndex = 0;

        int count = meet.getTotalMembers();
        // Only three avatars are drawn and the rest become a +N label, so 5 members show three
        // avatars and +2.
        if (count > 3) {
            membersCountView.setText(BinderAppManager.getFormattedString(R.string.plus_x, count - 3));
            membersCountView.setVisibility(View.VISIBLE);
            count = 3;
        } else {
            membersCountView.setVisibility(View.GONE);
        }
        avatarLayout.removeAllViews();
        List<Member> members = meet.getMembers2();
        // The count label is already set when this returns, so a meet with no member list can
        // still show +N with no avatars.
        if (members == null || members.isEmpty()) return;

        // Stops short when the member list is smaller than the total; for example, a total of 3
        // with 2 listed members draws 2 avatars.
        for (int i = 0; i < count; i++) {
            if (i < members.size()) {
                addAvatar(members.get(i));
            }
        }
    }

    public void bind(Object item) {

        // The item must be a DatedNamedItem, and rows without a binder are hidden rather than
        // removed.
        UserBinder meet = ((DatedNamedItem) item).getBinder();
        if (meet == null) {
            rootView.setVisibility(View.GONE);
            return;
        }

        rootView.setVisibility(View.VISIBLE);

        long startTime = ConversationUtils.getScheduledStartTime(meet);
        long endTime = ConversationUtils.getScheduledEndTime(meet);

        // There are four color sets: dark mode on Android Q and later versus the light theme, each
        // split into live-or-upcoming colors with a branding-colored divider and a greyed set for
        // other meets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(context)) {
            if (meet.isInProgress() || ConversationUtils.isUpcoming(meet)) {
                startTimeView.setTextColor(context.getResources().getColor(R.color.mxWhite));
                endTimeView.setTextColor(context.getResources().getColor(R.color.mxWhite));
                topicView.setTextColor(context.getResources().getColor(R.color.mxWhite));
                hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_host_color));
                membersCountView.setTextColor(context.getResources().getColor(R.color.mxGrey20));
                dividerView.setBackgroundColor(ThemeManager.getInstance().getBrandingColor());
            } else {
                startTimeView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                endTimeView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                topicView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                hostView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                membersCountView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                dividerView.setBackgroundColor(context.getResources().getColor(R.color.mxGrey60));
            }
        } else {
            if (meet.isInProgress() || ConversationUtils.isUpcoming(meet)) {
                startTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                endTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                topicView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_host_color));
                membersCountView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                dividerView.setBackgroundColor(ThemeManager.getInstance().getBrandingColor());
            } else {
                startTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                endTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                topicView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                membersCountView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                dividerView.setBackgroundColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
            }
        }

        String endTimeStr;
        // Live, upcoming and not-yet-started meets show the scheduled end as "-time". Only a past
        // meet that started shows its actual start and a duration.
        if (meet.isInProgress() || ConversationUtils.isUpcoming(meet) || !meet.hasStarted()) {
            endTimeStr = "-" + DateUtils.formatDateTime(context, endTime,
                    DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME);

        } else {
            // Past meeting that took place: show actual start time and duration
            startTime = ConversationUtils.getActualStartTime(meet);
            endTime = ConversationUtils.getActualEndTime(meet);

            // Both ends are cut to whole seconds before subtracting. For example, start 1500 ms
            // and end 62900 ms give 62 - 1 = 61 s, so 61000 ms is formatted.
            long duration = (endTime / 1000 - startTime / 1000) * 1000;
            endTimeStr = DurationUtils.formatDuration(context, duration);
        }

        topicView.setText(meet.getName());
        Member host = meet.getHost();
        // A host with an empty object id is shown as the deleted-user label.
        String hostName = TextUtils.isEmpty(host.getObjectId()) ? context.getResources().getString(R.string.Deleted_User) : ContactNameUtils.getDisplayName(host);
        hostView.setText(context.getResources().getString(R.string.Hosted_by, hostName));
        startTimeView.setText(DateUtils.formatDateTime(context, startTime,
                DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME));
        endTimeView.setText(endTimeStr);

        rootView.setOnClickListener(clickListener);
        // The row's tag is the UserBinder itself, unlike the play and action views, which carry a
        // MeetTag.
        rootView.setTag(meet);

        // Both buttons are hidden on every bind because holders are recycled. Only the branches
        // below show the action button again, and the reject button stays hidden.
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(clickListener);
        rejectButton.setVisibility(View.GONE);
        rejectButton.setOnClickListener(clickListener);
        playIcon.setOnClickListener(clickListener);
        playView.setOnClickListener(clickListener);
        MeetTag tag = new MeetTag();
        tag.meeting = meet;
        playIcon.setTag(tag);
        playView.setTag(tag);
        playView.setText(context.getString(R.string.Play).toUpperCase());
        // Auto-join takes precedence over the start case. Action 2 returns to the current live
        // session, action 1 joins the meet, and action 0 below starts an active meet-now.
        if (ConversationUtils.shouldAutoJoin(meet, true)) {
            actionButton.setVisibility(View.VISIBLE);
            // A separate MeetTag is made for the button so its action does not change the play
            // views' tag, whose action stays 0.
            MeetTag tag2 = new MeetTag();
            tag2.meeting = meet;
            actionButton.setTag(tag2);
            if (LiveMeetManager.isCurrentSession(meet.getMeetSessionKey())) {
                tag2.action = 2;
                actionButton.setText(R.string.RETURN);
            } else {
                tag2.action = 1;
                actionButton.setText(R.string.Join);
            }
        } else if (ConversationUtils.isActiveMeetNow(meet)) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.Start);
            MeetTag tag2 = new MeetTag();
            tag2.action = 0;
            tag2.meeting = meet;
            actionButton.setTag(tag2);
        }
        if (meet.getRecording() != null) {
            recordingLayout.setVisibility(View.VISIBLE);
        } else {
            recordingLayout.setVisibility(View.GONE);
        }
        bindAvatars(meet);
    }

    public static class MeetTag {
        public int action;
        public UserBinder meeting;
    }
}
