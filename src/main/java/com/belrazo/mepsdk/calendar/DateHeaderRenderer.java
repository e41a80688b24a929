/*
 * Renders the date header row of a calendar list. bindHeader looks up the header's two text views
 * through DateHeaderHolder and tints them by whether the date is today, in the future or in the
 * past. It then writes a localized date-and-time string and shows the info line only for items
 * that carry no binder. Tinting happens only before Android Q or outside dark mode.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.vo.DatedNamedItem;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.mepsdk.R;

import java.util.Calendar;
import java.util.Date;

public class DateHeaderRenderer {
    /**
     * Used for resources, dark-mode checks and date formatting, and held for the renderer's
     * lifetime.
     */
    private Context context;

    public DateHeaderRenderer(Context context) {
        this.context = context;
    }

    public void bindHeader(View view, DatedNamedItem item, int position) {
        if (item == null) {
            return;
        }
        // A new holder is built on every bind, so each call repeats both view lookups.
        DateHeaderHolder holder = createHolder(view);
        Date date = item.getDate();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // In dark mode on Android Q and later this whole block is skipped, leaving the background
        // and text colors as the layout or an earlier bind set them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !AppUtils.isDarkMode(context)) {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
            // Today wins over the future check, so a later time today still gets the branding
            // color rather than the future color.
            if (DateUtils.isToday(date.getTime())) {
                holder.dateView.setTextColor(ThemeManager.getInstance().getBrandingColor());
                holder.infoView.setTextColor(ThemeManager.getInstance().getBrandingColor());
            } else if (date.getTime() > new Date().getTime()) {
                holder.dateView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_color));
                holder.infoView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_color));
            } else {
                holder.dateView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_disable_color));
                holder.infoView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_disable_color));
            }
        }
        long dateMillis = date.getTime();

        String dateStr;
        // Today's header drops the weekday and is prefixed with the localized Today label, while
        // other days show the weekday instead. Both include the year, and the time part follows
        // the app's time-format flag.
        if (DateUtils.isToday(dateMillis)) {//Today
            dateStr = context.getResources().getString(R.string.Today) + " " + DateUtils.formatDateTime(context, dateMillis,
                    DateUtils.FORMAT_CAP_AMPM |
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR |
                            AppUtils.getTimeFormatFlag(context));
        } else {
            dateStr = DateUtils.formatDateTime(context, dateMillis,
                    DateUtils.FORMAT_CAP_AMPM |
                            DateUtils.FORMAT_SHOW_WEEKDAY |
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR |
                            AppUtils.getTimeFormatFlag(context));
        }

        holder.dateView.setText(dateStr);

        if (item.getBinder() != null) {
            holder.infoView.setVisibility(View.GONE);
        } else {
            holder.infoView.setVisibility(View.VISIBLE);
        }
    }

    public DateHeaderHolder createHolder(View view) {
        return new DateHeaderHolder(view);
    }

    static class DateHeaderHolder {
        TextView dateView;
        TextView infoView;

        public DateHeaderHolder(View view) {
            dateView = (TextView) view.findViewById(R.id.tv_date);
            infoView = (TextView) view.findViewById(R.id.tv_info);
        }
    }
}
