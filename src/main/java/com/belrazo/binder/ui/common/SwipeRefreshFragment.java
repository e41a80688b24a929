/*
 * Wraps the list view built by FileBrowserFragment in a SwipeRefreshLayout that lets a pull start
 * only when the ListView from getListView cannot scroll further up. The wrapping layout becomes
 * the fragment's root view and reports pulls to this fragment's onRefresh. setRefreshing drives
 * its spinner.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.common.framework.R;

/**
 * An extension of {@link FileBrowserFragment} to support pull-to-refresh functionality via
 * {@link android.support.v4.widget.SwipeRefreshLayout}.
 */
public abstract class SwipeRefreshFragment<T> extends FileBrowserFragment<T>
    implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView, so setRefreshing may only be called once the view exists.
     */
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        refreshLayout = new ScrollAwareSwipeRefreshLayout(container.getContext());
        // The parent's view fills the refresh layout, which is returned in its place as the
        // fragment's root.
        refreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
            .MATCH_PARENT);
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
            .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light,
            R.color.holo_orange_light, R.color.holo_purple);
        refreshLayout.setOnRefreshListener(this);

        return refreshLayout;
    }

    @Override
    public void onRefresh() {
    }

    public void setRefreshing(boolean refresh) {
        refreshLayout.setRefreshing(refresh);
    }

    /**
     * Direction -1 asks about scrolling up. Before ICS the list can scroll up if an item above the
     * first is hidden or the first child's top sits above the top padding. With padding 8, a top
     * of 8 gives false and a pull is allowed; a top of -20 gives true.
     */
    private static boolean canListScrollUp(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For ICS and above the framework can tell whether the list can scroll up
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view top value
            return listView.getChildCount() > 0 &&
                (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0)
                    .getTop() < listView.getPaddingTop());
        }
    }

    private class ScrollAwareSwipeRefreshLayout extends SwipeRefreshLayout {

        public ScrollAwareSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();

            // A list that is not visible never blocks the pull gesture.
            if (listView.getVisibility() == View.VISIBLE) {
                return canListScrollUp(listView);
            } else {
                return false;
            }
        }
    }
}
