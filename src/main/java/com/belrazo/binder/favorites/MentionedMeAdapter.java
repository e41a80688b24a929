/*
 * Feeds an expandable list of feeds grouped under date headers, where the dates list fixes the
 * group order and the map supplies each date's children. setData installs both and replaces null
 * with empty containers, and the group and child getters look children up by the date at a group
 * position. Child rows show an avatar, a title line of actor, time and conversation, and the
 * related item's text. Group headers show the date and expand themselves when drawn. removeItem
 * deletes a feed and drops any date it leaves empty.
 */
package com.belrazo.binder.favorites;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.common.framework.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MentionedMeAdapter extends BaseExpandableListAdapter {
    /**
     * Headers show year, month and day only; the time of day is not shown.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Keys are expected to equal the Date values in dates; a date with no entry shows as a group
     * with no children.
     */
    private Map<Date, List<DecoratedFeed>> itemsByDate;
    private List<Date> dates;

    /**
     * Cached in each child row's tag so reused rows skip the view lookups.
     */
    public static class ChildViewHolder {
        public MXAvatarImageView avatar;
        public TextView titleView;
        public TextView contentView;
    }

    private void bindRow(ChildViewHolder holder, DecoratedFeed item) {
        // Rows without an avatar view skip avatar binding entirely.
        if (holder.avatar == null) {
            return;
        }

        holder.avatar.setTag(item);
        Feed feed = item.getFeed();
        User2 user2 = feed!=null ? feed.getActor2() : null;

        // An avatar path is used only when the feed has an actor; the initials helper receives the
        // possibly null user.
        String name = user2!=null ? AvatarUtils.getAvatarPath(user2) : null;
        holder.avatar.setAvatar(name, ContactNameUtils.getInitialsOrDefault(user2));

        // The online indicator shows only for a pending actor while the telephony feature flag
        // allows it.
        holder.avatar.setOnline(user2 != null && user2.isPending() && MeetFeatureFlags.isTelephonyAllowed());
    }

    public void removeItem(DecoratedFeed decoratedFeed) {
        if (itemsByDate == null || dates == null) {
            return;
        }

        // Removing through the iterator lets emptied dates be dropped during the loop. For
        // example, with d1 holding [a] and d2 holding [b, c], removing a empties d1, so d1 leaves
        // both the map and the dates list and one group remains.
        Iterator<Date> iterator = dates.iterator();
        while (iterator.hasNext()) {
            Date date = iterator.next();
            if (date == null) {
                continue;
            }
            List<DecoratedFeed> list = itemsByDate.get(date);
            if (list != null) {
                if (list.remove(decoratedFeed)) {
                    if (list.isEmpty()) {
                        itemsByDate.remove(date);
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * The given map and list are kept as they are, not copied, so removeItem changes the caller's
     * collections as well.
     */
    public void setData(Map<Date, List<DecoratedFeed>> datesToFeeds, List<Date> dates) {
        this.itemsByDate = datesToFeeds;
        if (this.itemsByDate == null) {
            this.itemsByDate = new HashMap<>();
        }

        this.dates = dates;
        if (this.dates == null) {
            this.dates = new ArrayList<>();
        }

        super.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (dates == null || itemsByDate == null) {
            return null;
        }

        Date date = dates.get(groupPosition);
        if (date == null) {
            return null;
        }

        List<DecoratedFeed> list = itemsByDate.get(date);
        if (list != null) {
            return list.get(childPosition);
        }

        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A row is inflated only once, with its holder stored in the tag; reused rows go straight
        // to the tag lookup.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_mentioned_me, null);
            ChildViewHolder holder = new ChildViewHolder();
            holder.avatar = (MXAvatarImageView) convertView.findViewById(R.id.avatar);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.contentView = (TextView) convertView.findViewById(R.id.content);

            convertView.setTag(holder);
        }

        ChildViewHolder holder = (ChildViewHolder) convertView.getTag();

        DecoratedFeed decoratedFeed = (DecoratedFeed) getChild(groupPosition, childPosition);
        if (decoratedFeed != null) {
            bindRow(holder, decoratedFeed);
            Feed feed = decoratedFeed.getFeed();
            if (feed != null) {
                PostEntity item = FeedItemUtil.getRelatedItem(feed);
                String text = (item != null) ? item.getText() : null;
                // Missing text becomes empty so a reused row does not keep the previous row's
                // text.
                if (text == null) {
                    text = "";
                }

                holder.contentView.setText(text);
                if (holder.titleView != null) {
                    // The title reads actor name, bullet, the feed's timestamp formatted with the
                    // app's time flags, bullet, conversation title.
                    holder.titleView.setText(String.format("%s  \u2022  %s  \u2022  %s", FeedItemUtil.getActorName(feed),
                            DateUtils.formatDateTime(parent.getContext(), feed.getTimestamp(),
                                    AppUtils.getTimeFormatFlag(parent.getContext()) | 0x101
                            ), ConversationUtils.getTodoConversationTitle(feed)));
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (dates == null || itemsByDate == null) {
            return 0;
        }

        Date date = dates.get(groupPosition);
        if (date == null) {
            return 0;
        }

        List<DecoratedFeed> list = itemsByDate.get(date);
        if (list != null) {
            return list.size();
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (dates == null) {
            return null;
        }

        return dates.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        if (dates == null) {
            return 0;
        }

        return dates.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        // The inflated header's root is used directly as a TextView below.
        if (convertView == null) {
            inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.mentioned_me_section_view, null);
        }


        // After the date text is set, the group is expanded each time it is drawn, which keeps
        // every group open; the parent must be an ExpandableListView.
        Date date = (Date) getGroup(groupPosition);
        if (date != null) {
            TextView titleText = (TextView) convertView;
            titleText.setText(DATE_FORMAT.format(date));
        }

        ((ExpandableListView) parent).expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
