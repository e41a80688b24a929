/*
 * Renders meet participants as square grid cells, with an optional invite cell that is always
 * sorted last. The constructor decides whether to add the shared static inviteItem.
 * getItemViewType tells that item apart by reference (type 0) from real participants (type 1).
 * newView inflates the matching layout and keeps a ViewHolder in the view's tag, and bindView
 * fills that holder on every recycle. sortItems orders the invite item after everyone else and
 * leaves the rest to the base class's compareParticipants; entityListener redraws the whole grid
 * when an avatar load reports a string change.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AdapterUtils;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

import java.util.Comparator;

/**
 * Participants data adapter for grid mode
 */
public class ParticipantGridAdapter extends BaseParticipantAdapter {

    /**
     * Adds the invite cell only when inviting is enabled for this user's role (a host needs invite
     * permission, an attendee attendee sharing). For the SDK provider, a meet listener must also be
     * registered.
     */
    public ParticipantGridAdapter(Context context) {
        super(context);

        // Example: a non-host with attendee sharing allowed gets canInvite true, whatever
        // isInviteAllowed returns.
        boolean isMeetSDK = LiveMeetManager.getInstance().isHost();
        boolean canInvite = (MeetFeatureFlags.isInviteAllowed() && isMeetSDK)
                || (MeetFeatureFlags.isAttendeeShareAllowed() && !isMeetSDK);
        String providerName = BinderAppManager.getInstance().getBizServerFactory().getProvider().getName();
        // The provider name is compared as an exact string, and only that provider also needs a
        // registered meet listener.
        boolean isSDK = "Belrazo SDK".equals(providerName);
        if (canInvite && (!isSDK || LiveMeetManager.getMeetListener() != null)) {
            // The same static inviteItem instance is added here that getItemViewType and the
            // comparator later recognise by reference.
            super.addItem(inviteItem);
        }

    }

