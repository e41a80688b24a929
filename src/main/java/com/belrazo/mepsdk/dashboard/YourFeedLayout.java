/*
 * Dashboard section that shows general feeds in a horizontal RecyclerView with a drawable divider
 * between items, plus a title and spacer inflated from one layout. All data goes through the
 * single GeneralFeedAdapter created in initViews. setGeneralFeedsData hands over a list and
 * toggles the section's visibility. appendFeeds, replaceFeeds, updateItems and updateUnreadCounts
 * change content without touching visibility. The list and title start hidden until a non-empty
 * list is set.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.Collection;
import java.util.List;

/**
 * General feed layout.
 */
public class YourFeedLayout extends LinearLayout {

    private RecyclerView recyclerView;
    private TextView titleView;
    private GeneralFeedAdapter adapter;
    private Space spacer;

    public YourFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View inflatedView = inflater.inflate(R.layout.item_dashboard_your_feed, this);

        titleView = inflatedView.findViewById(R.id.tv_your_feed);
        titleView.setVisibility(GONE);

        recyclerView = inflatedView.findViewById(R.id.recyclerView_your_feed);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // add devider
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.HORIZONTAL);
        // This drawable replaces DividerItemDecoration's default, so the separator between
        // horizontal items comes from general_feed_divider_horiz.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.general_feed_divider_horiz);

        itemDecoration.setDrawable(drawable);

        recyclerView.addItemDecoration(itemDecoration);

        // The adapter starts with a null list and is never replaced, so every later update reaches
        // this same instance.
        adapter = new GeneralFeedAdapter(getContext(), null);
        recyclerView.setAdapter(adapter);
        // Hide it by default
        recyclerView.setVisibility(GONE);
        spacer = inflatedView.findViewById(R.id.your_feed_spacer);
    }

    public boolean hasItems() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    /**
     * An empty list is skipped so the adapter is not refreshed; a null list throws
     * NullPointerException when the adapter exists.
     */
    public void appendFeeds(List<GeneralFeedData> feeds) {
        if (adapter != null && !feeds.isEmpty()) {
            adapter.appendFeeds(feeds);
            adapter.notifyDataSetChanged();
        }
    }

    public void updateItems(List<Feed> feeds) {
        adapter.updateFeedItems(feeds);
    }

    public void replaceFeeds(List<GeneralFeedData> feeds) {
        adapter.replaceFeeds(feeds);
    }

    /**
     * Applies each binder's count and then refreshes the whole list once; a null collection does
     * nothing.
     */
    public void updateUnreadCounts(Collection<UserBinder> userBinders) {
        if (userBinders != null) {
            for (UserBinder b : userBinders) {
                adapter.updateUnreadCount(b);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Among the public methods, only this one changes visibility: a null or empty list hides the
     * spacer, list and title, while a non-empty one shows all three and hands the list to the
     * adapter.
     */
    public void setGeneralFeedsData(List<GeneralFeedData> feedsList) {
        if (feedsList == null || feedsList.isEmpty()) {
            spacer.setVisibility(GONE);
            recyclerView.setVisibility(GONE);
            titleView.setVisibility(GONE);
        } else {
            spacer.setVisibility(VISIBLE);
            recyclerView.setVisibility(VISIBLE);
            titleView.setVisibility(VISIBLE);
            if (adapter != null) {
                adapter.setFeeds(feedsList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setListener(GeneralFeedAdapter.GeneralFeedListener listener) {
        adapter.setListener(listener);
    }
}
