/*
 * Holds the quick links shown in a dashboard list and a map of unread counts keyed by board id,
 * and binds both into RowHolder rows. Links come in through setLinks, appendLinks or replaceLinks;
 * the last two match existing entries with isSameLink and re-sort with QuickLinksUtil's
 * comparator. setFeeds drops links whose fallback is a removed feed's id. updateUnreadCount
 * records a board's count, which a row picks up when its link's target is that board id. Taps go
 * to the listener, which may be swapped or null.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util.QuickLinksUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The quick links (label and address), in the quick links' order; a link posted in a channel shows
 * the channel's unread count. Style 1 is the horizontal strip, else a vertical list.
 */
public class QuickLinkAdapter extends RecyclerView.Adapter<RowHolder> {

    /**
     * A link tapped.
     */
    public interface QuickLinkActionListener {
        void onQuickLinkClick(QuickLinkData data);
    }

    private final Context context;
    private final int viewStyle;
    /**
     * Not final: setActionListener can replace it, and a null listener makes taps do nothing.
     */
    private QuickLinkActionListener actionListener;
    private final List<QuickLinkData> links = new ArrayList<>();
    /**
     * Maps a board id to its unread count; a link whose target has no entry shows 0.
     */
    private final Map<String, Integer> unreadCounts = new HashMap<>();

    public QuickLinkAdapter(Context context, int viewStyle, QuickLinkActionListener listener) {
        this.context = context;
        this.viewStyle = viewStyle;
        this.actionListener = listener;
    }

    public void setActionListener(QuickLinkActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Neither sorts nor notifies; QuickLinkListFragment.show calls notifyDataSetChanged right
     * after it.
     */
    public void setLinks(List<QuickLinkData> links) {
        this.links.clear();
        this.links.addAll(links);
    }

    /**
     * Adds the links not shown yet and keeps the order.
     */
    public void appendLinks(List<QuickLinkData> links) {
        for (QuickLinkData link : links) {
            // indexOf searches the list as it grows, so a duplicate inside the incoming list is
            // skipped too.
            if (indexOf(link) < 0) {
                this.links.add(link);
            }
        }
        Collections.sort(this.links, QuickLinksUtil.getComparator());
        notifyDataSetChanged();
    }

    /**
     * The given links take the places of the same links; new ones are added.
     */
    public void replaceLinks(List<QuickLinkData> links) {
        for (QuickLinkData link : links) {
            int index = indexOf(link);
            if (index >= 0) {
                // The matching link keeps its slot. If the incoming list holds two matches of one
                // link, the later one wins.
                this.links.set(index, link);
            } else {
                this.links.add(link);
            }
        }
        // Unlike appendLinks, no notify follows here, so the caller has to refresh the list.
        Collections.sort(this.links, QuickLinksUtil.getComparator());
    }

    /**
     * A linear scan with isSameLink that returns the first match or -1; appendLinks and
     * replaceLinks call it once per incoming link.
     */
    private int indexOf(QuickLinkData link) {
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i).isSameLink(link)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * These feeds were deleted: their links go.
     */
    public void setFeeds(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }
        for (Feed feed : feeds) {
            Iterator<QuickLinkData> it = links.iterator();
            while (it.hasNext()) {
                // TextUtils.equals counts two nulls as equal, so a feed with a null id removes
                // every link whose fallback is null.
                if (TextUtils.equals(it.next().getFallback(), feed.getId())) {
                    it.remove();
                }
            }
        }
        // Refreshes the whole list even when nothing matched; a null feed list returns above
        // without a refresh.
        notifyDataSetChanged();
    }

    public void updateUnreadCount(UserBinder binder) {
        // Only stores the count and does not notify, so a row shows it at its next bind. A later
        // call for the same board id overwrites the earlier count.
        unreadCounts.put(binder.getBoardId(), binder.getUnreadFeedCount());
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RowHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final QuickLinkData link = links.get(position);
        // An empty or null label falls back to the link's name.
        String title = TextUtils.isEmpty(link.getLabel()) ? link.getName() : link.getLabel();
        Integer unread = unreadCounts.get(link.getTarget());
        // Style 1 passes no subtitle, so RowHolder hides the address line; any other style shows
        // the URL.
        holder.bind(title, viewStyle == 1 ? null : link.getUrl(), unread == null ? 0 : unread);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onQuickLinkClick(link);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return links.size();
    }
}
