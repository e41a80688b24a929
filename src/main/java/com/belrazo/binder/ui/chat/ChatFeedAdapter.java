package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter to display and manage a list of belrazo message feed.
 *
 */
public class ChatFeedAdapter extends ChatListHelper {
    private static final String TAG = ChatFeedAdapter.class.getSimpleName();
    private List<Feed> feeds;
    private long lastReadTime = 0;
    private boolean isFullReload = false;
    private boolean dividerAtEnd = false;
    private boolean dividerAdded = false;
    private boolean beyondPermissionNotified = false;
    /**
     * A single shared sentinel marks the unread divider in every adapter; it is matched by
     * reference (==), never by content.
     */
    public static final Feed unreadDivider = new Feed();

    public ChatFeedAdapter(Context context, ChatContract presenter, boolean readOnly) {
        super(context, presenter, readOnly);
        this.feeds = new ArrayList<Feed>();
    }

    /**
     * The divider gets the fixed item type 16; real feeds get their type from DecoratedFeed.of.
     */
    private DecoratedFeed toFeedItem(Feed feed) {
        if (feed == unreadDivider) {
            return DecoratedFeed.ofWithType(feed, 16);
        } else {
            return DecoratedFeed.of(feed);
        }
    }

    /**
     * Inserts the divider into the given list at most once per adapter. The limit is lastReadTime,
     * raised to the history start so it never lands among hidden history: lastReadTime 1000 and
     * start 1500 give limit 1500.
     */
    private void insertUnreadDivider(List<Feed> feeds) {
        if (dividerAdded) {
            return;
        }
        long limit = lastReadTime;
        if (limit == 0) {
            return;
        }

        long boundary = UsageLimitUtils.getHistoryStartTime();
        if (boundary > limit) {
            limit = boundary;
        }

        // find the last feed older than limit
        int i;
        // Scans from the end back to the first null feed, feed older than the limit, or feed sent
        // by me; i is that index, or -1 if every feed is newer. Feeds newer than the limit must
        // have a non-null getActor2().
        for (i = feeds.size() - 1; i >= 0; i--) {
            Feed feed = feeds.get(i);
            // unreadDivider must be after last feed which is sent by me
            if (feed == null || feed.getTimestamp() < limit || feed.getActor2().isMyself()) {
                break;
            }
        }
        // Full reload: i == -1 means the whole batch is unread, so the divider is deferred via
        // dividerAtEnd. i on the last index inserts only if an earlier batch set dividerAtEnd.
        // Otherwise the divider goes right after feed i.
        if (isFullReload) {
            if (i == -1) {
                dividerAtEnd = true;
            } else if (i == feeds.size() - 1 && dividerAtEnd) {
                //insert the divider at the end of feed data.
                if (!dividerAdded) {
                    feeds.add(i + 1, unreadDivider);
                    dividerAtEnd = false;
                    dividerAdded = true;
                }
            } else if (i >= 0 && i < feeds.size() - 1) {
                if (!dividerAdded) {
                    feeds.add(i + 1, unreadDivider);
                    dividerAtEnd = false;
                    dividerAdded = true;
                }
            }
        } else {
            //when loading more, add the divider if -1 <= i < feeds.size() - 1
            if (i >= -1 && i < feeds.size() - 1) {
                if (!dividerAdded) {
                    feeds.add(i + 1, unreadDivider);
                    dividerAdded = true;
                }
            }
        }
    }

