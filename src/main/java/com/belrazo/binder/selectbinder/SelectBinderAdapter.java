/*
 * List adapter for the binder picker. It orders binders with the pinned current binder first and
 * the newest next, and filters them by title against a search query. The filter snapshots the full
 * list into originalItems on its first run, builds a match list off that snapshot, then swaps it
 * into items on publish. matchesItem reads the adapter's shared constraint field, so
 * performFiltering sets that field before matching. Row views are left to a subclass: newView and
 * bindView throw unless overridden.
 */
package com.belrazo.binder.selectbinder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseBinderAdapter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SelectBinderAdapter extends BaseBinderAdapter<UserBinder> {
    /**
     * Board id of the binder the picker was opened from; when non-empty, the comparator always
     * puts that binder first.
     */
    private String currentBinderId;
    /**
     * Only read by the filter: with an empty query, true shows the whole snapshot and false shows
     * an empty list.
     */
    private boolean showAll = true;
    private FilterListener filterListener;
    /**
     * Orders binders with the current binder first, then by activity time descending, then by chat
     * title ignoring case.
     */
    private Comparator<UserBinder> sortComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder lhs, UserBinder rhs) {
            if (isCurrentBinder(lhs))
                return -1;
            if (isCurrentBinder(rhs))
                return 1;
            // The activity time is the last feed timestamp when positive, otherwise the updated
            // time. For example, lastFeed 0 with updated 500 gives 500, which beats another
            // binder's lastFeed of 300, so the first binder sorts earlier.
            long ts1 = lhs.getLastFeedTimestamp() > 0 ? lhs.getLastFeedTimestamp() : lhs
                .getUpdatedTime();
            long ts2 = rhs.getLastFeedTimestamp() > 0 ? rhs.getLastFeedTimestamp() : rhs
                .getUpdatedTime();
            if (ts1 > ts2)
                return -1;
            if (ts1 < ts2)
                return 1;

            String title1 = ConversationUtils.getChatTitle(lhs);
            String title2 = ConversationUtils.getChatTitle(rhs);
            // A null title sorts after any non-null title, and two null titles are equal.
            if (title1 == null || title2 == null)
                return title1 == null ? (title2 == null ? 0 : 1) : -1;
            return title1.compareToIgnoreCase(title2);
        }
    };

    private boolean isCurrentBinder(UserBinder userBinder) {
        // With no current id set, no binder is treated as current, so the comparator falls
        // straight through to timestamps.
        if (TextUtils.isEmpty(currentBinderId))
            return false;
        return TextUtils.equals(currentBinderId, userBinder.getBoardId());
    }

    public static class ViewHolder {
        public MXCoverView coverView;
        public TextView titleView;
        public ImageView accessoryView;
        public ImageView externalIndicator;
    }

    public interface FilterListener {
        public void onFilterFinished();
    }

    public SelectBinderAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean matchesItem(UserBinder binder) {
        // A binder with an empty or null chat title never matches, even for an empty query.
        String title = ConversationUtils.getChatTitle(binder);

        if (TextUtils.isEmpty(title))
            return false;

        if (TextUtils.isEmpty(constraint))
            return true;

        // The title matches when AppUtils.matchesAnyToken finds the query among its tokens.
        if (AppUtils.matchesAnyToken(title, constraint.toString()))
            return true;

        return false;
    }

    protected boolean isShowAll() {
        return showAll;
    }

    public void setCurrentBinderId(String boardId) {
        this.currentBinderId = boardId;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setFilterListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * Sorts in place through the base adapter using the comparator above; the fragment calls it
     * after each reload.
     */
    public void applySorting() {
        super.sort(sortComparator);
    }

    /**
     * Scroll state is accepted but has no effect on the adapter.
     */
    public void setScrolling(boolean scrolling) {

    }

    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and reused for every query.
        if (filter == null) {
            filter = new BinderFilter();
        }
        return filter;
    }

    private class BinderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // matchesItem reads the adapter's constraint, so it is the query being filtered.
            SelectBinderAdapter.this.constraint = constraint;
            // The first filter run copies items into originalItems; later runs all filter that
            // copy, so narrowing and then widening the query can restore rows.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }
            // An empty or null query skips matching and yields either the full snapshot or
            // nothing, depending on showAll.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    ArrayList<UserBinder> values 
                        = isShowAll() ? new ArrayList(originalItems) : new ArrayList();
                    results.values = values;
                    results.count = values.size();
                }
            } else {
                ArrayList<UserBinder> mOriginalValues;
                synchronized (lock) {
                    // The snapshot is copied under the lock, so matching can run on the copy
                    // without holding it.
                    mOriginalValues = new ArrayList<>(originalItems);
                }

                int count = mOriginalValues.size();
                ArrayList<UserBinder> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    UserBinder binder = mOriginalValues.get(i);
                    if (matchesItem(binder)) {
                        newValues.add(binder);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Matched items replace the visible list. An empty result invalidates the list and
            // skips the listener, so onFilterFinished fires only when something matched.
            items = (List<UserBinder>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
                if (filterListener != null) {
                    filterListener.onFilterFinished();
                }
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public int indexOfBinder(UserBinder binder) {
        // Looks up the item in the filtered visible list, not in the snapshot, so a binder hidden
        // by the filter gives -1.
        return items.indexOf(binder);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item at a position falls back to view type 0.
        UserBinder binder = getItem(position);
        if (binder == null)
            return 0;
        // conversations use their own view type
        return binder.isConversation() ? 1 : 0;
    }

    /**
     * Subclasses must supply the row view; the picker fragment does so in its anonymous adapter.
     */
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        throw new AbstractMethodError();
    }

    protected void bindView(View view, Context context, int position) {
        throw new AbstractMethodError();
    }
}
