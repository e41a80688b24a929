package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.design.card.MaterialCardView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows up to three channels as rows and folds the rest into a "more" card that opens the full
 * list.
 */
public class ACDLayout extends FrameLayout implements AcdAdapter.AcdItemListener {
    private RecyclerView recyclerView;

    private View inflatedView;

    private MaterialCardView moreCard;

    private BrandingTextView moreCountText;

    private ExUnreadBadgeTextView unreadBadge;

    private AcdAdapter adapter;

    private List<BinderItem> channels = new ArrayList<>();

    /**
     * Sorts ascending by the numeric difference of order numbers. A pair that throws
     * NumberFormatException compares equal, and since Collections.sort is stable, it keeps its
     * current relative order.
     */
    private final Comparator<BinderItem> comparator = new Comparator<BinderItem>() {
        @Override
        public int compare(BinderItem o1, BinderItem o2) {
            try {
                return Integer.valueOf(o1.getOrderNumber()) - Integer.valueOf(o2.getOrderNumber());
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
    };

    public ACDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void updateVisibility() {
        if (inflatedView != null) {
            // The whole layout is visible only when channels are enabled in the session settings
            // and at least one channel is held.
            inflatedView.setVisibility((CoreSdk.getInstance().getGroupManager().getGroup().isAcdEnabled()&&channels.size() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshList() {
        updateVisibility();

        // Example: 5 channels give 3 rows, "2 more" on the card, and a badge summing the unread
        // counts of channels 3 and 4.
        if (channels.size() > 3) {
            // subList is a view backed by channels. Every mutator below calls refreshList after
            // changing channels, so the adapter never keeps a view from before the change.
            adapter.setItems(channels.subList(0, 3));
            adapter.notifyDataSetChanged();
            moreCard.setVisibility(VISIBLE);
            moreCountText.setText(String.format(getResources().getQuantityString(R.plurals.x_more_channels, channels.size() - 3, channels.size() - 3)));
            int unreadCount = 0;
            for (int i = 3; i < channels.size(); i++) {
                UserBinder parent = channels.get(i).getParent();
                // Channels without a parent add nothing to the unread total.
                if (parent != null) {
                    unreadCount += parent.getUnreadFeedCount();
                }
            }
            unreadBadge.setUnreadCount(unreadCount);
        } else {
            adapter.setItems(channels);
            adapter.notifyDataSetChanged();
            moreCard.setVisibility(GONE);
        }
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null root, inflate attaches the layout to this and returns this, so hiding
        // inflatedView hides the whole ACDLayout.
        inflatedView = inflater.inflate(R.layout.dashboard_support_layout, this);

        recyclerView = inflatedView.findViewById(R.id.recyclerView_acd);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));

        adapter = new AcdAdapter(context);
        adapter.setItemListener(this);
        recyclerView.setAdapter(adapter);

        moreCard = inflatedView.findViewById(R.id.layout_channel_more);
        moreCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.showFragment(context,
                        ActivityNavigator.getActivityClass(8), AcdListFragment.class.getName(),
                        null, AcdListFragment.ARG_OPTIONS);
            }
        });
        moreCountText = inflatedView.findViewById(R.id.tv_channel_more_count);
        unreadBadge = inflatedView.findViewById(R.id.tv_channel_unread_count);
    }

    private void sortChannels() {
        Collections.sort(channels, comparator);
    }

    @Override
    public void onItemClick(BinderItem item) {
        MepClientInternal.openLiveChat(item, null);
    }

    public void addChannels(List<BinderItem> channels) {
        this.channels.addAll(channels);
        sortChannels();
        refreshList();
    }

    /**
     * Matching uses BinderItem.equals.
     */
    public void removeChannels(List<BinderItem> channels) {
        this.channels.removeAll(channels);
        sortChannels();
        refreshList();
    }

    /**
     * The argument is only checked for null; its items are not merged. The held list is re-sorted
     * in case order numbers changed.
     */
    public void updateChannels(List<BinderItem> channels) {
        if (channels != null) {
            sortChannels();
        }
        refreshList();
    }

    /**
     * Replaces all held channels. acdBinder must be non-null, or addAll throws.
     */
    public void setACDData(List<BinderItem> acdBinder) {
        channels.clear();
        channels.addAll(acdBinder);
        sortChannels();
        refreshList();
    }
}
