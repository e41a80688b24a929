/*
 * Renders each weekday DayItem as a layout_weekly row that shows its label, with the select icon
 * visible only while the item is selected. newView caches the row's views in a ViewHolder tag, and
 * bindView reads that tag back to fill the row.
 */
package com.belrazo.binder.repeat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseBinderAdapter;
import com.belrazo.common.framework.R;

public class WeekdayAdapter extends BaseBinderAdapter<RepeatFragment.DayItem> {

    public static class ViewHolder {
        public TextView title;
        public ImageView selectIcon;
    }

    public WeekdayAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        ViewHolder vh = new ViewHolder();
        // Inflated with no parent, so the layout params of the XML root are not applied to the
        // row.
        View view = View.inflate(parent.getContext(), R.layout.layout_weekly, null);
        vh.title = (TextView) view.findViewById(R.id.title);
        vh.selectIcon = (ImageView) view.findViewById(R.id.select_iv);
        view.setTag(vh);
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RepeatFragment.DayItem item = getItem(position);
        ViewHolder vh = (ViewHolder) view.getTag();
        vh.title.setText(item.label);
        vh.selectIcon.setVisibility(item.selected ? View.VISIBLE : View.GONE);
    }

}
