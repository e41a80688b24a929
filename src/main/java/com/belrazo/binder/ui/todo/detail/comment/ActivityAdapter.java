/*
 * Feeds a ListView with a to-do's feed entries. Comments (feed type 605) use the comment row, and
 * every other type uses the activity row with an icon. setActivities copies the given feeds, sorts
 * them oldest first by creation time and refreshes the list. getView then recycles or inflates a
 * row for the item's view type, hands its ViewHolder the adapter's long-click listener and binds
 * the feed. Comment rows younger than thirty minutes become long-clickable and carry their
 * PostEntity as the container's tag, which the listener reads back.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ProfileUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter for displaying Comments and Activities
 * Each Comment is viewType==1 and each Activity is viewType==0
 */
public class ActivityAdapter extends BaseAdapter {
    /**
     * Holds references to the feeds shown, in display order. The constructor copies its argument
     * in unsorted; only setActivities sorts.
     */
    private List<Feed> activities = new ArrayList<>();
    private final Context context;
    /**
     * Handed to each ViewHolder in getView, so its rows use this adapter's listener.
     */
    private final View.OnLongClickListener longClickListener;
    /**
     * Orders feeds by ascending creation time, so the oldest appears at the top. Equal times
     * compare as 0, and a null on either side returns 1.
     */
    private Comparator<Feed> comparator = new Comparator<Feed>() {
        @Override
        public int compare(Feed lhs, Feed rhs) {
            if (lhs == null || rhs == null) {
                return 1;
            }
            long lhst = lhs.getCreatedTime();
            long rhst = rhs.getCreatedTime();
            if (lhst == rhst) {
                return 0;
            }
            if (lhst < rhst) {
                return -1;
            }
            return 1;
        }
    };

    /**
     * The given feeds are added in their given order, without the sort that setActivities applies.
     * The list passed in must not be null, since addAll throws on null.
     */
    public ActivityAdapter(List<Feed> feeds, Context context,
                           View.OnLongClickListener longClickListener) {
        this.context = context;
        activities.addAll(feeds);
        this.longClickListener = longClickListener;
    }


    /**
     * Chooses the binding by the same type test as getItemViewType, so a 605 feed is bound into
     * the comment layout that getView inflated for view type 1. A null entry returns early and
     * leaves a recycled row showing its previous content.
     */
    private void bindItem(ViewHolder holder, int position) {
        Feed feed = activities.get(position);
        if (feed == null) {
            return;
        }
        if (feed.getType() == 605) {
            //comments
            holder.bindComment(feed);
        } else {
            //activities
            holder.bindActivity(feed);
        }
    }

    // maps the feed type code to its activity icon
    static int getIconResource(Feed entity) {
        // Codes 600, 601 and 609 share the create icon. Any code without a case returns 0, and
        // setImageResource(0) in bindActivity then shows no icon.
        int iconResId = 0;
        int type = entity.getType();
        switch (type) {
            case 600:
            case 601:
            case 609:
                iconResId = R.drawable.todo_activity_create;
                break;
            case 602:
                iconResId = R.drawable.todo_activity_annotation;
                break;
            case 604:
                iconResId = R.drawable.todo_activity_assign;
                break;
            case 606:
                iconResId = R.drawable.todo_activity_attachment;
                break;
            case 607:
                iconResId = R.drawable.todo_activity_due;
                break;
            case 608:
                iconResId = R.drawable.todo_activity_completed;
                break;
        }

        return iconResId;
    }


