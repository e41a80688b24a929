/*
 * Renders the live meeting chat as list rows, one of four bubble layouts per message, picked by
 * whether the message is text or a file and whether the current user sent it. getItemViewType
 * computes that kind, newView inflates and styles the matching layout once and stores a ViewHolder
 * as the row's tag, and bindView/bindRow fill it with text, file name, sender label and avatar.
 * File rows may show a download button whose click hands a BinderFile carrying the message ids to
 * the DownloadListener. Whether that button can appear is fixed at construction in allowDownload,
 * and each bind also checks the host roster.
 */
package com.belrazo.binder.ui.meet.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.ChatMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.ThreadSafeListAdapter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.meetsdk.MeetingParticipant;

public class ChatAdapter extends ThreadSafeListAdapter<ChatMessage> implements View.OnClickListener {
    private Context context2;
    private DownloadListener listener;

    /**
     * Defaults to true and is recomputed only when the group manager returns a group, so with no
     * group at construction time the feature flag and the group's sharing setting are not
     * consulted.
     */
    boolean allowDownload = true;

    /**
     * Reads the group from CoreSdk twice, so the null check on the first read guards the second;
     * the result is never refreshed for the adapter's lifetime.
     */
    public ChatAdapter(Context context, DownloadListener listener) {
        super(context);
        this.context2 = context;
        this.listener = listener;
        if (CoreSdk.getInstance().getGroupManager().getGroup() != null) {
            allowDownload = MeetFeatureFlags.isDownloadAllowed()
                    && CoreSdk.getInstance().getGroupManager().getGroup().isMeetingFileSharingAllowed();
        }
    }

    /**
     * A null listener makes download clicks silently do nothing.
     */
    private void dispatchDownload(BinderFile file) {
        if (listener != null) {
            listener.onDownload(file);
        }
    }

    /**
     * Fills whichever holder fields exist for this row kind, using comment type 1 as text and
     * anything else as a file, then sets the sender label and avatar for both kinds.
     */
    private void bindRow(ViewHolder holder, ChatMessage item, boolean showName) {
        if (item == null) return;

        // message type 1 is a text message, anything else is a file
        if (item.getCommentType() == 1) {
            // newView leaves textView null for file rows and fileNameView/downloadButton null for
            // text rows, so every field is null-checked before use.
            if (holder.textView != null) {
                holder.textView.setText(item.getText());
            }
        } else {
            if (holder.fileNameView != null) {
                holder.fileNameView.setText(item.getName());
            }

            if (holder.downloadButton != null) {
                RosterParticipant host = LiveMeetManager.getInstance().getHostRoster();
                // The button is visible only if downloads are allowed and the host roster entry is
                // the current user; otherwise it is GONE, which also resets a recycled row that
                // showed it before.
                if (allowDownload && host != null && host.isMyself()) {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    // The tag is a fresh BinderFile holding only the message's object id and id,
                    // and onClick casts it back to BinderFile before dispatching.
                    EntityBase tag = new BinderFile();
                    tag.setObjectId(item.getObjectId());
                    tag.setId(item.getId());
                    holder.downloadButton.setTag(tag);
                } else {
                    holder.downloadButton.setVisibility(View.GONE);
                }
            }
        }

        // The cast assumes every message participant is a RosterParticipant; a null participant
        // still reaches the avatar code below.
        RosterParticipant participant = (RosterParticipant) item.getParticipant();
        if (holder.actorNameView != null) {
            // With showName the label combines sender name and full date-time; without it only the
            // date-time shows. A null participant with showName leaves the label unchanged.
            if (showName) {
                if (participant != null) {
                    holder.actorNameView.setText(BinderAppManager.getFormattedString(R.string.x_dash_x, participant.getName(), RelativeDateFormatter.formatFullDateTime(item.getCreatedTime())));
                }
            } else {
                holder.actorNameView.setText(RelativeDateFormatter.formatFullDateTime(item.getCreatedTime()));
            }
        }

        String avatarUrl = null;
        if (participant != null) {
            avatarUrl = AvatarUtils.getAvatarUrl(participant);
        }

        // The participant is stored as the avatar's tag; a null participant gives a null URL and
        // whatever name ContactInfo.formatMemberName derives from null.
        if (holder.avatarView != null) {
            holder.avatarView.setTag(participant);
            holder.avatarView.setAvatar(avatarUrl, ContactInfo.formatMemberName(participant));
            holder.avatarView.setShowPresence(false);
        }
    }

    /**
     * Reuses the ViewHolder that newView stored as the row tag and derives showName from the row
     * kind, so only other people's rows (kinds 1 and 3) name the sender.
     */
    @Override
    protected void bindView(final View view, final Context context, final int position) {
        final ChatMessage item = super.getItem(position);

        final ViewHolder holder = (ViewHolder) view.getTag();
        final int type = getItemViewType(position);
        // rows of other participants show the sender's name
        final boolean showName = (type == 1 || type == 3);
        bindRow(holder, item, showName);
    }

    /**
     * 0: own text, 1: others' text, 2: own file, 3: others' file.
     */
    @Override
    public int getItemViewType(int position) {
        // Kind 1 is also the fallback for a missing item or participant. Example: a file message
        // (comment type other than 1) whose participant isMyself gives 2; the same from someone
        // else gives 3.
        int result = 1; // default

        ChatMessage item = getItem(position);
        if (item == null) return result;

        MeetingParticipant participant = item.getParticipant();
        if (participant == null) return result;

        if (item.getCommentType() == 1) {
            result = participant.isMyself() ? 0 : 1;
        } else {
            result = participant.isMyself() ? 2 : 3;
        }
        return result;
    }

