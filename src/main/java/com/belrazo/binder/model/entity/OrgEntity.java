/*
 * Represents an organization whose flags and values come from three JSON blobs (group tags, caps
 * and settings), parsed from string properties into config holders, and from plain properties.
 * While listeners are attached it keeps a server subscription: the first addListener, or
 * construction with subscribeOnCreate, sends a long SUBSCRIBE_GROUP request whose id doubles as
 * the subscription token. Incoming GROUP_UPDATED and GROUP_SUBSCRIBED events reload all three
 * blobs and then notify a copy of the listener set. Subscription errors go to each listener's
 * onError. unsubscribe, run from cleanup or setBinderId, clears the token so that a later
 * addListener subscribes again.
 */
package com.belrazo.binder.model.entity;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class OrgEntity extends EntityBase {
    private static final String TAG;
    final CapsConfig caps;
    /**
     * Also makes setBinderId subscribe for a new id even when no subscription was active.
     */
    private final boolean subscribeOnCreate;
    /**
     * Set by a GROUP_SUBSCRIBED event and cleared by unsubscribe; lets addListener tell late
     * listeners at once that the subscription is live.
     */
    private boolean subscribed;
    /**
     * Non-empty while a subscription is active. It is both the request id of SUBSCRIBE_GROUP and
     * UNSUBSCRIBE_GROUP and the key of the registered subscribe listener.
     */
    private String subscriptionToken;
    final TagsConfig tags;
    /**
     * A set, so adding the same listener twice fails and addListener logs a warning.
     */
    private final Set<OrgListener> listeners;
    final SettingsConfig settings;

    public interface OrgListener {
        void onError(int errorCode, String message);

        void onGroupUpdated();

        void onGroupSubscribed();
    }

    /**
     * Holds one JSON blob, which starts as an empty object. The opt getters give defaults for
     * missing keys: "" for strings and 0 for longs.
     */
    private static class ConfigBase {
        protected JSONObject json;

        private ConfigBase() {
            this.json = com.belrazo.binder.common.util.JsonUtils.newJsonObject();
        }

        protected boolean getBoolean(String key, boolean defaultValue) {
            return this.json.optBoolean(key, defaultValue);
        }

        protected long getLong(String str) {
            return this.json.optLong(str);
        }

        final String getString(String str) {
            return this.json.optString(str);
        }

        /**
         * Null or empty text leaves the current JSON unchanged, and text that fails to parse is
         * logged and also leaves it unchanged, so the last good values stay in effect.
         */
        final void loadJson(String str) {
            if (!TextUtils.isEmpty(str)) {
                try {
                    this.json = new JSONObject(str);
                } catch (Exception e) {
                    String tag = OrgEntity.TAG;
                    Log.w(tag, "Invalid tags[{}]", str);
                }
            }
        }

        final void setJson(JSONObject jsonObject) {
            this.json = jsonObject;
        }

        void update(JSONObject jsonObject) {
            setJson(jsonObject);
        }
    }

    /**
     * Tag values are strings, so this holder overrides boolean parsing; caps and settings use JSON
     * optBoolean.
     */
    static final class TagsConfig extends ConfigBase {
        TagsConfig() {
            super();
        }

        // Tag values are stored as "1" / "0" strings
        @Override
        protected final boolean getBoolean(String str, boolean defaultValue) {
            // Any other text, "true" included, yields defaultValue, so a tag set to "true" on a
            // flag whose default is false still reads false.
            String string = getString(str);
            if (TextUtils.isEmpty(string)) {
                return defaultValue;
            }
            if ("1".equals(string)) {
                return true;
            } else if ("0".equals(string)) {
                return false;
            } else {
                return defaultValue;
            }
        }
    }

    static final class CapsConfig extends ConfigBase {
        CapsConfig() {
            super();
        }
    }

    static final class SettingsConfig extends ConfigBase {
        SettingsConfig() {
            super();
        }
    }

    static {
        TAG = "OrgEntity";
    }

    public OrgEntity(ApiClient apiClient, String str) {
        this(apiClient, str, false);
    }

    /**
     * The session argument is not used; the client comes from SessionManager.getApiClient().
     */
    public OrgEntity(SessionManager session, String str) {
        this(SessionManager.getApiClient(), str);
    }

    /**
     * Scans the whole event list first and only records which kinds arrived. It then reloads the
     * three configs once and notifies each listener. When both kinds arrive in one batch,
     * onGroupSubscribed is called before onGroupUpdated. If the batch holds only unsupported
     * events, nothing is reloaded or notified.
     */
    private void handleEvents(ResponseData responseData) {
        boolean updated = false;
        boolean subscribedNow = false;
        for (ResponseData event : responseData.getDataList("event")) {
            String eventName = event.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);
            if ("GROUP_UPDATED".equals(eventName)) {
                updated = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                this.subscribed = true;
                subscribedNow = true;
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }
        if (updated || subscribedNow) {
            this.tags.loadJson(getGroupTags());
            this.caps.loadJson(getGroupCaps());
            this.settings.loadJson(getGroupSettings());
            // Iterates over a copy, so a listener may add or remove listeners inside its callback
            // without disturbing this loop.
            Iterator it = new ArrayList(this.listeners).iterator();
            while (it.hasNext()) {
                OrgListener orgListener = (OrgListener) it.next();
                if (subscribedNow) {
                    orgListener.onGroupSubscribed();
                }
                if (updated) {
                    orgListener.onGroupUpdated();
                }
            }
        }
    }

    /**
     * An object id starting with "AN_" makes isOrgEnabled false and lets getOrgKey use the rest of
     * the id.
     */
    private boolean hasAnPrefix() {
        String str = this.objectId;
        return str != null && str.startsWith("AN_");
    }

    private void notifyError(int errorCode, String message) {
        // Copies the set before iterating, for the same reason as in handleEvents.
        Iterator it = new ArrayList(this.listeners).iterator();
        while (it.hasNext()) {
            ((OrgListener) it.next()).onError(errorCode, message);
        }
    }

    private void subscribe() {
        this.subscriptionToken = UUID.randomUUID().toString();
        // The listener is registered under the new token before the request is sent, so responses
        // for that request id have a handler waiting.
        this.client.registerSubscribeListener(this.subscriptionToken, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String str) {
                // A response that is not a success reaches listeners only when its status is
                // ERROR; other statuses are dropped. A success without data is ignored as well.
                if (!response.isSuccess()) {
                    if (response.getStatus() == Response.ResponseStatus.ERROR) {
                        OrgEntity.this.notifyError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                ResponseData data = response.getData();
                if (data != null) {
                    OrgEntity.this.handleEvents(data);
                }
            }

            @Override
            public void onResponse(Response response, String str) {
                String tag = OrgEntity.TAG;
                Log.d(tag, "subscribe(), resp={}", (Object) response);
                if (!response.isSuccess()) {
                    if (response.getStatus() == Response.ResponseStatus.ERROR) {
                        OrgEntity.this.notifyError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                ResponseData data = response.getData();
                if (data != null) {
                    OrgEntity.this.handleEvents(data);
                }
            }
        });
        Request request = new Request("SUBSCRIBE_GROUP");
        request.setRequestId(this.subscriptionToken);
        // Marked as a subscription and sent as a long request, so the server keeps it open and
        // pushes events back under the same request id.
        request.setSubscribe(true);
        request.setObjectId(this.objectId);
        String str = TAG;
        Log.d(str, "subscribe(), request={}", (Object) request);
        this.client.sendLongRequest(request);
    }

    /**
     * Does nothing without a token. The unsubscribe request is sent without a callback; the
     * listener is then unregistered and the token and subscribed flag are cleared, so the next
     * addListener or setBinderId starts a new subscription.
     */
    private void unsubscribe() {
        if (!TextUtils.isEmpty(this.subscriptionToken)) {
            Request request = new Request("UNSUBSCRIBE_GROUP");
            request.setRequestId(this.subscriptionToken);
            request.setObjectId(this.objectId);
            String str = TAG;
            Log.d(str, "unsubscribe(), request={}", (Object) request);
            this.client.sendRequest(request, null);
            this.client.unregisterSubscribeListener(this.subscriptionToken);
            this.subscriptionToken = null;
            this.subscribed = false;
        }
    }

    public final long getContentEditableInterval() {
        // Reads the settings JSON directly with -1 as the missing-key default, instead of the 0
        // that getLong would give.
        return this.settings.json.optLong("content_editable_interval", -1);
    }

    public final String getDefaultRm() {
        return this.tags.getString("OrgConfig_Default_RM");
    }

    /**
     * Clears the listeners before unsubscribing, so nothing attached is notified during teardown.
     */
    public void cleanup() {
        if (!this.listeners.isEmpty()) {
            this.listeners.clear();
        }
        if (!TextUtils.isEmpty(this.subscriptionToken)) {
            unsubscribe();
        }
    }

    public final String getDisplayName() {
        String orgBrandName = getOrgBrandName();
        // The OrgConfig_BrandName tag wins; the plain name property is used only when that tag is
        // empty or missing.
        return TextUtils.isEmpty(orgBrandName) ? getName() : orgBrandName;
    }

    public String getGroupCaps() {
        return getStringProperty("group_caps");
    }

    public String getGroupSettings() {
        return getStringProperty("group_settings");
    }

    public String getGroupTags() {
        return getStringProperty("group_tags");
    }

    public boolean hasLineIntegration() {
        return getBooleanProperty("has_line_integration");
    }

    public final boolean hasAnyIntegration() {
        return hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration();
    }

    /**
     * Caps and settings flags use JSON optBoolean, while tag flags go through the "1"/"0" parsing;
     * in both cases the second argument is the value returned when the key is missing or
     * unreadable.
     */
    public final boolean hasPushPrivacy() {
        return this.caps.getBoolean("has_push_privacy", false);
    }

    public boolean hasWechatIntegration() {
        return getBooleanProperty("has_wechat_integration");
    }

    public boolean hasWhatsappIntegration() {
        return getBooleanProperty("has_whatsapp_integration");
    }

    public final boolean isAcdEnabled() {
        return this.caps.getBoolean("enable_acd", false);
    }

    public final boolean isAcdShowAddFile() {
        return this.tags.getBoolean("API_Acd_Show_Add_File", false);
    }

    public final boolean isAllowEditClientDisplayId() {
        return this.tags.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public final boolean isAttendeeAnnotateInMeetEnabled() {
        return this.tags.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    public final boolean isAttendeeChatInMeetEnabled() {
        return this.tags.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    public final boolean isCalendarEnabled() {
        return this.tags.getBoolean("Enable_Calendar", true);
    }

    public final boolean isCallEnabled() {
        return this.tags.getBoolean("Enable_Call", true);
    }

    public final boolean isCbProxyEnabled() {
        return this.tags.getBoolean("enable_cb_proxy", false);
    }

    public final boolean isChannelSubscriptionEnabled() {
        return this.caps.getBoolean("enable_channel_subscription", false);
    }

    public final boolean isDirectInvitationEnabled() {
        return this.caps.getBoolean("enable_direct_invitation", false);
    }

    public final boolean isEmailVerificationIgnored() {
        return this.caps.getBoolean("ignore_email_verification", false);
    }

    public final boolean isFileUploadEnabled() {
        return this.tags.getBoolean("enable_file_upload", false);
    }

    public final boolean isMeetingFileSharingAllowed() {
        return this.tags.getBoolean("allow_meeting_filesharing", true);
    }

    public final boolean isMeetRecordingSharingEnabled() {
        // Inverted, so sharing is enabled unless settings set disable_meet_recording_sharing to
        // true.
        return !this.settings.getBoolean("disable_meet_recording_sharing", false);
    }

    public final boolean isOnlineBilling() {
        return this.caps.getBoolean("is_online_billing", false);
    }

    public final boolean isPhoneNumberSignUpEnabled() {
        return this.caps.getBoolean("enable_phone_number_sign_up", false);
    }

    public final boolean isPhoneSignUpPrimary() {
        // Requires both caps flags; the primary-phone flag alone gives false.
        return isPhoneNumberSignUpEnabled() && isPrimarySignUpPhoneNumber();
    }

    public final boolean isPresenceStatusEnabled() {
        return this.tags.getBoolean("Enable_Presence_Status", true);
    }

    public final boolean isPrimarySignUpPhoneNumber() {
        return this.caps.getBoolean("primary_sign_up_phone_number", false);
    }

    public final boolean isPrivateMeetEnabled() {
        return this.settings.getBoolean("enable_private_meet", false);
    }

    public final boolean isQrCodeEnabled() {
        return this.tags.getBoolean("Enable_QRCode", true);
    }

    public final boolean isRecordingMeetingsEnabled() {
        return this.tags.getBoolean("Enable_Recording_Meetings", true);
    }

    public final boolean isSecureTokenUrlEnabled() {
        return this.tags.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean isServiceRequestEnabled() {
        return this.caps.getBoolean("enable_service_request", false);
    }

    public final boolean isShowAddFile() {
        return this.tags.getBoolean("Show_Add_File", true);
    }

    public final boolean isShowBinderEmailAddress() {
        return this.tags.getBoolean("Show_Binder_Email_Address", true);
    }

    public final boolean isShowDeletedUserName() {
        return this.tags.getBoolean("Show_Deleted_User_Name", true);
    }

    public final boolean isShowHelpSupport() {
        return this.tags.getBoolean("Show_Help_Support", true);
    }

    public final boolean isShowMeetLink() {
        return this.tags.getBoolean("SHOW_MEET_LINK", true);
    }

    public final boolean isShowMeetShareScreen() {
        return this.tags.getBoolean("Show_Meet_Share_Screen", true);
    }

    public final boolean isShowMeetVideo() {
        return this.tags.getBoolean("Show_Meet_Video", true);
    }

    public final boolean isShowMeetingRecordingMsg() {
        return this.tags.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean isShowTodo() {
        return this.tags.getBoolean("Show_Todo", false);
    }

    public final boolean isShowTransaction() {
        return this.tags.getBoolean("Show_Transaction", false);
    }

    public final boolean isStartWithRecording() {
        return this.tags.getBoolean("START_WITH_RECORDING", true);
    }

    public final boolean isUserCreationDisabled() {
        return this.caps.getBoolean("disable_user_creation", false);
    }

    public final boolean isVcfEnabled() {
        return this.tags.getBoolean("Enable_VCF", true);
    }

    public final boolean isVoiceMessageEnabled() {
        return this.tags.getBoolean("Enable_Voice_Message", true);
    }

    public final boolean isWelcomeMessageEnabled() {
        return this.tags.getBoolean("Enable_Welcome_Message", true);
    }

    /**
     * Null is ignored, and a duplicate is rejected with a warning. The first listener, added when
     * there is no token, starts the subscription and waits for the GROUP_SUBSCRIBED event. A later
     * listener is told at once when the subscription is already confirmed.
     */
    public void addListener(OrgListener orgListener) {
        if (orgListener != null) {
            if (!this.listeners.add(orgListener)) {
                Log.w(TAG, "subscribe failed, add listener error!");
                return;
            }
            if (TextUtils.isEmpty(this.subscriptionToken)) {
                subscribe();
                return;
            }
            String str = TAG;
            Log.d(str, "subscribe(), count={}", (Object) Integer.valueOf(this.listeners.size()));
            if (this.subscribed) {
                orgListener.onGroupSubscribed();
            }
        }
    }

    public final int getBrandColor() {
        return ColorUtils.parseColor(this.tags.getString("B_Branding_Color"), 0);
    }

    public String getInvitationToken() {
        return getStringProperty("invitation_token");
    }

    public long getInvitationTokenUpdatedTime() {
        return getLongProperty("invitation_token_last_updated_time");
    }

    public final String getBelrazoLogoUrl() {
        return this.tags.getString("Belrazo_Logo_Url");
    }

    public String getName() {
        return getStringProperty("name");
    }

    public String getOrgKey() {
        // Uses the id property when set. Otherwise an "AN_"-prefixed object id loses its
        // three-character prefix, so "AN_42" gives "42". Any other case returns the property as
        // is, possibly empty.
        String stringProperty = getStringProperty("id");
        return (TextUtils.isEmpty(stringProperty) && hasAnPrefix()) ? this.objectId.substring(3) : stringProperty;
    }

    public final String getOrgBrandName() {
        return this.tags.getString("OrgConfig_BrandName");
    }

    public final String getRectangleLogo() {
        return this.tags.getString("Main_Color_Rectangle_Logo");
    }

    public final String getRectangleLogoLeft() {
        return this.tags.getString("Main_Color_Rectangle_Logo_Left");
    }

    public int getSubscriptionStatus() {
        return getIntProperty("subscription_status");
    }

    /**
     * The org's billing state, its subscription status (100 paid, 200 canceled, 300 expired).
     */
    public int getBillingStatus() {
        return getSubscriptionStatus();
    }

    public String getSupportEmailAddress() {
        return getStringProperty("support_email");
    }

    public final String getSquareLogo() {
        return this.tags.getString("Main_Color_Square_Logo");
    }

    public final long getSessionTimeoutInterval() {
        // optLong gives 0 when the tag is missing or not a number.
        return this.tags.getLong("Session_Timeout_Interval");
    }

    public final String getWhiteRectangleLogo() {
        return this.tags.getString("Main_White_Rectangle_Logo");
    }

    /**
     * Only removes the listener; the subscription stays until cleanup or setBinderId tears it
     * down, even when no listener is left.
     */
    public void removeListener(OrgListener orgListener) {
        if (orgListener != null) {
            this.listeners.remove(orgListener);
            if (!this.listeners.isEmpty()) {
                String str = TAG;
                Log.d(str, "unsubscribe(), count={}", (Object) Integer.valueOf(this.listeners.size()));
            }
        }
    }

    /**
     * The config holders must exist before loadJson is called on them; each starts empty and then
     * takes the blob currently stored in the properties.
     */
    public OrgEntity(ApiClient apiClient, String str, boolean subscribeOnCreate) {
        super(apiClient, str, null);
        this.listeners = new ArraySet<>();
        this.tags = new TagsConfig();
        this.caps = new CapsConfig();
        this.settings = new SettingsConfig();
        this.subscribeOnCreate = subscribeOnCreate;
        this.tags.loadJson(getGroupTags());
        this.caps.loadJson(getGroupCaps());
        this.settings.loadJson(getGroupSettings());
        if (subscribeOnCreate) {
            subscribe();
        }
    }

    /**
     * An empty id or the current id is ignored. An active subscription is torn down before the id
     * changes and set up again for the new id. The configs are not reloaded here; they refresh on
     * the next update or subscribed event.
     */
    public void setBinderId(String str) {
        if (!TextUtils.isEmpty(str) && !str.equals(this.objectId)) {
            boolean wasSubscribed = !TextUtils.isEmpty(this.subscriptionToken);
            if (wasSubscribed) {
                unsubscribe();
            }
            setObjectId(str);
            if (wasSubscribed || this.subscribeOnCreate) {
                subscribe();
            }
        }
    }

    /**
     * An org is in use when the user belongs to one: an org id that is not an anonymous one.
     */
    public boolean isOrgEnabled() {
        return !TextUtils.isEmpty(this.objectId) && !hasAnPrefix();
    }

    public final boolean isInvitationDisabled() {
        return this.caps.getBoolean("disable_invitation", false);
    }

    public final boolean isEmailInviteEnabled() {
        return this.tags.getBoolean("Enable_Email_Invite", true);
    }

    public final boolean isClientEmailInviteEnabled() {
        return this.tags.getBoolean("Enable_Client_Email_Invite", true);
    }

    public final boolean isScanRmEnabled() {
        return this.tags.getBoolean("Enable_Scan_RM", false);
    }

    public final boolean isInboxHidden() {
        return this.tags.getBoolean("Hide_Inbox", false);
    }

    public final boolean isChatEnabled() {
        return this.tags.getBoolean("Enable_Chat", true);
    }

    public final boolean isMeetingEnabled() {
        return this.tags.getBoolean("Enable_Meet", true);
    }

    public final boolean isMeetingVisible() {
        return this.tags.getBoolean("Show_Meet", true);
    }

    public final boolean isDeleteConversationEnabled() {
        return this.tags.getBoolean("Enable_Delete_Conversation", true);
    }

    public final boolean isRemoveMemberEnabled() {
        return this.tags.getBoolean("Enable_Remove_Member", true);
    }

    public final boolean isContactsEnabled() {
        return this.tags.getBoolean("Enable_Contacts", true);
    }

    /**
     * The home screen is the dashboard instead of the tabs.
     */
    public final boolean isDashboardEnabled() {
        return this.tags.getBoolean("Enable_Dashboard", false);
    }

    public final boolean isClientInviteEnabled() {
        return this.tags.getBoolean("Enable_Client_Invite", true);
    }

    /**
     * Files may be copied to other conversations.
     */
    public final boolean isCopyFileEnabled() {
        return this.tags.getBoolean("Enable_Copy_File", true);
    }

    /**
     * Files may be shared or downloaded out of the app.
     */
    public final boolean isShareFileEnabled() {
        return this.tags.getBoolean("Enable_Share_File", true);
    }

    /**
     * How long (seconds) files and messages may still be edited or deleted after posting; -1 for no limit.
     */
    public final long getExpireTime() {
        return this.settings.json.optLong("expire_time", -1);
    }

    /**
     * Where this app's update is downloaded (the org's Upgrade_Url tag); empty when none.
     */
    public final String getUpgradeUrl() {
        return this.tags.getString("Upgrade_Url");
    }
}
