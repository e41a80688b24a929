/*
 * Lists live chat channels, each row showing the item's name and its parent binder's unread feed
 * count. setItems copies the list but does not notify, so the owner calls notifyDataSetChanged
 * after it, as AcdListFragment does. A row tap hands the item to the AcdItemListener, if one is
 * set.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The live chat (ACD) channels: name and the unread count of the channel's conversation.
 */
public class AcdAdapter extends RecyclerView.Adapter<RowHolder> {

    /**
     * A channel tapped.
     */
    public interface AcdItemListener {
        void onItemClick(BinderItem item);
    }

    private final Context context;
    private List<BinderItem> items = new ArrayList<>();
    private AcdItemListener itemListener;

    public AcdAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<BinderItem> items) {
        // The list is copied, so later changes to the caller's list do not reach the rows until
        // setItems runs again.
        this.items = new ArrayList<>(items);
    }

    public void setItemListener(AcdItemListener listener) {
        this.itemListener = listener;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RowHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final BinderItem item = items.get(position);
        UserBinder parent = item.getParent();
        // An item without a parent binder shows an unread count of 0.
        holder.bind(item.getName(), null, parent == null ? 0 : parent.getUnreadFeedCount());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (itemListener != null) {
                    itemListener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
