/*
 * Both helpers are static and depend only on localized resources and the site-name setting checked
 * through AppUtils.
 */
package com.belrazo.mepwl.navigation;

import android.content.Context;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mepwl.R;
import com.belrazo.sdk.LinkConfig;

/** Builds the link configuration and resolves the contact-us option label. */
public class ContactUsConfig {

    /**
     * Returns null when both strings are empty, so callers must handle null. Otherwise the
     * LinkConfig carries whichever of the certificate organization and public key is non-empty.
     */
    public static LinkConfig createLinkConfig() {
        final String certOrgnization =
                BinderAppManager.getLocalizedString(R.string.cert_orgnization);
        final String publicKey = BinderAppManager.getLocalizedString(R.string.ssl_pem_string);
        LinkConfig config = null;
        if (!StringUtils.isEmpty(certOrgnization)) {
            config = new LinkConfig();
            config.setCertOrganization(certOrgnization);
        }
        if (!StringUtils.isEmpty(publicKey)) {
            if (config == null) {
                config = new LinkConfig();
            }
            config.setCertPublicKey(publicKey);
        }
        return config;
    }

    public static String getContactUsLabel(Context context) {
        // When site names are enabled, an empty label is returned in place of the
        // contact_us_option string.
        if (AppUtils.isSiteNameEnabled(context)) return "";
        else return context.getResources().getString(R.string.contact_us_option);
    }
}
