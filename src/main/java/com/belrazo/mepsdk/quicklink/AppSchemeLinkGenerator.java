/*
 * Opens a quick link's URL as an external app link instead of producing a link string. generate
 * acts only when the link's platform list contains android, and showAppScheme builds a VIEW intent
 * for the URL and starts it from the application context only when at least one activity can
 * handle it. The callback is never called, so callers such as the click handler pass null and
 * return at once.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Generate the app scheme quick link action.
 */
public class AppSchemeLinkGenerator implements QuickLinkGenerator {

    private void showAppScheme(QuickLinkData data) {
        String url = data.getUrl();
        Log.d("QuickLink", "showAppScheme: url=" + url);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because the intent is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean isIntentSafe = BinderAppManager
                    .getAppContext().getPackageManager().queryIntentActivities(intent, 0)
                    .size() > 0;
            if (isIntentSafe) {
                BinderAppManager.getAppContext().startActivity(intent);
            } else {
                Log.w("QuickLink", "showAppScheme: unable to open the app!");
            }
        }
    }

    @Override
    public void generate(QuickLinkData data, ApiCallback<String> callback) {
        // only support android platform!
        if (data != null) {
            List<String> platform = data.getPlatforms();
            Log.d("QuickLink", "generateLink: platform="+platform);
            if (platform != null && platform.contains("android")) {
                showAppScheme(data);
            }
        }
    }
}
