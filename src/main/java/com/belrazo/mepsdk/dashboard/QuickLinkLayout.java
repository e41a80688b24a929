/*
 * Dashboard section that shows quick links in a RecyclerView, with a title, a spacer and a "more"
 * button inflated from one layout. The view style is chosen once at construction: a horizontal
 * list when getViewStyle returns 1, and a vertical fixed list otherwise. The style also decides
 * whether the title shows and whether the list is capped at three entries. Callers push data
 * through setQuickLinksData, showLinks or appendLinks and refresh content through updateItems and
 * updateUnreadCounts, all of which go to the single adapter built in initViews. Tapping the more
 * button opens the full quick link list.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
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
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.Collection;
import java.util.List;

public class QuickLinkLayout extends LinearLayout implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView titleView;
    private QuickLinkAdapter adapter;
    private TextView moreCountText;
    private View moreButton;
    private Space spacer;

    /**
     * Set once in initViews from getViewStyle; 1 selects the horizontal list and any other value
     * the vertical list.
     */
    private int viewStyle = 0; // 1: horizontal list

    private Context context;

    public QuickLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    /**
     * Returns 1 whenever AppUtils.isSiteNameEnabled is true, which overrides the
     * quick_link_view_style integer resource; otherwise the resource value decides.
     */
    public static int getViewStyle(Context context) {
        if (AppUtils.isSiteNameEnabled(context)) {
            return 1;
        }
        return context.getResources().getInteger(R.integer.quick_link_view_style);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View inflatedView = inflater.inflate(R.layout.item_dashboard_quick_links, this);

        titleView = inflatedView.findViewById(R.id.tv_quick_links);
        titleView.setVisibility(GONE);
        recyclerView = inflatedView.findViewById(R.id.recyclerView_quick_links);
        // The style must be known before the layout manager and adapter are created, since both
        // are built from it and are not rebuilt later.
        viewStyle = getViewStyle(getContext());
        if (viewStyle == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        } else {
            recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        }
        // The adapter starts with null links and stays the only adapter for this view; the list
        // stays hidden until a non-empty link list arrives.
        adapter = new QuickLinkAdapter(context, viewStyle
                , null);
        recyclerView.setAdapter(adapter);
        // Hide it by default
        recyclerView.setVisibility(GONE);

        moreButton = inflatedView.findViewById(R.id.layout_quick_links_more);
        // Within this class only the more button registers this view as its click listener, so
        // onClick handles taps on that button.
        moreButton.setOnClickListener(this);
        moreCountText = inflatedView.findViewById(R.id.tv_quick_links_count);
        spacer = inflatedView.findViewById(R.id.quick_link_spacer);
    }


    public boolean hasLinks() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    /**
     * Passes the feeds to the adapter first, then hides the list, spacer and title if the adapter
     * ends up with no items; it never makes them visible, which is left to showLinks and
     * setQuickLinksData.
     */
    public void updateItems(List<Feed> feeds) {
        adapter.setFeeds(feeds);
        if (adapter != null && adapter.getItemCount() == 0) {
            if (recyclerView != null) {
                recyclerView.setVisibility(GONE);
            }
            if (spacer != null) {
                spacer.setVisibility(GONE);
            }
            if (titleView != null) {
                titleView.setVisibility(GONE);
            }
        }
    }

    public void showLinks(List<QuickLinkData> links) {
        if (!links.isEmpty()) {
            // Views are switched on only when the list is currently hidden; an empty list changes
            // nothing, neither hiding the views nor touching the adapter, and in the horizontal
            // style the title stays hidden.
            if (recyclerView != null && recyclerView.getVisibility() == GONE) {
                spacer.setVisibility(VISIBLE);
                recyclerView.setVisibility(VISIBLE);
                titleView.setVisibility(viewStyle == 1 ? GONE : VISIBLE);
            }
            if (adapter != null) {
                adapter.replaceLinks(links);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void appendLinks(List<QuickLinkData> links) {
        adapter.appendLinks(links);
    }

    /**
     * Applies every binder's count first and notifies the adapter once afterwards; a null
     * collection is ignored.
     */
    public void updateUnreadCounts(Collection<UserBinder> userBinders) {
        if (userBinders != null) {
            for (UserBinder quickLinkData : userBinders) {
                adapter.updateUnreadCount(quickLinkData);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Shows QuickLinkListFragment in the activity class chosen by ActivityNavigator, passing
        // the fragment's static binder field.
        UiUtils.showFragment(context,
                ActivityNavigator.getActivityClass(8), QuickLinkListFragment.class.getName(),
                null, QuickLinkListFragment.binder);
    }

    public void setOnActionClickListener(QuickLinkAdapter.QuickLinkActionListener linkActionListener) {
        if (adapter != null) {
            adapter.setActionListener(linkActionListener);
        }
    }

    public void setQuickLinksData(List<QuickLinkData> quickLinksList) {
        int moreCount = 0;
        // Only the vertical style is capped: with five links the first three are kept and
        // moreCount becomes 2; subList returns a view backed by the caller's list, not a copy.
        if (viewStyle != 1 && quickLinksList != null && quickLinksList.size() > 3) {
            moreCount = quickLinksList.size() - 3;
            quickLinksList = quickLinksList.subList(0, 3);
        }

        if (quickLinksList == null || quickLinksList.isEmpty()) {
            spacer.setVisibility(GONE);
            recyclerView.setVisibility(GONE);
            titleView.setVisibility(GONE);
        } else {
            spacer.setVisibility(VISIBLE);
            recyclerView.setVisibility(VISIBLE);
            titleView.setVisibility(viewStyle == 1 ? GONE : VISIBLE);
            if (adapter != null) {
                adapter.setLinks(quickLinksList);
                adapter.notifyDataSetChanged();
            }
        }
        // The more button shows only in the vertical style when links go beyond the first three,
        // labelled with a plural string formatted with moreCount; otherwise it is hidden,
        // including when the list is empty.
        if (moreCount > 0 && viewStyle != 1) {
            moreCountText.setText(getResources().getQuantityString(R.plurals.More_Quick_Link, moreCount, moreCount));
            moreButton.setVisibility(VISIBLE);
        } else {
            moreButton.setVisibility(GONE);
        }
    }
}
