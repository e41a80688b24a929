/*
 * Entity wrapper for a user that reads profile data (names, phones, pictures, type, org and flags)
 * from stored entity properties. Some values are set only by callers and kept in fields: display
 * name, job title, level, rank and picture size. The user type, user id and social flag are cached
 * after they are read. Picture properties are fetched through fetchProperty with an UploadCallback
 * per property. The default avatar is requested either synchronously (buildDefaultAvatar) or
 * asynchronously, guarded by a pending-request token (fetchDefaultAvatar). Equality is by concrete
 * class, the base entity equality and user id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.common.UploadCallback;
import com.belrazo.binder.util.NameFormatter;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;

import java.util.Objects;
import java.util.UUID;

public class User2 extends EntityBase {
    /**
     * -1 marks the user type as not read yet; getCachedUserType replaces it with the stored value.
     */
    private int cachedUserType = -1;
    private String cachedUserId;
    /**
     * Starts false and is set from the has_social property; only a true result sticks.
     */
    private boolean socialLoaded = false;
    private String displayName;
    private String jobTitle;
    private int pictureSize = 300; // default picture size is 300
    private boolean pictureLoaded;
    /**
     * Request id of a default-avatar request that is in flight or has succeeded; while it is set,
     * fetchDefaultAvatar sends nothing.
     */
    private String avatarToken;
    private int level;
    private int rank;

    public User2(String userId, String binderId) {
        super(userId, binderId);
    }

    public User2() {
    }

    public void uploadPicture4x(EntityBase.EntityListener listener) {
        // Each upload gets a fresh random request id, and the response is passed to an
        // UploadCallback built with the property name and the caller's listener.
        String reqId = UUID.randomUUID().toString();
        super.fetchProperty("picture4x", reqId, new UploadCallback("picture4x", listener) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isError()) {

                }
            }
        });
    }

    public String getDisplayName() {
        // Not a stored property: this returns only what setDisplayName last set, null until then;
        // getJobTitle, getLevel and getRank work the same way.
        return displayName;
    }

    public String getDisplayEmail() {
        return super.getStringProperty("display_email");
    }

    public String getDisplayId() { return getStringProperty("display_id"); }

    public String getDisplayPhoneNumber() {
        return super.getStringProperty("display_phone_number");
    }

    public String getExtensionPhoneNumber() {
        return super.getStringProperty("extension_phone_number");
    }

    public String getPhoneExtension() {
        return getExtensionPhoneNumber();
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getTitle() {
        return super.getStringProperty("title");
    }

    public int getUserType() {
        // Unlike getCachedUserType, this reads the property on every call.
        return super.getIntProperty("user_type");
    }

    public int getCachedUserType() {
        // Reads user_type once, so isExternal, isOwner and isInternalUser do not see later changes
        // to the property. A stored negative type matches the sentinel and is reread on each call.
        if (cachedUserType < 0) {
            cachedUserType = getIntProperty("user_type");
        }
        return cachedUserType;
    }

    public boolean isSupported() {
        return false;
    }

    public String buildDefaultAvatar(String initial) {
        // Collects strings delivered to onStringChanged. The returned text is whatever was
        // appended by the time sendSyncRequest returns, or empty if nothing arrived.
        final StringBuilder avatar = new StringBuilder();
        Request getDefaultAvatar = new Request("GET_DEFAULT_AVATAR");
        getDefaultAvatar.setRequestId(UUID.randomUUID().toString());
        // The request is made for the client's signed-in user, with the given initials as its only
        // parameter.
        getDefaultAvatar.setObjectId(client.getUserId());
        getDefaultAvatar.addParam("initials", initial);
        EntityBase.EntityListener listener = new EntityListener() {
            @Override
            public void onStringChanged(String name, String value) {
                // Every string change reported during the request is appended, so several values
                // would be concatenated in arrival order.
                avatar.append(value);
            }

            @Override
            public void onLongChanged(String name, long oldValue, long newValue) {

            }

            @Override
            public void onIntChanged(String name, int oldValue, String newValue) {
            }
        };
        UploadCallback callback = new UploadCallback("default_avatar", listener);
        client.sendSyncRequest(getDefaultAvatar, callback);
        return avatar.toString();
    }

    public String getOrgBrandName() {
        // Sources in order: the branding config value if non-empty; else the session org name when
        // this is the current user or shares the session org; else this user's group_name
        // property.
        String brandName = null;
        BrandingInteractorImpl interactor = new BrandingInteractorImpl();
        brandName = interactor.getString("OrgConfig_BrandName", null);
        interactor.cleanup();

        if (!TextUtils.isEmpty(brandName)) {
            return brandName;
        }

        if (isMyself() || getOrgId().equals(SessionManager.getInstance().getOrgId())) {
            final SessionManager sessionManager = SessionManager.getInstance();
            brandName = sessionManager.getOrgName();
        } else {
            brandName = super.getStringProperty("group_name");
        }

        return brandName;
    }

    public String getPhoneNumber() {
        return super.getStringProperty("phone_number");
    }

    public String getPicture() {
        return super.getStringProperty("picture");
    }

    public String getPicture2x() {
        return super.getStringProperty("picture2x");
    }

    public String getPicture4x() {
        return super.getStringProperty("picture4x");
    }

    public long getPictureSequence() {
        return super.getLongProperty("picture_sequence");
    }

    public int getPictureSize() {
        return pictureSize;
    }

    public boolean isPending() {
        return false;
    }

    public String getRawName() {
        return getStringProperty("name");
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }

    public int getLevel() {
        return level;
    }

    public int getRank() {
        return rank;
    }

    public String getTimezone() {
        return super.getStringProperty("timezone");
    }

    public int getMemberType() {
        return super.getIntProperty("member_type");
    }

    public String getUserId() {
        // Rereads user_id while the cached value is null or empty; once it is non-empty it is
        // kept.
        if (TextUtils.isEmpty(cachedUserId)) {
            cachedUserId = getStringProperty("user_id");
        }
        return cachedUserId;
    }

    public String getWorkPhoneNumber() {
        return super.getStringProperty("work_phone_number");
    }

    public boolean hasPicture() {
        return getBooleanProperty("has_picture");
    }

    public boolean isPictureLoaded() {
        return pictureLoaded;
    }

    public boolean isDisabled() {
        return super.getBooleanProperty("is_disabled");
    }

    public boolean isDeactivated() {
        return isDisabled();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // Comparing concrete classes means a User2 never equals an OrgUser or SimpleUser with the
        // same user id.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }

        User2 user = (User2) obj;

        // hashCode combines the same base hash and user id, so equal users hash alike.
        return Objects.equals(getUserId(), user.getUserId());
    }

    public boolean isExternal() {
        // True only when the cached user type is 120; isClientUser and isInternalUser are built on
        // this.
        return (getCachedUserType() == 120);
    }

    public boolean isClientUser() {
        return isExternal();
    }

    public boolean isOwner() {
        // True only when the cached user type is 0.
        return (getCachedUserType() == 0);
    }

    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    public String getEmail() {
        return super.getStringProperty("email");
    }

    public String getFirstName() {
        return super.getStringProperty("first_name");
    }

    public String getLastName() {
        return super.getStringProperty("last_name");
    }

    public String getName() {
        // The raw name property is passed only when this entity has a non-empty id; otherwise an
        // empty string goes to NameFormatter.joinName.
        return NameFormatter.joinName(getFirstName(),
                getLastName(), getEmail(), TextUtils.isEmpty(id) ? "" : getRawName());
    }

    public String getOrgId() {
        // For the current user the org id comes from the session, not from group_id.
        if (isMyself()) {
            return SessionManager.getInstance().getOrgId();
        }
        return super.getStringProperty("group_id");
    }

    public String getUniqueId() {
        return super.getStringProperty("unique_id");
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getUserId());
    }

    public boolean isOrgAdmin() {
        return getBooleanProperty("is_org_admin");
    }

    public boolean isMyself() {
        return super.getBooleanProperty("is_myself");
    }

    public boolean hasSocial() {
        // A false result is not cached, so the property is reread until it turns true; after that,
        // true is returned without reading.
        if (!socialLoaded) {
            socialLoaded = getBooleanProperty("has_social");
        }
        return socialLoaded;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public void setPictureLoaded(boolean loaded) {
        this.pictureLoaded = loaded;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setPictureSize(int pictureSize) {
        this.pictureSize = pictureSize;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    @Override
    public String toString() {
        // Labelled EntityBase, but it includes the formatted name from getName.
        return "EntityBase{" +
                "mId='" + id + '\'' +
                ", mObjectId='" + objectId + '\'' +
                ", name='" + getName() + '\'' +
                '}';
    }

    public void fetchDefaultAvatar(String initial, final EntityListener listener) {
        // Returns at once while a token is held, that is, while a request is pending or has
        // already succeeded.
        if (!TextUtils.isEmpty(avatarToken)) {
            return;
        }
        String reqId = UUID.randomUUID().toString();
        Request getDefaultAvatar = new Request("GET_DEFAULT_AVATAR");
        getDefaultAvatar.setRequestId(reqId);
        getDefaultAvatar.setObjectId(client.getUserId());
        getDefaultAvatar.addParam("initials", initial);
        // The token is set before sending, so a second call made before the response arrives is
        // dropped.
        avatarToken = reqId;
        UploadCallback callback = new UploadCallback("default_avatar", listener) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isError()) {
                    // On error the token is cleared, which lets the next call retry.
                    avatarToken = null;
                }
            }
        };
        // Asynchronous, unlike buildDefaultAvatar; the result goes to the UploadCallback built
        // with the caller's listener.
        client.sendRequest(getDefaultAvatar, callback);
    }

    public void uploadPicture(final EntityListener listener) {
        String reqId = UUID.randomUUID().toString();
        // Same pattern as uploadPicture4x, bound to the picture property; uploadPicture2x does the
        // same for picture2x.
        super.fetchProperty("picture", reqId, new UploadCallback("picture", listener) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isError()) {

                }
            }
        });
    }

    public void uploadPicture2x(EntityBase.EntityListener listener) {
        String reqId = UUID.randomUUID().toString();
        super.fetchProperty("picture2x", reqId, new UploadCallback("picture2x", listener) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isError()) {

                }
            }
        });
    }

    public int getMembershipStatus() {
        return getIntProperty("membership_status");
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    public boolean isGuest() {
        return getBooleanProperty("is_guest");
    }

    /**
     * Internal users are all users that are not external (client) users.
     */
    public boolean isInternalUser() {
        return !isExternal();
    }

    public String getCompany() {
        return getStringProperty("company");
    }

    public boolean hasContactsAccess() {
        return getBooleanProperty("has_contacts_access");
    }

    /**
     * The presence status last reported for this user (set by the presence query, not stored). It
     * is held as the picture size, which the lists read as the presence (400 out of office).
     */
    public void setPresenceStatus(int presenceStatus) {
        setPictureSize(presenceStatus);
    }

    public boolean isExcluded() {
        return getBooleanProperty("is_excluded");
    }

    public String getMobilePhoneNumber() {
        return getStringProperty("mobile_phone_number");
    }

    public boolean isSelf() {
        return getBooleanProperty("is_self");
    }
}
