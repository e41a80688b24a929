package com.belrazo.binder.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A RecyclerView holder that binds itself to the item at a position and hears clicks on its item
 * view.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, getAdapterPosition());
            }
        });
    }

    /**
     * Shows the item at position; subclasses fill their views.
     */
    public void bind(int position) {
    }

    /**
     * The item view was clicked; position is the item's adapter position.
     */
    public void onItemClick(View v, int position) {
    }
}
