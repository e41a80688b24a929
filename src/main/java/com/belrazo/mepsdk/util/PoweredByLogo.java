/*
 * Shows and opens the powered-by logo. showPoweredByLogo takes the logo image URL from
 * AppSettings, fetching it when none is cached, and loads it with Glide over a theme-matched
 * bundled drawable. openLogoLink opens a separate link URL, taken from the group or a localized
 * fallback, in a viewer app.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.core.CoreSdk;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class PoweredByLogo {
    public static final String LOG_TAG = "PoweredByLogo";

    /**
     * The group's logo URL is used only in a binder context. When it is empty, or outside that
     * context, the localized string resource is the fallback.
     */
    private static String getLogoUrl(Context context, boolean isBinderContext) {
        String powered_by_logo_url = "";
        if(isBinderContext) {
            powered_by_logo_url = CoreSdk.getInstance().getGroupManager().getGroup().getBelrazoLogoUrl();
        }

        if (StringUtils.isEmpty(powered_by_logo_url)) {
            powered_by_logo_url = BinderAppManager.getLocalizedString(R.string.belrazo_logo_url);
        }

        return powered_by_logo_url;
    }


    /**
     * An empty URL does nothing. Any exception, such as no app able to handle the VIEW intent, is
     * logged and swallowed.
     */
    public static void openLogoLink(Context context, boolean isBinderContext) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            String logoUrl = getLogoUrl(context, isBinderContext);
            if (StringUtils.isEmpty(logoUrl)) {
                // Do nothing.
            } else {
                intent.setData(Uri.parse(logoUrl));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "browser not found or url error");
            return;
        }
    }

    /**
     * The white drawable is chosen only at API level Q and later in dark mode. The same drawable
     * serves as both placeholder and error image, so a slow or failed load still shows the bundled
     * logo.
     */
    private static void loadPoweredByLogo(ImageView poweredBy, Context context, String url) {
        // load logo
        int placeholderId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(context)) {
            placeholderId = R.drawable.powered_by_belrazo_white;
        } else {
            placeholderId = R.drawable.powered_by_belrazo_grey;
        }
        Glide.with(context).load(url)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE).placeholder(placeholderId).error(placeholderId))
                .into(poweredBy);
    }

    /**
     * A cached URL loads at once. Otherwise, the fetch callback loads the new string value, and an
     * int change loads an empty URL, leaving only the bundled drawable.
     */
    public static void showPoweredByLogo(ImageView poweredBy, Context context) {
        String logo = AppSettings.getInstance().getLogoUrl();

        if (TextUtils.isEmpty(logo)) {
            AppSettings.getInstance().fetchLogoUrl(new EntityBase.EntityListener() {
                @Override
                public void onStringChanged(String key, String newValue) {
                    loadPoweredByLogo(poweredBy, context, newValue);
                }

                @Override
                public void onIntChanged(String key, int oldValue, String newValue) {
                    loadPoweredByLogo(poweredBy, context, "");
                }

                @Override
                public void onLongChanged(String key, long oldValue, long newValue) {
                    // Do nothing.
                }
            });
        } else {
            loadPoweredByLogo(poweredBy, context, logo);
        }

    }
}
