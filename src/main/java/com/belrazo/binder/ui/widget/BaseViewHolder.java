package com.belrazo.binder.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A RecyclerView holder that binds itself to the item at a position.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the item at position; subclasses fill their views.
     */
    public void bind(int position) {
    }
}
