/*
 * Renders feed entries as rows with the actor's avatar, name and relative time, plus one body view
 * chosen by feed type. Entries of type 200 show a title in the theme's accent color that reports
 * taps through OnFeedItemClickListener; entries of type 102 show comment text instead. The list is
 * replaced, extended or trimmed through setFeeds, addFeeds and removeFeeds, none of which notifies
 * the RecyclerView, so a redraw depends on the caller calling a notify method.
 */
package com.belrazo.mepsdk.attach;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {

    /**
     * Receives the feed of a type 200 row whose title view was tapped; it is set through
     * setOnItemClickListener.
     */
    interface OnFeedItemClickListener {
        void onFeedClick(Feed feed);
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {
        private MXAvatarImageView avatarView;
        private NameAndTimeTextView nameAndTimeView;
        private FlexibleRichTextView commentView;
        private TextView attachmentView;

        public FeedViewHolder(View v) {
            super(v);
            avatarView = v.findViewById(com.belrazo.mepsdk.R.id.iv_avatar);
            nameAndTimeView = v.findViewById(com.belrazo.mepsdk.R.id.tv_name_and_time);
            commentView = v.findViewById(com.belrazo.mepsdk.R.id.tv_comment);
            attachmentView = v.findViewById(com.belrazo.mepsdk.R.id.tv_attachment);
        }
    }

    private List<Feed> feeds = new ArrayList<>();
    private OnFeedItemClickListener itemClickListener;

    /**
     * Stores the given list itself, so later addFeeds and removeFeeds calls change the caller's
     * own list object.
     */
    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }

    public void addFeeds(List<Feed> feeds) {
        this.feeds.addAll(feeds);
    }

    public void removeFeeds(List<Feed> feeds) {
        // removeAll matches entries by Feed.equals, so what counts as the same feed is decided by
        // that class.
        this.feeds.removeAll(feeds);
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final FeedViewHolder holder = new FeedViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(com.belrazo.mepsdk.R.layout.sr_feed_item_layout, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, final int pos) {
        final Feed feed = feeds.get(pos);
        User2 actor = feed.getActor2();
        // With no actor the avatar gets an empty url and the initials computed for a null member.
        if(actor != null) {
            String avatarUrl = AvatarUtils.getAvatarUrl(actor);
            holder.avatarView.setAvatar(avatarUrl, ContactNameUtils.getInitialsOrDefault(actor));
            //without an avatar url, tag the view with object-id/feed-id/pic-seq
            if(TextUtils.isEmpty(avatarUrl)) {
                // Example: object id "b1", feed id 7 and picture sequence 3 produce the tag
                // "b1/7/3".
                String tag = String.format("%s/%s/%s", feed.getObjectId(), feed.getId(), actor.getPictureSequence());
                holder.avatarView.setTag(R.id.glide_image_view_tag, tag);
            }
        } else {
            holder.avatarView.setAvatar("", ContactNameUtils.getMemberInitials(null));
        }
        // The display name comes from the feed as a whole, so it is filled even when the actor is
        // null.
        holder.nameAndTimeView.setNameAndTime(FeedItemUtil.getActorDisplayName(feed), RelativeDateFormatter.formatTimeOrDate(feed.getTimestamp()));

        // Types other than 200 and 102 change neither body view, so a recycled row keeps the
        // visibility set for the feed it showed before.
        if (feed.getType() == 200) {
            holder.commentView.setVisibility(View.GONE);
            holder.attachmentView.setTextColor(ThemeManager.getInstance().getAccentColor());
            String title = FeedItemUtil.getTitle(feed);
            if(holder.attachmentView != null) {
                holder.attachmentView.setText(title);
            }
            holder.attachmentView.setVisibility(View.VISIBLE);

            // The listener field is read at tap time, so a listener set after binding still gets
            // the call, and with none set the tap does nothing.
            holder.attachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemClickListener != null) {
                        itemClickListener.onFeedClick(feed);
                    }
                }
            });

        } else if (feed.getType() == 102) {
            holder.attachmentView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.VISIBLE);

            // The board comment is turned into display text by CommentUtils before it reaches the
            // rich text view.
            String comment = CommentUtils.getCommentText(feed.getBoardComment());
            holder.commentView.setText(comment);
        }
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    public void setOnItemClickListener(OnFeedItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