    /**
     * Clear all items and then rebuild the adapter item list from feeds.
     */
    private void rebuildItems() {
        // Items are cleared and observers notified before rebuilding, so stale rows are never
        // shown mixed with new ones.
        clearItems();
        onItemsChanged();

        long boundary = UsageLimitUtils.getHistoryStartTime();
        //add the cards from top to bottom.
        for (Feed feed : feeds) {
            // Hidden feeds stay in feeds but get no item.
            if (shouldHideFeed(feed)) {
                continue;
            }
            // Feeds older than the history start are skipped. The listeners fire only once per
            // adapter, since beyondPermissionNotified is never reset. onEvent gets expireTime /
            // 86400: 604800 gives 7.
            if (isBeyondPermission(feed, boundary)) {
                long expireTime = UsageLimitUtils.getBoardHistoryMax();
                if (!beyondPermissionNotified) {
                    if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                        chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(expireTime / (24 * 60 * 60));
                    }
                    if (BinderSettings.getNetworkState() != null) {
                        BinderSettings.getNetworkState().onParticipantMuted(expireTime);
                    }
                    beyondPermissionNotified = true;
                }
                continue;
            }
            feed.getType();
            addItem(toFeedItem(feed));
        }
        onItemsChanged();
    }

    /**
     * Timestamps of 0 or below and the divider never count as beyond the limit.
     */
    private boolean isHistoryBeyondLimit(final Feed feed, final long boundary) {
        return feed != null && feed != unreadDivider
                && feed.getTimestamp() > 0 && feed.getTimestamp() < boundary;
    }

    /**
     * Null feeds are always hidden; the divider is never hidden.
     */
    private boolean shouldHideFeed(Feed feed) {
        if (feed == null) {
            return true;
        }
        if (feed == unreadDivider) {
            return false;
        }
        final int type = feed.getType();
        if (feedOptions.hideContentFeeds()) {
            switch (type) {
                case 1100:
                case 1110:
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                    return true;
                default:
                    break;
            }
        }
        // Type 100 hides when chat-creation feeds are off, and 804 when the recording flag is off.
        // Any type from 800 to 806, 804 included, also hides when the other-meet flag is off and
        // the feed is not self-owned.
        if (type == 100 || type == 804
                || type >= 800
                && type <= 806) {
            boolean chatCreationFeedVisible = true;
            if (chatController != null && chatController.getChatConfig() != null) {
                chatCreationFeedVisible = chatController.getChatConfig().isChatCreationFeedEnabled();
            }
            if (!chatCreationFeedVisible && type == 100) {
                return true;
            }
            if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_recording_feed)
                    && type == 804) {
                return true;
            }
            return !FeatureFlags.getInstance().isEnabled(R.bool.enable_other_meet_feeds)
                    && type >= 800
                    && type <= 806
                    && !DecoratedFeed.isSelfOwner(feed);
        }

        return false;
    }

    private boolean isBeyondPermission(final Feed feed, final long boundary) {
        return isHistoryBeyondLimit(feed, boundary);
    }

    public boolean containsFeed(Feed f) {
        if (feeds != null) {
            return feeds.contains(f);
        }
        return false;
    }

    /**
     * Returns a position in the adapter items, not in feeds; hidden feeds have no position.
     */
    public int findPositionById(String id) {
        for (int i = 0; i < getCount(); i++) {
            EntityBase feed = getItem(i).getFeed();
            if (feed != null && TextUtils.equals(feed.getId(), id)) {
                return i;
            }
        }
        return -1;
    }

    public int findDividerPosition() {
        for (int i = 0; i < getCount(); i++) {
            Feed unreadDivider = getItem(i).getFeed();
            if (unreadDivider == this.unreadDivider) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts from the end: the first of 5 feeds gives 5. A null feed before the match ends the
     * search with -1.
     */
    public int findReversePositionById(String id) {
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                Feed feed = feeds.get(i);
                if (feed == null) {
                    return -1;
                } else if (TextUtils.equals(feed.getId(), id)) {
                    return feeds.size() - i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * Distance of the divider from the end: size 10 with the divider at index 7 gives 2.
     */
    public int findDividerIndexInFeeds() {
        int index = feeds.indexOf(unreadDivider);
        if (index < 0) {
            return index;
        }
        return feeds.size() - feeds.indexOf(unreadDivider) - 1;
    }

    /**
     * A null list is ignored and the current feeds are kept. Otherwise the list object is adopted
     * as is, and the divider is inserted into it.
     */
    public void setFeeds(List<Feed> feeds, long lastReadTime) {
        if (feeds == null) {
            return;
        }

        this.clearFeeds();
        this.feeds = feeds;
        this.lastReadTime = lastReadTime;
        isFullReload = true;

        if (lastReadTime > 0) {
            insertUnreadDivider(feeds);
        }

        // clear current feeds and build with new feeds
        this.rebuildItems();
    }

    /**
     * Drops items whose feeds are now hidden; those feeds remain in feeds.
     */
    void removeHiddenItems() {
        for (final DecoratedFeed feed : items) {
            if (shouldHideFeed(feed.getFeed())) {
                items.remove(feed);
            }
        }
        refresh();
    }

    /**
     * Removes the feed from feeds and the first item whose feed equals it.
     */
    public void removeFeed(Feed feed) {
        if (feed == null) {
            return;
        }
        feeds.remove(feed);
        // remove from current items.
        for (int i = 0; i < getCount(); i++) {
            DecoratedFeed decoratedFeed = getItem(i);
            if (decoratedFeed != null && decoratedFeed.getFeed().equals(feed)) {
                removeItem(decoratedFeed);
                break;
            }
        }
        onItemsChanged();
    }

    public void clearFeeds() {
        if (feeds != null) {
            feeds.clear();
        }
        this.clearItems();
        onItemsChanged();
    }

    public void resetDecoratedFeeds(List<Feed> updatedCards) {
        for (int i = 0; i < getCount(); i++) {
            DecoratedFeed decoratedFeed = getItem(i);
            if (decoratedFeed != null && updatedCards.contains(decoratedFeed.getFeed())) {
                Log.d(TAG, "resetDecoratedFeedType decoratedFeed.getOriginalFeed(): "
                        + decoratedFeed.getFeed());
                decoratedFeed.computeType();
            }
        }
    }

    /**
     * Marks a full reload so the divider may be deferred to the end of an all-unread batch. The
     * divider is inserted into the caller's list before the loop, so it is placed along with the
     * feeds.
     */
    public void insertFeedsAtTop(List<Feed> items) {
        long fromTimestamp = UsageLimitUtils.getHistoryStartTime();
        isFullReload = true;

        if (lastReadTime > 0) {
            insertUnreadDivider(items);
        }

        int insertAt = 0;
        for (Feed feed : items) {
            // add item to feed list
            feeds.add(insertAt, feed);
            if (shouldHideFeed(feed)) {
                continue;
            }
            if (isBeyondPermission(feed, fromTimestamp)) {
                long expireTime = UsageLimitUtils.getBoardHistoryMax();
                if (!beyondPermissionNotified) {
                    if (chatController != null && chatController.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                        chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(expireTime / (24 * 60 * 60));
                    }
                    if (BinderSettings.getNetworkState() != null) {
                        BinderSettings.getNetworkState().onParticipantMuted(expireTime);
                    }
                    beyondPermissionNotified = true;
                }
                continue;
            }
            // add item to items
            feed.getType();
            insertItem(toFeedItem(feed), insertAt);
            insertAt++;
        }
        onItemsChanged();
    }


    public void addFeedItem(DecoratedFeed feedItem) {
        if (feedItem != null) {
            feeds.add(feedItem.getFeed());
        }
        super.addItem(feedItem);
        super.onItemsChanged();
    }

    public void appendFeeds(List<Feed> feeds) {
        Log.i(TAG, "addAll BinderFeed : {}", feeds);
        if (feeds == null) {
            return;
        }
        for (Feed feed : feeds) {
            // Skips hidden feeds and any already held, by List.contains equality, so repeated
            // loads do not duplicate rows.
            if (shouldHideFeed(feed) || containsFeed(feed)) {
                continue;
            }
            addFeedItem(toFeedItem(feed));
        }
    }

    public void loadMoreFeeds(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }
        // Must be cleared before insertUnreadDivider so the load-more branch is used.
        isFullReload = false;
        if (lastReadTime > 0) {
            insertUnreadDivider(feeds);
        }
        appendFeeds(feeds);
    }
}
