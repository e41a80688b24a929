/*
 * Shows the channels picked so far as a horizontal strip of items. It wraps a RecyclerView driven
 * by a SelectChannelAdapter and passes add and remove calls on to that adapter. It also watches
 * the adapter through a data observer. On each full data-set change it hides the strip when the
 * adapter is empty, shows it otherwise, and then tells the registered contacts listener.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.widget.SpaceItemDecoration;
import com.belrazo.common.framework.R;

import java.util.List;

public class MXSelectChannelLayout extends LinearLayout {
    private RecyclerView recyclerView;
    private SelectChannelAdapter adapter;
    private OnContactsChangedListener contactsListener;

    public MXSelectChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    /**
     * The adapter is created and the observer registered before anything else, so every later
     * notifyDataSetChanged from the adapter reaches adapterObserver. The list scrolls
     * horizontally, and spacing comes from the dimen_16 resource.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        adapter = new SelectChannelAdapter();
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(getContext(), R.dimen.dimen_16, R.dimen.dimen_16, R.dimen.dimen_16));

        addView(recyclerView);
    }

    /**
     * A null binder is logged and ignored. Otherwise the adapter appends it and notifies, which
     * runs the observer. Duplicates are not filtered here.
     */
    public void addBinder(@Nullable UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }
        if (adapter != null) {
            adapter.addItem(binder);
        }
    }

    public void addBinders(@Nullable List<UserBinder> binders) {
        if (binders == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }
        if (adapter != null) {
            adapter.addItems(binders);
        }
    }
    /**
     * The adapter removes the first entry equal to the binder. It notifies even when nothing
     * matched, so the observer still recomputes visibility.
     */
    public void removeBinder(@Nullable UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }
        if (adapter != null) {
            adapter.removeItem(binder);
        }
    }

    /**
     * Returns 0 only if the adapter is missing, and initViews always sets it from the single
     * constructor.
     */
    public int getItemCount() {
        if (adapter != null) {
            return adapter.getItemCount();
        }

        return 0;
    }

    public void setOnBinderItemListener(SelectChannelAdapter.OnBinderRemovedListener listener) {
        if (adapter != null) {
            adapter.setItemListener(listener);
        }
    }

    public void setOnContactsListener(OnContactsChangedListener listener) {
        this.contactsListener = listener;
    }
    /**
     * Only onChanged is overridden, which matches the adapter's use of notifyDataSetChanged for
     * every add and remove.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {

            MXSelectChannelLayout.this.setVisibility(adapter.getItemCount() == 0 ? GONE : VISIBLE);

            if (contactsListener != null) {
                contactsListener.onContactsChanged();
            }
        }
    };

    public interface OnContactsChangedListener {
        void onContactsChanged();
    }
}
