package com.belrazo.binder.core.meet;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.util.Log;

/**
 * Opens a meet's join link from inside the app: the link goes to the app's own link handling
 * (the activity that takes the app's https and moxo links), which joins the meet.
 */
public final class MeetLinkHelper {
    private static final String TAG = "MeetLinkHelper";

    private MeetLinkHelper() {
    }

    public static void openMeetUrl(String meetUrl) {
        if (TextUtils.isEmpty(meetUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(meetUrl));
        intent.setPackage(BinderAppManager.getAppContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BinderAppManager.getAppContext().startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "no handler for {}", meetUrl);
        }
    }
}
