/*
 * Works out which onboarding options to offer from three sources in order: the currently loaded
 * group, values cached in shared preferences, and feature-flag resources. The cache methods copy
 * group values into preferences while a group exists, so the readers still have them after the
 * group is gone. The enable_site_name flag overrides the rest, forcing scan-RM on and self sign-up
 * off.
 */
package com.belrazo.mepwl.onboarding;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.GroupManager;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

public class OnBoardingUtils {
    /**
     * Writes nothing when no group is loaded, so an earlier cached value stays.
     */
    public static void cacheScanRmEnabled(Context context) {
        GroupManager manager = CoreSdk.getInstance().getGroupManager();
        if (manager.hasGroup()) {
            SharedPrefsUtils.putPreference(context, "scan_rm_enabled", manager.getGroup().isScanRmEnabled());
        }
    }

    /**
     * Stores the group's default RM host string under the key that getDefaultRm reads back as its
     * cache.
     */
    public static void cacheSelfSignUpEnabled(Context context) {
        GroupManager manager = CoreSdk.getInstance().getGroupManager();
        if (manager.hasGroup()) {
            SharedPrefsUtils.putPreference(context, "self_sign_up_enabled", manager.getGroup().getDefaultRm());
        }
    }

    /**
     * The group is preferred over the cache. The cache may return an empty string, and null means
     * neither source has a value.
     */
    public static String getDefaultRm(Context context) {
        GroupManager manager = CoreSdk.getInstance().getGroupManager();
        if (manager.hasGroup()) {
            String rmHost = manager.getGroup().getDefaultRm();
            Log.i("OnBoarding", "getDefaultRM: read from org -> {}", rmHost);
            return rmHost;
        } else if (SharedPrefsUtils.hasPreference(context, "self_sign_up_enabled")) {
            String rmHost = (String) SharedPrefsUtils.getPreference(context, "self_sign_up_enabled", "");
            Log.i("OnBoarding", "getDefaultRM: read from cache -> {}", rmHost);
            return rmHost;
        } else {
            return null;
        }
    }

    /**
     * Returns a mode code. With site name off and single sign-on disabled, the non-empty IdP ids
     * decide it: neither gives 0, client only 2, internal only 1, both 3 when the names match and
     * 4 otherwise. Example: internal "a", client "b", equal names gives 3. When site name is off
     * and single sign-on is allowed, the code is parsed from the moxo_sso_type string, and a
     * non-numeric value throws NumberFormatException.
     */
    public static int getSiteNameMode(SsoOption authorization, boolean disableSingleSignOn) {
        FeatureFlags flags = FeatureFlags.getInstance();
        boolean siteNameEnabled = flags.isEnabled(R.bool.enable_site_name);

        if(siteNameEnabled || disableSingleSignOn) {

            if (authorization != null && !siteNameEnabled) {
                if (TextUtils.isEmpty(authorization.internalIdpId)) {
                    if (TextUtils.isEmpty(authorization.clientIdpId)) {
                        return 0;
                    } else {
                        return 2;
                    }
                } else {
                    if (TextUtils.isEmpty(authorization.clientIdpId)) {
                        return 1;
                    } else {
                        if (IdUtils.isEqual(
                                authorization.internalIdpName,
                                authorization.clientIdpName) ) {
                            return 3;
                        } else {
                            return 4;
                        }
                    }
                }
            } else {
                return 0;
            }
        } else {
            if(!siteNameEnabled) {
                return Integer.valueOf(BinderAppManager.getAppContext().getResources().getString(R.string.moxo_sso_type));
            } else {
                return 0;
            }
        }
    }

    /**
     * The cached read defaults to TRUE, but hasPreference is checked first, so that default only
     * matters if the key holds no value. The resource flag is used only when there is neither a
     * group nor a cache entry.
     */
    public static boolean isScanRmEnabled(Context context) {
        GroupManager manager = CoreSdk.getInstance().getGroupManager();
        FeatureFlags flags = FeatureFlags.getInstance();
        boolean siteNameEnabled = flags.isEnabled(R.bool.enable_site_name);

        Log.i("OnBoarding", "isSelfSignUpEnabled: show site name -> {}", siteNameEnabled);
        if (siteNameEnabled) {
            return true;
        }

        if (manager.hasGroup()) {
            boolean scanRmEnabled = manager.getGroup().isScanRmEnabled();
            Log.i("OnBoarding", "isScanRMEnabled: read from org -> {}", scanRmEnabled);
            return scanRmEnabled;
        } else if (SharedPrefsUtils.hasPreference(context, "scan_rm_enabled")) {
            boolean scanRmEnabled = (Boolean) SharedPrefsUtils.getPreference(context, "scan_rm_enabled", Boolean.TRUE);
            Log.i("OnBoarding", "isScanRMEnabled: read from cache -> ", scanRmEnabled);
            return scanRmEnabled;
        } else {
            boolean scanRmEnabled = flags.isEnabled(R.bool.enable_scan_rm);
            Log.i("OnBoarding", "isScanRMEnabled: read from resource -> {}", scanRmEnabled);
            return scanRmEnabled;
        }
    }

    /**
     * Any non-empty default RM, from the group or the cache, turns self sign-up on. A loaded group
     * without one turns it off. Only with no group does the resource flag decide.
     */
    public static boolean isSelfSignUpEnabled(Context context) {
        FeatureFlags flags = FeatureFlags.getInstance();
        boolean siteNameEnabled = flags.isEnabled(R.bool.enable_site_name);

        Log.i("OnBoarding", "isSelfSignUpEnabled: show site name -> {}", siteNameEnabled);
        if (siteNameEnabled) {
            return false;
        }

        String rmHost = getDefaultRm(context);
        if (!TextUtils.isEmpty(rmHost)) {
            return true;
        }

        GroupManager manager = CoreSdk.getInstance().getGroupManager();
        if (manager.hasGroup()) {
            return false;
        } else {
            boolean selfSignUpEnabled = flags.isEnabled(R.bool.enable_self_sign_up);
            Log.i("OnBoarding", "isSelfSignUpEnabled: read from resource -> {}", selfSignUpEnabled);
            return (!siteNameEnabled) && selfSignUpEnabled;
        }
    }
}
