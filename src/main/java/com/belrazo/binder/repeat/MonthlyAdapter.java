/*
 * Turns each DayItem into a centred TextView cell: newView fixes the cell's size, and bindView
 * sets its label, selected state and colours from the item on every bind.
 */
package com.belrazo.binder.repeat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseBinderAdapter;
import com.belrazo.binder.core.theme.ThemeManager;

/**
 * The day-of-month grid of a monthly repeat: square cells of the given width, the selected days
 * drawn in the brand colour.
 */
public class MonthlyAdapter extends BaseBinderAdapter<RepeatFragment.DayItem> {
    private final int columnWidth;

    public MonthlyAdapter(Context context, int columnWidth) {
        super(context);
        this.columnWidth = columnWidth;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        TextView cell = new TextView(parent.getContext());
        cell.setGravity(Gravity.CENTER);
        // The same width is used for the height, which keeps the cells square.
        cell.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
        return cell;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RepeatFragment.DayItem item = getItem(position);
        TextView cell = (TextView) view;
        cell.setText(item.label);
        cell.setSelected(item.selected);
        // Both branches are set on every bind because cells are reused; colour 0 is transparent,
        // which clears the background left by an earlier selected day.
        cell.setBackgroundColor(item.selected ? ThemeManager.getInstance().getPrimaryColor() : 0);
        cell.setTextColor(item.selected ? ThemeManager.getInstance().getOnPrimaryColor()
                : ThemeManager.getInstance().getTextColor());
    }
}