    /**
     * For the invite layout only avatar and subtitle are looked up, so every other field stays
     * null and bindView must touch only those two for type 0.
     */
    private static class ViewHolder {
        public View bottomBar;
        public ImageView avatar;
        public ImageView audioState;
        public ImageView indicator;
        public TextView username;
        public TextView subtitle;
        public TextView responseState;
        public View avatarBackground;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup container, int type) {
        ViewHolder holder = new ViewHolder();
        View view;

        // The type is recomputed from the position rather than taken from the type argument.
        if (getItemViewType(position) == 0) {
            // Inflating with a null parent drops the root layout params, which is why
            // applyItemSize sets AbsListView params afterwards.
            view = LayoutInflater.from(context).inflate(R.layout.row_participant_invite, null);
            holder.avatar = (ImageView)view.findViewById(R.id.iv_avatar);
            holder.subtitle = (TextView)view.findViewById(R.id.tv_subtitle);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.row_participant_grid, null);
            holder.bottomBar = view.findViewById(R.id.bottom_bar);
            holder.avatar = (ImageView)view.findViewById(R.id.iv_avatar);
            holder.audioState = (ImageView)view.findViewById(R.id.iv_audio_state);
            holder.username = (TextView)view.findViewById(R.id.tv_username);
            holder.subtitle = (TextView)view.findViewById(R.id.tv_subtitle);
            holder.indicator= (ImageView)view.findViewById(R.id.iv_indicator);
            holder.responseState = (TextView) view.findViewById(R.id.tv_response_state);
            holder.avatarBackground = view.findViewById(R.id.iv_avatar_bg);
        }
        // The holder travels in the tag so bindView can reach the child views without calling
        // findViewById again on each recycled view.
        view.setTag(holder);
        AdapterUtils.bindAdapter(this, view);
        applyItemSize(context, view);
        return view;
    }

    // Square cells: a third of the short screen side on tablets, half on phones
    private void applyItemSize(Context context, View view) {
        // Example: on a portrait phone with widthPixels 1080, if dpToPixels turns 10 dp into 30
        // px, each cell is 1080/2 - 30 = 510 px square. Orientation and display size come from the
        // app context, and the passed context is used only for the tablet check.
        int pixels = 0;
        if (AppUtils.isTablet(context)) {
            if (BinderAppManager.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pixels = BinderAppManager.getAppContext().getResources().getDisplayMetrics().heightPixels/3 - UiUtils.dpToPixels(BinderAppManager.getAppContext(), 10);
            } else {
                pixels = BinderAppManager.getAppContext().getResources().getDisplayMetrics().widthPixels/3 - UiUtils.dpToPixels(BinderAppManager.getAppContext(), 10);
            }
        }
        else  {
            if (BinderAppManager.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pixels = BinderAppManager.getAppContext().getResources().getDisplayMetrics().heightPixels/2 - UiUtils.dpToPixels(BinderAppManager.getAppContext(), 10);
            } else {
                pixels = BinderAppManager.getAppContext().getResources().getDisplayMetrics().widthPixels/2 - UiUtils.dpToPixels(BinderAppManager.getAppContext(), 10);
            }
        }
        // Width and height are the same value, so every cell is square.
        view.setLayoutParams(new AbsListView.LayoutParams(pixels, pixels));
    }

    @Override
    public int getItemViewType(int position) {
        // The match is by identity, so any other RosterParticipant counts as type 1 even if its
        // fields look like the invite item's.
        RosterParticipant item = super.getItem(position);
        if(item == inviteItem) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // This count must cover the 0 and 1 values returned above, so a recycled view of one
        // layout is never bound as the other.
        return 2;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RosterParticipant item = super.getItem(position);
        ViewHolder holder = (ViewHolder)view.getTag();
        if (getItemViewType(position) == 0) {
            // The invite cell is styled from the theme on every bind. Alpha is reset to 1.0 when
            // invites are enabled because the recycled view may still carry the 0.2 alpha.
            holder.avatar.setColorFilter(ThemeManager.getInstance().getIconColor());
            holder.avatar.setImageResource(R.drawable.liveshare_invite_attendee);
            holder.subtitle.setTextColor(ThemeManager.getInstance().getPrimaryColor());
            holder.subtitle.setText(R.string.Invite_Attendees);
            if(isInviteDisabled()) {
                view.setAlpha(0.2f);
            } else {
                view.setAlpha(1.0f);
            }
        } else {
            // Background, filters and colours are set again on each bind, because the view may
            // previously have shown the invite cell's tinted avatar or another participant.
            view.setBackgroundResource(R.drawable.bg_attendee_panel);
            holder.avatar.setColorFilter(null);
            holder.bottomBar.setBackgroundColor(BinderAppManager.getColor2(R.color.translucent_black));
            holder.username.setTextColor(BinderAppManager.getColor2(R.color.mxWhite));
            String name = item.getName();
            // With an empty name, the subtitle is cleared so no recycled role text remains.
            if (TextUtils.isEmpty(name)) {
                holder.username.setText(R.string.Unknown);
                holder.subtitle.setText("");
                holder.subtitle.setVisibility(View.VISIBLE);
            }
            else if ((item.isPresenter() || item.isHost())
                    && item.isMyself()) {
                // Reached only for the current user when they are host or presenter. Example: a
                // host who is also presenter gets the subtitle "Host, Presenter" built from the
                // two localized strings.
                holder.username.setText(BinderAppManager.getFormattedString(R.string.x_Me, name));
                if(item.isHost() && item.isPresenter()) {
                    holder.subtitle.setText(String.format("%s, %s", BinderAppManager.getLocalizedString(R.string.Host),
                            BinderAppManager.getLocalizedString(R.string.Presenter)));
                } else {
                    holder.subtitle.setText(String.format("%s",
                            item.isHost()
                                    ? BinderAppManager.getLocalizedString(R.string.Host)
                                    : BinderAppManager.getLocalizedString(R.string.Presenter)));
                }
                holder.subtitle.setVisibility(View.VISIBLE);
            }
            else if (item.isHost()) {
                // Other hosts show their plain name with no "Me" formatting.
                holder.username.setText(name);
                if (!item.isPresenter())
                    holder.subtitle.setText(String.format("%s", BinderAppManager.getLocalizedString(R.string.Host)));
                else
                    holder.subtitle.setText(String.format("%s, %s", BinderAppManager.getLocalizedString(R.string.Host),
                        BinderAppManager.getLocalizedString(R.string.Presenter)));

                holder.subtitle.setVisibility(View.VISIBLE);
            } else if (item.isPresenter()) {
                holder.username.setText(name);
                holder.subtitle.setText(String.format("%s", BinderAppManager.getLocalizedString(R.string.Presenter)));
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                // Plain attendees get the Joined subtitle, which the invite-state branch below may
                // replace.
                if (item.isMyself()) {
                    holder.username.setText(BinderAppManager.getFormattedString(R.string.x_Me, name));
                    holder.subtitle.setText(BinderAppManager.getLocalizedString(R.string.Joined));
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.username.setText(name);
                    holder.subtitle.setText(BinderAppManager.getLocalizedString(R.string.Joined));
                    holder.subtitle.setVisibility(View.VISIBLE);
                }
            }
            // Team entries use a fixed avatar and hide the subtitle, status icons and avatar
            // background, so any role text set above is not shown.
            if (item.isTeam()) {
                holder.avatar.setPadding(0, 0, 0, 0);
                holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.loadResource(holder.avatar, R.drawable.meet_team_avatar);
                holder.subtitle.setVisibility(View.GONE);
                holder.audioState.setVisibility(View.INVISIBLE);
                holder.indicator.setVisibility(View.INVISIBLE);
                holder.responseState.setVisibility(View.GONE);
                holder.avatarBackground.setVisibility(View.GONE);
            } else {
                // The audio icon is made visible first, and the branches below hide it again when
                // it does not apply.
                holder.audioState.setVisibility(View.VISIBLE);
                RosterParticipant.InviteState inviteState = item.getInviteState();
                String avatarUrl = AvatarUtils.getAvatarPath(item);
                // With no avatar path, a padded placeholder is shown and loadPicture2x is started
                // with entityListener. When a string change arrives, notifyDataSetChanged rebinds
                // the cell and the avatar path is read again.
                if (TextUtils.isEmpty(avatarUrl)) {
                    holder.avatar.setPadding(0, 0, 0, BinderAppManager.getDimensionPixelSize2(R.dimen.margin_padding_35));
                    holder.avatar.setScaleType(ImageView.ScaleType.CENTER);
                    ImageLoader.loadImage(holder.avatar, R.drawable.livemeet_participant_absented, avatarUrl);
                    AvatarUtils.loadPicture2x(item, entityListener);
                } else {
                    holder.avatar.setPadding(0, 0, 0, 0);
                    holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageLoader.loadImage(holder.avatar, R.drawable.livemeet_default_avatar, avatarUrl);
                }
                // Invite states map as follows: WAIT_FOR_RESPONSE shows Invited with the audio
                // icon hidden, NO_RESPONSE shows Invited with a close icon, LEFT shows Left with a
                // close icon, and any other state falls through to the normal audio icon.
                if (inviteState == RosterParticipant.InviteState.WAIT_FOR_RESPONSE) {
                    holder.avatarBackground.setVisibility(View.VISIBLE);
                    holder.audioState.setVisibility(View.INVISIBLE);
                    holder.subtitle.setText(R.string.Invited);
                } else if (!(inviteState != RosterParticipant.InviteState.NO_RESPONSE
                        && inviteState != RosterParticipant.InviteState.LEFT)) {
                    // The negated condition is true only when the state is NO_RESPONSE or LEFT.
                    holder.avatarBackground.setVisibility(View.VISIBLE);
                    // audioState was already made visible above, so the close icon shows in place
                    // of the audio icon.
                    holder.audioState.setImageResource(R.drawable.livemeet_close);
                    if (inviteState == RosterParticipant.InviteState.NO_RESPONSE)
                        holder.subtitle.setText(R.string.Invited);
                    else {
                        holder.subtitle.setText(R.string.Left);
                    }
                } else {
                    holder.avatarBackground.setVisibility(View.GONE);
                    // A result of -1 means no audio icon applies, and then the icon is hidden.
                    if (getAudioStateIcon(item, true) != -1) {
                        holder.audioState.setVisibility(View.VISIBLE);
                        holder.audioState.setColorFilter(BinderAppManager.getColor2(R.color.mxWhite));
                        holder.audioState.setImageResource(getAudioStateIcon(item, true));
                    }
                    else
                        holder.audioState.setVisibility(View.INVISIBLE);
                    if(item.isInTelephonySession()) {

                    } else if(item.isInVoipChannel()) {

                    }
                    holder.responseState.setVisibility(View.GONE);
                }

                // The indicator shows only for presenters. Its drawable is cast to
                // GradientDrawable so its fill can take the theme's primary colour.
                holder.indicator.setVisibility(item.isPresenter() ? View.VISIBLE : View.INVISIBLE);
                GradientDrawable  drawable = (GradientDrawable) holder.indicator.getDrawable();
                if (drawable != null) {
                    drawable.setColor(ThemeManager.getInstance().getPrimaryColor());
                }
            }
        }
    }

    /**
     * Only string property changes trigger a refresh, and int and long changes are ignored.
     */
    private final EntityBase.EntityListener entityListener = new EntityBase.EntityListener() {
        @Override
        public void onIntChanged(String property, int newValue, String uniqueID) {

        }

        @Override
        public void onLongChanged(String property, long oldValue, long newValue) {

        }

        @Override
        public void onStringChanged(String property, String newValue) {
            notifyDataSetChanged();
        }
    };

    // Keeps the invite item at the end of the list
    private static Comparator<RosterParticipant> participantComparator = new Comparator<RosterParticipant>() {
        @Override
        public int compare(RosterParticipant lhs, RosterParticipant rhs) {
            // Example: compare(inviteItem, A) returns 1, so the invite cell sorts after A, and two
            // real participants fall through to compareParticipants.
            if(lhs == inviteItem && rhs != inviteItem) {
                return 1;
            }
            if(lhs != inviteItem && rhs == inviteItem) {
                return -1;
            }
            return compareParticipants(lhs, rhs);
        }
    };

    /**
     * A single static instance is shared by all adapters and built from null arguments, with
     * getSsrc overridden to return -1.
     */
    public final static RosterParticipant inviteItem = new RosterParticipant(null, null, null) {
        @Override
        public long getSsrc() {
            return -1;
        }
    };

    @Override
    public void sortItems() {
        // The comparator keeps the invite cell last wherever it was added.
        sortBy(participantComparator);
    }
}
