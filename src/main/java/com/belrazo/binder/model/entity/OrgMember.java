package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.common.UploadCallback;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.isdk.protocol.Response;

import b.a.a.a.a.e_2;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Organization-level view of a user, with every field read from the server property of the same
 * name.
 */
public class OrgMember extends User2 {

    /**
     * Member type 3 is the only value treated as admin.
     */
    public boolean isAdmin()
    {
        return getMemberType() == 3;
    }

    /**
     * Builds a fresh Team per listed id on every call, so callers never share instances. Returns
     * an empty list, not null, when the property is absent.
     */
    public List<Team> getTeams() {
        List<Team> ret = new ArrayList<>();
        List<String> teams = super.getStringListProperty("teams");
        if (teams != null) {
            for(String id : teams) {
                Team team = new Team();
                team.setId(id);
                // Teams are keyed by the current user's object id, not by this member's object id.
                team.setObjectId(client.getUserId());
                ret.add(team);
            }
        }
        return ret;
    }

    @Override
    public int getMemberType() {
        return super.getIntProperty("member_type");
    }

    public long getAppProxyServerTime() {
        return getLongProperty("appproxy_server_time");
    }

    @Override
    public String getOrgId() {
        return super.getStringProperty("org_id");
    }

    @Override
    public String getName() {
        return super.getStringProperty("name");
    }

    @Override
    public String getUniqueId() {
        return super.getStringProperty("unique_id");
    }

    @Override
    public String getPicture2x() {
        return super.getStringProperty("picture2x");
    }

    @Override
    public String getPicture4x() {
        return super.getStringProperty("picture4x");
    }

    @Override
    public String getOrgBrandName() {
        // A configured brand name takes precedence over the organization name
        BrandingInteractorImpl mBranding = new BrandingInteractorImpl();
        String brandName = mBranding.getString("OrgConfig_BrandName", null);
        mBranding.cleanup();

        // An empty or null brand name falls through to the organization name.
        if (!TextUtils.isEmpty(brandName))
            return brandName;

        return super.getStringProperty("org_name");
    }

    @Override
    public boolean isMyself() {
        return super.getBooleanProperty("is_myself");
    }

    @Override
    public String getJobTitle() {
        return super.getStringProperty("initials");
    }

    public boolean hasSignature() {
        return super.getBooleanProperty("has_signature");
    }

    public String getSignature() {
        return super.getStringProperty("signature");
    }

    public boolean hasInitials() {
        return super.getBooleanProperty("has_initials");
    }

    public String getInitialsText() {
        return super.getStringProperty("initials_text");
    }

    @Override
    public String getTitle() {
        return super.getStringProperty("title");
    }

    @Override
    public String getUserId() {
        return super.getStringProperty("user_id");
    }

    /**
     * Read receipts are an organization setting, so the org id must pass StringUtils.isEmpty's check before the
     * lookup is made.
     */
    public boolean hasReadReceipt() {
        String orgId = getOrgId();
        if(StringUtils.isEmpty(orgId))
            return false;
        // The empty second argument is passed through unchanged to the org lookup.
        return client.getBooleanValue(orgId, "", "has_read_receipt");
    }


    public int getSessionNotificationLevel() {
        return getIntProperty("session_notification_level");
    }

    public long getOutOfOfficeEndTime() {
        return getLongProperty("out_of_office_end_time");
    }

    public PresenceInteractor.PresenceDetails getOutOfOfficeMessage() {
        String detailStr = getStringProperty("out_of_office_message");
        return PresenceInteractor.PresenceDetails.parse(detailStr);
    }

    public long getOutOfOfficeStartTime() {
        return getLongProperty("out_of_office_start_time");
    }

    public String getQrToken() { return getStringProperty("qr_token"); }

    public String getSipConfiguration() {
        return super.getStringProperty("sip_configuration");
    }

    @Override
    public boolean isDisabled() {
        return super.getBooleanProperty("is_disabled");
    }

    @Override
    public void uploadPicture2x(final EntityListener listener) {
        // Each upload gets its own random request id, so concurrent 2x and 4x uploads stay
        // distinct.
        super.fetchProperty("picture2x", UUID.randomUUID().toString(), new UploadCallback("picture2x",listener) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                // Closed only after the base callback has handled the response, since that handler
                // still reads it.
                response.close();
            }
        });
    }

    @Override
    public void uploadPicture4x(final EntityListener listener) {
        super.fetchProperty("picture4x", UUID.randomUUID().toString(), new UploadCallback("picture4x",listener) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                response.close();
            }
        });
    }

    public boolean isNobody() {
        return getBooleanProperty("is_nobody");
    }

    /**
     * The id the org's directory gives this member; empty for members the org created itself.
     */
    public String getExternalId() {
        return getStringProperty("external_id");
    }

    /**
     * Sign-in is blocked after too many failed attempts.
     */
    public boolean isAccountLocked() {
        return getBooleanProperty("is_account_locked");
    }

    public boolean isPhoneVerified() {
        return getBooleanProperty("is_phone_number_verified");
    }

    /**
     * The user was created (e.g. invited) but has not signed up yet.
     */
    public boolean isSignUpRequired() {
        return getBooleanProperty("is_sign_up_required");
    }

    /**
     * Internal users start meets; clients (external users) join them.
     */
    public boolean canStartMeet() {
        return !isExternal();
    }

    /**
     * The meet's chat button sits in the meet header for this (internal) user.
     */
    public boolean isChatInHeader() {
        return getBooleanProperty("is_chat_in_header");
    }

    /**
     * The meet's chat button sits in the meet header for this user as a client.
     */
    public boolean isClientChatInHeader() {
        return isExternal() && getBooleanProperty("is_client_chat_in_header");
    }

    /**
     * The user's org has a paid subscription (subscription_status 100, normal); canceled, expired
     * or no org is not subscribed.
     */
    public boolean isSubscribed() {
        String orgId = getOrgId();
        return !e_2.d(orgId) && client.getIntValue(orgId, "", "subscription_status") == 100;
    }

    /**
     * The user may start a co-browse session in a meet.
     */
    public boolean isCoBrowseEnabled() {
        return getBooleanProperty("is_cobrowse_enabled");
    }
}
