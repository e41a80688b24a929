package mx.helper.link;

import android.content.Context;

import com.belrazo.binder.ui.util.AppUtils;

/**
 * Facts about the app that links depend on.
 */
public class LinkUtils {

    /**
     * A standalone app serves one org: the user does not pick a company site (site name off).
     */
    public static boolean isStandaloneApp(Context context) {
        return !AppUtils.isSiteNameEnabled(context);
    }
}