    /**
     * Recomputes the kind from position and ignores the viewType argument; each case inflates its
     * layout and fills only the holder fields that layout has.
     */
    @Override
    protected View newView(final Context context, final int position, final ViewGroup parent, int viewType) {
        int type = getItemViewType(position);
        RelativeLayout root = null;
        ViewHolder holder = new ViewHolder();
        // One corner radius shared by all four bubble shapes; only which corner is square differs.
        float radius = context.getResources().getDimension(R.dimen.chat_bubble_radius);
        switch (type) {

            case 0:
                root = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_talk_to, null);
                holder.actorNameView = root.findViewById(R.id.tv_actor_name);
                holder.textView = root.findViewById(R.id.tv_talk_content_flex);
                holder.textView.setMaxWidth(context2.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.textView.setTextColor(context.getResources().getColor(R.color.chat_text_color));
                holder.avatarView = root.findViewById(R.id.avatar);
                // The bubble background is cast to GradientDrawable, so the layout's
                // layout_talk_content background must be a shape drawable; own rows get a white
                // fill with a 1px grey stroke.
                GradientDrawable bg = (GradientDrawable) root.findViewById(R.id.layout_talk_content).getBackground();
                bg.setColor(context.getResources().getColor(R.color.white));
                bg.setStroke(1, context.getResources().getColor(R.color.mxGrey20));
                // GradientDrawable radii come as x/y pairs for top-left, top-right, bottom-right,
                // bottom-left, so the zero pair squares the bottom-right corner on own messages.
                bg.setCornerRadii(
                        new float[]{
                        radius, radius,
                        radius, radius,
                        0, 0,
                        radius, radius
                });
                break;

            case 1:
                root = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_talk_from, null);
                holder.actorNameView = root.findViewById(R.id.tv_actor_name);
                holder.actorNameView.setTextColor(Color.BLACK);
                holder.textView = root.findViewById(R.id.tv_talk_content_flex);
                holder.textView.setMaxWidth(context2.getResources().getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.textView.setTextColor(context.getResources().getColor(R.color.chat_text_color));
                holder.avatarView = root.findViewById(R.id.avatar);
                GradientDrawable bg2 = (GradientDrawable) root.findViewById(R.id.layout_talk_content).getBackground();
                // Here the zero pair is the last, squaring the bottom-left corner on others'
                // messages; the fill from the layout is kept.
                bg2.setCornerRadii(
                        new float[]{
                        radius, radius,
                        radius, radius,
                        radius, radius,
                        0, 0
                });
                break;

            case 3:
                root = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_file_from, null);
                holder.actorNameView = root.findViewById(R.id.tv_actor_name);
                holder.actorNameView.setTextColor(Color.BLACK);
                holder.fileNameView = root.findViewById(R.id.tv_file_name);
                holder.avatarView = root.findViewById(R.id.avatar);
                holder.fileNameView.setTextColor(context.getResources().getColor(R.color.chat_text_color));
                holder.downloadButton = root.findViewById(R.id.iv_download);
                holder.downloadButton.setOnClickListener(this);
                GradientDrawable bg3 = (GradientDrawable) root.findViewById(R.id.layout_talk_content).getBackground();
                bg3.setCornerRadii(
                        new float[]{
                        radius, radius,
                        radius, radius,
                        radius, radius,
                        0, 0
                });
                break;

            case 2:
                root = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_file_to, null);
                holder.actorNameView = root.findViewById(R.id.tv_actor_name);
                holder.fileNameView = root.findViewById(R.id.tv_file_name);
                holder.avatarView = root.findViewById(R.id.avatar);
                holder.fileNameView.setTextColor(context.getResources().getColor(R.color.chat_text_color));
                holder.downloadButton = root.findViewById(R.id.iv_download);
                holder.downloadButton.setOnClickListener(this);
                GradientDrawable bg4 = (GradientDrawable) root.findViewById(R.id.layout_talk_content).getBackground();
                bg4.setColor(context.getResources().getColor(R.color.white));
                bg4.setStroke(1, context.getResources().getColor(R.color.mxGrey20));
                bg4.setCornerRadii(
                        new float[]{
                        radius, radius,
                        radius, radius,
                        0, 0,
                        radius, radius
                });
                break;
            // An unexpected kind leaves root null, so null is returned and no tag is set.
            default:
                break;
        }

        // bindView reads this tag back, so every inflated row must carry its holder.
        if (root != null) {
            root.setTag(holder);
        }
        return root;
    }

    /**
     * Only download buttons register this adapter as click listener; the tag set in bindRow
     * becomes the file passed on.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_download) {
            BinderFile file = (BinderFile) v.getTag();
            dispatchDownload(file);
        }
    }

    /**
     * Must match the four kinds 0 to 3 returned by getItemViewType so recycled views are reused
     * per kind.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    public interface DownloadListener {
        void onDownload(BinderFile file);
    }

    /**
     * Fields that a row kind does not have stay null; bindRow relies on that to skip them.
     */
    private static class ViewHolder {
        public TextView actorNameView; // who talks
        FlexibleRichTextView textView; // talk content
        TextView fileNameView; // file name, null for talk rows
        ImageView downloadButton;

        MXAvatarImageView avatarView;
    }
}
