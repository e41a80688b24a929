/*
 * Exposes the SDK's feature switches as static getters: some read package-visible ObservableField
 * or boolean fields kept here, others query MeetFeatureFlags on each call. Most getters log the
 * value they return at debug level, and three methods are plain aliases that delegate to a logging
 * getter. All fields are static, so every caller shares one set of values.
 */
package com.belrazo.mepsdk;

import android.databinding.ObservableField;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.util.Log;

public class FeatureConfig {
    /**
     * Read by isRenameChatEnabled, not by isChatNotificationsSettingHidden; it starts true, so
     * rename reports enabled until this field is set false.
     */
    static ObservableField<Boolean> chatNotificationsSettingHidden = new ObservableField<>(true);
    static ObservableField<Boolean> inactiveRelationChatHidden = new ObservableField<>(false);
    /**
     * Backs isChatNotificationsSettingHidden; it starts false, so the setting reports visible
     * until this field is set true.
     */
    static ObservableField<Boolean> chatNotificationsSettingHiddenFlag = new ObservableField<>(
            false);
    static ObservableField<Boolean> sharedFlag = new ObservableField<>(
            true);

    static {
        // Created for an unused flag; the value is never stored.
        new ObservableField<>(Boolean.TRUE);
    }

    static boolean leaveChatEnabled = true;
    static boolean featureFlag = true;

    public static boolean isChatNotificationsSettingHidden() {
        // get() yields a Boolean that is unboxed here, so a null in the field throws
        // NullPointerException; the same holds in isInactiveRelationChatHidden and
        // isRenameChatEnabled.
        boolean isHidden = chatNotificationsSettingHiddenFlag.get();
        Log.d("FeatureConfig", "isChatNotificationsSettingHidden: {}", isHidden);
        return isHidden;
    }

    public static boolean isInactiveRelationChatHidden() {
        boolean isHidden = inactiveRelationChatHidden.get();
        Log.d("FeatureConfig", "isInactiveRelationChatHidden={}", isHidden);
        return isHidden;
    }

    public static boolean isLeaveChatEnabled() {
        Log.d("FeatureConfig", "isLeaveChatEnabled: {}", leaveChatEnabled);
        return leaveChatEnabled;
    }

    public static boolean isFeatureEnabled() {
        return featureFlag;
    }

    public static boolean isRenameChatEnabled() {
        boolean isEnabled = chatNotificationsSettingHidden.get();
        Log.d("FeatureConfig", "isRenameChatEnabled={}", isEnabled);
        return isEnabled;
    }

    /**
     * Conversations may be renamed (the rename switch isRenameChatEnabled reads).
     */
    public static boolean isRenameEnabled() {
        return isRenameChatEnabled();
    }

    public static boolean isShowOOOOnly() {
        boolean isEnabled = MeetFeatureFlags.isShowOooOnly();
        Log.d("FeatureConfig", "isShowOOOOnly: {}", isEnabled);
        return isEnabled;
    }

    public static boolean isOooOnly() {
        return isShowOOOOnly();
    }

    public static boolean isPresenceEnabled() {
        return isUserPresenceEnabled();
    }

    public static boolean isUserPresenceEnabled() {
        boolean isEnabled = MeetFeatureFlags.isUserPresenceEnabled();
        Log.d("FeatureConfig", "isUserPresenceEnabled={}", isEnabled);
        return isEnabled;
    }

    public static void setSaveMeetFilesEnabled(boolean enabled) {
        Log.i("FeatureConfig", "setSaveMeetFilesEnabled: {}", enabled);
        // The value is only forwarded to MeetFeatureFlags.setReady; no field here keeps it.
        MeetFeatureFlags.setReady(enabled);
    }
}
