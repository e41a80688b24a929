package com.belrazo.binder.core.settings;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * The app's settings that come from the org or from the build: whether the "powered by" logo is
 * hidden (hide_belrazo_logo), that logo's URL (the org's Belrazo_Logo_Url tag), the org's icon (its
 * square logo) and where the app's update is (Upgrade_Url), kept once read until reset() (sign-out).
 */
public class AppSettings {
    private static final String TAG = "AppSettings";
    private static final AppSettings instance = new AppSettings();

    private String logoUrl;
    private String iconUrl;
    private String upgradeUrl;

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * Reads the org's settings again.
     */
    public static void refresh() {
        instance.applyDefaults(null);
    }

    /**
     * Forgets what was read (the user signed out).
     */
    public static void reset() {
        instance.logoUrl = null;
        instance.iconUrl = null;
        instance.upgradeUrl = null;
    }

    /**
     * Loads the org and takes its settings; the callback, if any, hears when they are in.
     */
    public void applyDefaults(final ResultCallback<Void> callback) {
        CoreSdk.getInstance().getGroupManager().loadGroup(new ResultCallback<OrgEntity>() {
            @Override
            public void onCompleted(OrgEntity org) {
                logoUrl = org.getBelrazoLogoUrl();
                iconUrl = org.getSquareLogo();
                upgradeUrl = org.getUpgradeUrl();
                Log.d(TAG, "applyDefaults: logoUrl={}", logoUrl);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "applyDefaults: errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Whether meets offer telephony (dial-in numbers); the build can turn it off.
     */
    public boolean isTelephonyEnabled() {
        return !FeatureFlags.getInstance().isEnabled(R.bool.disable_telephony);
    }

    /**
     * Whether meets offer video (the org's Show_Meet_Video tag; on while the org is not read).
     */
    public boolean isVideoEnabled() {
        OrgEntity org = CoreSdk.getInstance().getGroupManager().getGroup();
        return org == null || org.isShowMeetVideo();
    }

    /**
     * Whether meets offer VoIP audio (the org's Enable_Call tag; on while the org is not read).
     */
    public boolean isVoipEnabled() {
        OrgEntity org = CoreSdk.getInstance().getGroupManager().getGroup();
        return org == null || org.isCallEnabled();
    }

    /**
     * Whether files may be uploaded (the org's file upload setting; on while the org is not read).
     */
    public boolean isFileUploadEnabled() {
        OrgEntity org = CoreSdk.getInstance().getGroupManager().getGroup();
        return org == null || org.isFileUploadEnabled();
    }

    /**
     * The app has no setting that keeps VoIP from being joined on entering a meet.
     */
    public boolean isAutoJoinVoipDisabled() {
        return false;
    }

    public boolean isPoweredByHidden() {
        return FeatureFlags.getInstance().isEnabled(R.bool.hide_belrazo_logo);
    }

    /**
     * Empty until the org has been read.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Reads the org and hands the logo URL to the listener (key "logo_url"; empty when the org has
     * none or cannot be read).
     */
    public void fetchLogoUrl(final EntityBase.EntityListener listener) {
        applyDefaults(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                listener.onStringChanged("logo_url", logoUrl == null ? "" : logoUrl);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onStringChanged("logo_url", "");
            }
        });
    }

    /**
     * The org's icon (its square logo); empty until the org has been read.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Reads the org and hands its icon URL to the listener (key "icon_url"; empty when the org has
     * none or cannot be read).
     */
    public void fetchIconUrl(final EntityBase.EntityListener listener) {
        applyDefaults(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                listener.onStringChanged("icon_url", iconUrl == null ? "" : iconUrl);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onStringChanged("icon_url", "");
            }
        });
    }

    /**
     * Where the app's update is downloaded; empty until the org has been read, or when it has none.
     */
    public String getUpgradeUrl() {
        return upgradeUrl;
    }
}
