/*
 * Maps numeric presence codes to a label string resource and a resolved color, and formats a
 * timestamp as a date.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;

public final class PresenceUtils {
    /**
     * 100 is Available, 200 is Busy and 400 is OOO; any other code reads as Offline.
     */
    public static int getPresenceLabel(int presence) {
        switch (presence) {
            case 100:
                return R.string.Presence_Available;
            case 400:
                return R.string.Presence_OOO;
            case 200:
                return R.string.Presence_Busy;
            default:
                return R.string.Presence_Offline;
        }
    }

    /**
     * Only 100 and 200 get a color of their own. 400 and every other code stay grey, even though
     * 400 has its own label.
     */
    public static int getPresenceColor(int presence) {
        int color = R.color.mxGrey40;

        switch (presence) {
            case 100:
                color = R.color.positive_light;
                break;

            case 200:
                color = R.color.caution_light;
                break;

        }
        return BinderAppManager.getColor2(color);
    }

    /**
     * last_ts is milliseconds since the epoch. The flags give an abbreviated month with day and
     * year and no time, in the app context's locale.
     */
    public static String formatDateTime(long last_ts) {
        String timeString = "";
        Context ctx = BinderAppManager.getAppContext();
        int flag = DateUtils.FORMAT_ABBREV_MONTH |
                 DateUtils.FORMAT_SHOW_DATE |
                 DateUtils.FORMAT_SHOW_YEAR;
        timeString = DateUtils.formatDateTime(ctx, last_ts, flag);
        return timeString;
    }
}
