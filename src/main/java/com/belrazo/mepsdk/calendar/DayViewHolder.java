/*
 * Binds one DateItem to a day cell in the calendar's date strip: day-of-month and short weekday
 * text, an accent-tinted event dot, a highlight border on the selected position and a weekend
 * background. Hidden items collapse the cell entirely. Clicks are forwarded with their adapter
 * position to the listener given at construction.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.DateItem;
import com.belrazo.mepsdk.R;

import java.util.Calendar;

public class DayViewHolder extends BaseViewHolder {

    interface OnDayClickListener {
        void onDayClick(View v, int position);
    }

    public TextView dayNumberText;
    public TextView weekNameText;
    public ImageView eventIndicator;
    public View background;
    public View rootView;
    private OnDayClickListener listener;
    private Context context;

    public DayViewHolder(Context context, View itemView, int itemWidth, int itemHeight, OnDayClickListener listener) {
        super(itemView);
        this.context = context;

        rootView = itemView;
        // Width comes from the caller so every cell in the strip matches; height wraps the
        // content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(lp);

        dayNumberText = (TextView) itemView.findViewById(R.id.tv_day_number);
        weekNameText = (TextView) itemView.findViewById(R.id.tv_week_name);
        eventIndicator = (ImageView) itemView.findViewById(R.id.iv_event_indicator);
        background = itemView.findViewById(R.id.layoutBackground);

        this.listener = listener;
        eventIndicator.setColorFilter(ThemeManager.getInstance().getAccentColor());
    }

    @Override
    public void bind(Object object, int position, int selectedPosition) {
        DateItem dateVO = (DateItem) object;
        boolean hidden = dateVO.isHidden();
        if (hidden) {
            // GONE removes the cell from layout, and the early return leaves the other views as
            // they were last bound.
            rootView.setVisibility(View.GONE);
            return;
        }
        rootView.setVisibility(View.VISIBLE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateVO.getDate());
        // With the default locale, %td gives the two-digit day of month, e.g. 05, and %ta the
        // short weekday name, e.g. Mon.
        dayNumberText.setText(String.format("%td", calendar));
        weekNameText.setText(String.format("%ta", calendar));
        // INVISIBLE keeps the dot's space, so cells line up whether or not the day has meets.
        eventIndicator.setVisibility(dateVO.hasIndicator() ? View.VISIBLE : View.INVISIBLE);
        if (position == selectedPosition) {
            background.setBackgroundResource(R.drawable.calendar_item_border_bg);
            // The cast needs the border resource to inflate to a GradientDrawable; its stroke is
            // then reset to 2dp in the theme highlight color.
            GradientDrawable drawable = (GradientDrawable) background.getBackground();
            int weight = UiUtils.dpToPx(background.getContext(), 2.0F);
            drawable.setStroke(weight, ThemeManager.getInstance().getHighlightColor());
        } else {
            // Resource id 0 clears the background, so a reused cell loses an earlier selection
            // border.
            background.setBackgroundResource(0);
        }

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            rootView.setBackgroundColor(context.getResources().getColor(R.color.weekend_item_bg));
        } else {
            // Needed because holders are reused; without it a weekday cell could keep a weekend
            // color from an earlier binding.
            rootView.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        if (listener != null) {
            listener.onDayClick(view, pos);
        }
    }

}
