package com.belrazo.mepsdk.calendar;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of the calendar's lists that binds itself to its item and takes the row's tap.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Draws the item; the row at selectedPosition is the selected one.
     */
    public abstract void bind(Object item, int position, int selectedPosition);

    public abstract void onItemClick(View view, int position);
}
