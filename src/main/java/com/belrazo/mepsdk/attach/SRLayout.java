/*
 * Dashboard tile that inflates its layout into itself, shows how many service-request binders are
 * open and shows their total unread count in a badge. It keeps its own copy of the binder list.
 * Each public method recomputes both numbers from that copy. Tapping anywhere on the tile opens
 * SRListFragment.
 */
package com.belrazo.mepsdk.attach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SRLayout extends FrameLayout {
    private ExUnreadBadgeTextView unreadBadge;
    private TextView openCountView;

    /**
     * Owned by the tile: setSRBinders copies entries in, so later changes to the caller's list do
     * not reach it.
     */
    private List<UserBinder> binders = new ArrayList<>();

    public SRLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        // With a non-null root, inflate attaches the content to this FrameLayout and returns this,
        // so the click listener covers the whole tile.
        View layout = LayoutInflater.from(context).inflate(R.layout.dashboard_service_request, this);
        openCountView = layout.findViewById(R.id.tv_sr_open_count);
        unreadBadge = layout.findViewById(R.id.tv_unread_count);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.startFragment(context, ActivityNavigator.getActivityClass(8), SRListFragment.class.getName(), null, SRListFragment.TAG);
            }
        });
    }

    private void updateCounts() {
        int open = 0;
        int unread = 0;
        for (UserBinder binder : binders) {
            // A binder counts as open when its status is 10 or 20, while unread feeds are summed
            // over all binders. For example, statuses 10, 30 and 20 with unread counts 2, 5 and 0
            // give "2 open" and a badge of 7.
            if ((binder.getAcdSrStatus() == 10L) || (binder.getAcdSrStatus() == 20L)) {
                open++;
            }
            unread += binder.getUnreadFeedCount();
        }
        openCountView.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_open), open));
        unreadBadge.setUnreadCount(unread);
    }

    public void removeBinders(Collection<UserBinder> binders) {
        // removeAll matches by equals, so only entries equal to the given binders are dropped
        // before the counts are redone.
        this.binders.removeAll(binders);
        updateCounts();
    }

    /**
     * The argument is ignored. Counts are recomputed from the kept list, which picks up changes
     * made to the same binder objects.
     */
    public void onBindersChanged(Collection<UserBinder> binders) {
        updateCounts();
    }

    public void setSRBinders(List<UserBinder> binders) {
        this.binders.clear();
        this.binders.addAll(binders);
        updateCounts();
    }
}
