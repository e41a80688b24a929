package com.belrazo.binder.ui.search.selectchannel;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the selected-binder strip. Items keep insertion order and duplicates are not filtered, so
 * adding the same binder twice shows it twice.
 */
public class SelectChannelAdapter extends RecyclerView.Adapter<SelectChannelAdapter.SelectChannelViewHolder> {

    private List<UserBinder> items = new ArrayList<>();

    private OnBinderRemovedListener itemListener;

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every mutation calls notifyDataSetChanged. The owning layout's observer relies on this to
     * update visibility and notify its listener.
     */
    public void addItem(@NonNull UserBinder binder) {
        items.add(binder);
        notifyDataSetChanged();
    }

    /**
     * The binders are copied into this adapter's own list. Later changes to the caller's list do
     * not show here.
     */
    public void addItems(@NonNull List<UserBinder> binders) {
        items.addAll(binders);
        notifyDataSetChanged();
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link SelectChannelViewHolder#itemView} to reflect the item at
     * the given position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the item at
     *                 the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(SelectChannelViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * Called when RecyclerView needs a new {@link SelectChannelViewHolder} of the given type to represent
     * an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @Override
    public SelectChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_channel_item, parent, false);
        return new SelectChannelViewHolder(itemView);
    }

    /**
     * Only the first equal element is removed. If the binder is absent, the list is unchanged but
     * observers are still notified.
     */
    public void removeItem(@NonNull UserBinder binder) {
        items.remove(binder);
        notifyDataSetChanged();
    }

    public void setItemListener(OnBinderRemovedListener listener) {
        this.itemListener = listener;
    }

    class SelectChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private ImageView removeButton;

        public SelectChannelViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            removeButton = (ImageView) itemView.findViewById(R.id.btn_remove);
            removeButton.setOnClickListener(this);
        }

        /**
         * The binder is stored as the remove button's tag so the shared click handler knows which
         * item to drop. A recycled holder overwrites it on rebind.
         */
        public void bind(final UserBinder binder) {
            nameView.setText(ConversationUtils.getChatTitle(binder));
            removeButton.setTag(binder);
        }

        /**
         * The listener runs before the removal, so it still sees the binder in this adapter.
         * removeItem then notifies observers, which updates the strip's visibility.
         */
        @Override
        public void onClick(View v) {

            final UserBinder binder = (UserBinder)v.getTag();
            if (itemListener != null) {
                itemListener.onBinderRemoved(binder);
            }

            removeItem(binder);
        }
    }

    interface OnBinderRemovedListener {
        void onBinderRemoved(UserBinder binder);
    }
}
