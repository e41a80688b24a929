/*
 * Static UI helpers shared by the SDK screens: closing tracked activities, picking a time-of-day
 * greeting, checking launch extras and phone-number strings, handing fixed quick links to the
 * registered quick-link callback, rounding stacked item rows, and showing two stock alert dialogs.
 * The methods do not call one another. Each reads global singletons such as ActivityTracker,
 * BinderAppManager or MepClientInternal at call time.
 */
package com.belrazo.mepsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.widget.MXCommonItemLayout;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class CommonUiUtils {
    private static Properties properties = new Properties();

    /**
     * Finishes every tracked BaseActivity except the one passed in, so that screen survives.
     * Activities of other types are left open, and a null or empty tracker list does nothing.
     */
    public static void finishBinderActivities(Activity activity_finished) {
        List<Activity> list = ActivityTracker.getInstance().getActivities();
        if (list != null && !list.isEmpty()) {
            for (Activity activity : list) {
                if (activity != activity_finished
                        && activity instanceof BaseActivity){
                    activity.finish();
                }
            }
        }
    }

    /**
     * Buckets the device's local hour: 0 to 11 gives morning, 12 to 16 afternoon, and 17 to 23
     * evening. For example, 16 gives afternoon and 17 gives evening.
     */
    public static String getGreeting() {
        Calendar ca = Calendar.getInstance();
        int hour = ca.get(Calendar.HOUR_OF_DAY);

        if (hour >= 0 && hour < 12) {
            return BinderAppManager.getLocalizedString(R.string.Good_Morning);
        }

        if (hour >= 12 && hour < 17) {
            return BinderAppManager.getLocalizedString(R.string.Good_Afternoon);
        }

        return BinderAppManager.getLocalizedString(R.string.Good_Evening);
    }

    /**
     * True only when the intent carries the string extra from_tag equal to splash; a null intent
     * or a missing extra gives false.
     */
    public static boolean isFromSplash(Intent intent) {
        if (intent != null) {
            String type = intent.getStringExtra("from_tag");
            return "splash".equals(type);
        }

        return false;
    }

    /**
     * Treats the stored string as a phone number. With a null default region, libphonenumber
     * accepts only international format with a leading plus, so a local number or unparsable text
     * makes parse throw; the exception is caught and the method returns false.
     */
    public static boolean checkSavedSession(String store) {
        try {
            Phonenumber.PhoneNumber session = PhoneNumberUtil.getInstance().parse(store, null);
            return PhoneNumberUtil.getInstance().isValidNumber(session);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps the fixed support address in a QuickLinkData and hands it to the quick-link callback
     * registered in MepClientInternal. With no callback registered, nothing happens.
     */
    public static void openSupportLink() {
        QuickLinkData data = new QuickLinkData();
        data.setIdentity("default");
        data.setShowScreenshot(1);
        data.setUrl("http://support.example");
        MepClientInternal.QuickLinkListener listener = MepClientInternal.getQuickLinkCallback();
        if(listener != null) {
            listener.onQuickLinkSelected(null, null, data, null);
        }
    }

    public static void openWebsiteLink() {
        QuickLinkData data = new QuickLinkData();
        data.setIdentity("default");
        data.setShowScreenshot(1);
        // Unlike openSupportLink, the address comes from the app manager's policies URL.
        data.setUrl(BinderAppManager.getInstance().getPoliciesUrl().toString());
        MepClientInternal.QuickLinkListener listener= MepClientInternal.getQuickLinkCallback();
        if(listener != null) {
            listener.onQuickLinkSelected(null, null, data, null);
        }
    }

    /**
     * Only rows that are VISIBLE take part, so hidden rows leave no gap in the rounding. With four
     * rows where the second is gone, the first gets a rounded top and a divider, the third gets a
     * divider only, and the fourth gets a rounded bottom without a divider. With no visible rows,
     * nothing changes.
     */
    public static void updateItemLayoutCorners(MXCommonItemLayout... itemLayouts) {
        List<MXCommonItemLayout> visibleLayouts = new ArrayList<>();

        for(MXCommonItemLayout view : itemLayouts) {
            if(view.getVisibility() == View.VISIBLE) {
                visibleLayouts.add(view);
            }
        }

        // A lone visible row gets both ends rounded, and its divider state is left as it was.
        if(visibleLayouts.size() == 1) {
            MXCommonItemLayout layout = visibleLayouts.get(0);
            layout.setTopRounded(true);
            layout.setBottomRounded(true);
        } else if(visibleLayouts.size() >= 2) {
            // first item: rounded top with divider
            // last item: rounded bottom
            // other items: divider only
            for(int i = 0; i < visibleLayouts.size(); i++) {
                MXCommonItemLayout layout = visibleLayouts.get(i);
                if(i == 0) {
                    layout.setTopRounded(true);
                    layout.setBottomRounded(false);
                    layout.setDividerShown(true);
                } else if(i == visibleLayouts.size() - 1){
                    layout.setTopRounded(false);
                    layout.setBottomRounded(true);
                    layout.setDividerShown(false);
                } else {
                    layout.setTopRounded(false);
                    layout.setBottomRounded(false);
                    layout.setDividerShown(true);
                }
            }
        }
    }

    /**
     * The same listener serves both Continue and cancel, so it must tell them apart by the which
     * argument.
     */
    public static void showEndCurrentMeetDialog(Context ctx, DialogInterface.OnClickListener listener) {
        AppUtils.showAlertDialog(ctx, R.string.title_end_current_meet, R.string.msg_switching_will_close_windows,
                R.string.Continue, listener, R.string.cancel, listener,
                false);
    }

    /**
     * The callback's empty onDismiss means closing the alert triggers nothing further.
     */
    public static void showFeatureUnavailable(Context ctx) {
        String message = ctx.getString(R.string.feature_unavailable);
        MXAlertDialog.showAlert(ctx,
                message,
                new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDismiss() {
                    }
                }
        );
    }
}
