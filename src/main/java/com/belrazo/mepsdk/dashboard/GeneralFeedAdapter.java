/*
 * Lists general feed cards with an unread count looked up per owner binder, and after them one
 * extra Subscriptions card whenever there is at least one feed. Feeds are matched by isSameFeed
 * when added or replaced, and by key against Feed ids when removed. setFeeds, appendFeeds and
 * updateUnreadCount do not notify; replaceFeeds and updateFeedItems do.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The general feeds of the user's channels (name and subtitle, the channel's unread count), and
 * after them the SUBSCRIPTIONS_FEED card that opens the list of subscriptions.
 */
public class GeneralFeedAdapter extends RecyclerView.Adapter<RowHolder> {

    /**
     * The card that stands for all subscriptions.
     */
    public static final GeneralFeedData SUBSCRIPTIONS_FEED = new GeneralFeedData();

    /**
     * A feed (or the subscriptions card) tapped.
     */
    public interface GeneralFeedListener {
        void onFeedClick(GeneralFeedData feedData);
    }

    private final Context context;
    private GeneralFeedListener listener;
    private final List<GeneralFeedData> feeds = new ArrayList<>();
    /**
     * Keyed by board id from updateUnreadCount and read by feed owner id at bind, so a feed shows
     * a count only when its owner id equals a reported board id.
     */
    private final Map<String, Integer> unreadCounts = new HashMap<>();

    public GeneralFeedAdapter(Context context, GeneralFeedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setListener(GeneralFeedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all feeds without notifying; the caller must refresh the list.
     */
    public void setFeeds(List<GeneralFeedData> feeds) {
        this.feeds.clear();
        this.feeds.addAll(feeds);
    }

    public void appendFeeds(List<GeneralFeedData> feeds) {
        for (GeneralFeedData feed : feeds) {
            // Feeds already present by isSameFeed are skipped; no notify follows.
            if (indexOf(feed) < 0) {
                this.feeds.add(feed);
            }
        }
    }

    /**
     * The given feeds take the places of the same feeds; new ones are added.
     */
    public void replaceFeeds(List<GeneralFeedData> feeds) {
        // An upsert: a matching feed is replaced in place, keeping its position, and unmatched
        // ones go at the end.
        for (GeneralFeedData feed : feeds) {
            int index = indexOf(feed);
            if (index >= 0) {
                this.feeds.set(index, feed);
            } else {
                this.feeds.add(feed);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan by isSameFeed; -1 when absent.
     */
    private int indexOf(GeneralFeedData feed) {
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).isSameFeed(feed)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * These feeds were deleted: their cards go.
     */
    public void updateFeedItems(List<Feed> deleted) {
        // A null list is ignored and triggers no refresh.
        if (deleted == null) {
            return;
        }
        for (Feed feed : deleted) {
            Iterator<GeneralFeedData> it = feeds.iterator();
            while (it.hasNext()) {
                // Compares each card's key with the deleted feed's id and removes every match, not
                // only the first.
                if (TextUtils.equals(it.next().getKey(), feed.getId())) {
                    it.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateUnreadCount(UserBinder binder) {
        // Keeps only the latest count per board and does not redraw; shown counts change at the
        // next bind.
        unreadCounts.put(binder.getBoardId(), binder.getUnreadFeedCount());
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RowHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Positions past the feeds map to the Subscriptions card. With 3 feeds, positions 0 to 2
        // are feeds and position 3 is the card.
        final GeneralFeedData feed = position < feeds.size() ? feeds.get(position) : SUBSCRIPTIONS_FEED;
        // Identity comparison: only the shared card object gets the Subscriptions title and a
        // count of 0.
        if (feed == SUBSCRIPTIONS_FEED) {
            holder.bind(context.getString(R.string.Subscriptions), null, 0);
        } else {
            // An owner with no reported count shows 0.
            Integer unread = unreadCounts.get(feed.getOwnerId());
            holder.bind(feed.getName(), feed.getSubtitle(), unread == null ? 0 : unread);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFeedClick(feed);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra row for the Subscriptions card, but none at all when there are no feeds: 0
        // feeds gives 0 rows, 3 feeds give 4.
        return feeds.isEmpty() ? 0 : feeds.size() + 1;
    }
}
