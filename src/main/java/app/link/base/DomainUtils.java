package app.link.base;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.mepwl.R;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

/**
 * Whether a link belongs to the app's server: the current domain, or (site names) any site under
 * the service's domain suffix.
 */
public class DomainUtils {

    /**
     * The link's host and port are those of the current base domain.
     */
    public static boolean isKnownDomain(Uri uri) {
        String domain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        if (uri == null || TextUtils.isEmpty(uri.getAuthority()) || TextUtils.isEmpty(domain)) {
            return false;
        }
        Uri base = Uri.parse(domain.contains("://") ? domain : "https://" + domain);
        return uri.getAuthority().equalsIgnoreCase(base.getAuthority());
    }

    /**
     * The link is for the current domain or for a site under R.string.moxo_domain_suffix.
     */
    public static boolean isKnownDomainForSite(Context context, Uri uri) {
        if (isKnownDomain(uri)) {
            return true;
        }
        String host = uri == null ? null : uri.getHost();
        String suffix = context.getString(R.string.moxo_domain_suffix);
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(suffix)
                && host.toLowerCase().endsWith(suffix.toLowerCase());
    }
}