    /**
     * Replaces the whole list rather than merging, so the caller has to pass its full current feed
     * list each time.
     */
    public void setActivities(List<Feed> activities) {
        this.activities.clear();
        this.activities.addAll(activities);
        // Caching is switched on for each feed only while Collections.sort runs, which calls
        // getCreatedTime on the same feeds many times. Both loops walk the argument list, whose
        // elements are the same objects now held in this.activities.
        for (Feed feed : activities) {
            feed.setCacheEnabled(true);
        }
        Collections.sort(this.activities, comparator);
        for (Feed feed : activities) {
            feed.setCacheEnabled(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (activities == null) return 0;
        return activities.size();
    }

    @Override
    public Object getItem(int i) {
        if (activities == null) return null;
        // Positions past the end yield null instead of throwing, which getItemViewType relies on.
        if (i < activities.size()) {
            return activities.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        if (obj instanceof Feed) {
            Feed e = (Feed) obj;
            if (e.getType() == 605) {
                return 1;
            } else {
                return 0;
            }
        }
        // A null item, such as an out-of-range position, falls back to the comment type.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Reuses the holder only when the recycled view carries one. A view without a ViewHolder
        // tag is dropped, and a fresh row is inflated for the position's type.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                convertView = inflater.inflate(R.layout.row_todo_activity, null);
            } else {
                convertView = inflater.inflate(R.layout.row_todo_comment, null);
            }
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        // Set on every bind, not only at creation, so reused holders also carry the listener
        // before bindComment attaches it.
        holder.longClickListener = longClickListener;
        bindItem(holder, position);
        return convertView;
    }

    /**
     * Caches the child views of either row layout. A view missing from the inflated layout stays
     * null, which is why most binding steps test for null first.
     */
    public static class ViewHolder {
        public MXAvatarImageView avatarView;
        public TextView dateView;
        public EmojiconTextView contentView;
        public View lastCommentContainer;
        private final ImageView indicatorView;
        private View.OnLongClickListener longClickListener;

        public ViewHolder(View convertView) {
            indicatorView = (ImageView) convertView.findViewById(R.id.iv_indicator);
            avatarView = (MXAvatarImageView) convertView.findViewById(R.id.iv_sender_avatar);
            dateView = (TextView) convertView.findViewById(R.id.tv_create_date);
            contentView = (EmojiconTextView) convertView.findViewById(R.id.tv_comment_content);
            lastCommentContainer = convertView.findViewById(R.id.last_comment_container);
        }

        /**
         * Escapes text for the HTML passed to Html.fromHtml, so characters such as < or & in a
         * name or comment show literally. Null stays null, and String.format then prints it as the
         * word null.
         */
        private static String htmlEncode(String text) {
            return text == null ? null : TextUtils.htmlEncode(text);
        }

        void bindActivity(Feed feed) {
            if (feed == null) return;

            String actorName = ContactNameUtils.getActorFullNameFromFeed(feed);
            String summary = ProfileUtils.getFeedSummary(feed);
            if (contentView != null) {
                // The actor name is escaped and bolded and followed by the summary as returned,
                // and the whole string is parsed as HTML.
                contentView.setText(Html.fromHtml(String.format("<b>%s</b> %s", htmlEncode(actorName), summary)));
            }
            if (dateView != null) {
                dateView.setText(
                        AppUtils.formatRelativeDateTime(BinderAppManager.getAppContext(), feed.getTimestamp()));
            }
            int resId = getIconResource(feed);
            if (indicatorView != null) {
                indicatorView.setImageResource(resId);
            }
        }

        void bindComment(Feed feed) {
            if (feed == null) return;
            PostEntity entity = feed.getTodoComment();
            if (entity != null) {
                Member actor = entity.getActor();
                String token = null;
                if (actor != null) {
                    token = AvatarUtils.getAvatarPath(actor);
                }
                if (avatarView != null) {
                    avatarView.setAvatar(token, ContactInfo.formatUserName(feed.getActor2()));
                }

                String commentText = entity.getText();
                String actorName = ContactNameUtils.getActorFullNameFromFeed(feed);
                // If either the comment text or the actor name is empty, the content view is
                // cleared.
                if (contentView != null && !TextUtils.isEmpty(commentText) && !TextUtils.isEmpty(actorName)) {
                    contentView.setText(Html.fromHtml(String.format("<b>%s</b> %s",
                            htmlEncode(actorName), htmlEncode(commentText))));
                } else if (contentView != null) {
                    contentView.setText("");
                }
                if (dateView != null) {
                    dateView.setText(AppUtils
                            .formatRelativeDateTime(BinderAppManager.getAppContext(), entity.getUpdatedTime()));
                }
                // Long-press is offered only for thirty minutes after creation. 30 * 60 * 1000 is
                // 1,800,000 ms, so a comment made ten minutes ago (600,000 ms) is tagged and
                // long-clickable, and one made an hour ago is not. The fragment's isEditable
                // repeats this window and also checks the author.
                long duration = System.currentTimeMillis() - entity.getCreatedTime();
                if (duration <= 30 * 60 * 1000) {
                    lastCommentContainer.setTag(entity);
                    lastCommentContainer.setLongClickable(true);
                    lastCommentContainer.setOnLongClickListener(longClickListener);
                } else {
                    lastCommentContainer.setLongClickable(false);
                }
            }
        }
    }
}
