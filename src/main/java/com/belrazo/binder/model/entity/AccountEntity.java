/*
 * Represents an account, whose fields are read from the inherited properties and cached in atomic
 * holders, and supplies org-level branding and policy from an OrgEntity built on demand from the
 * account's org_id. Getters for domain, email, phone, org id and user id read their property only
 * while the cached value is empty, and numeric getters only while it is negative; after that they
 * reuse the cached value. readOrg and queryStatus send asynchronous requests keyed by the
 * account's object id and report through a ResultCallback. A successful readOrg also fills the
 * domain, brand name and support email caches. Equality and hashing combine the base entity's
 * identity with the domain.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.isdk.ApiClient;
import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class AccountEntity extends EntityBase {
    public static class AccountInfo {
        public String domain;
        public String email;
        public String phoneNumber;
        public String reserved;

        @Override
        public String toString() {
            return "AccountInfo{domain='" + this.domain + "', email='" + this.email + "', phoneNumber='" + this.phoneNumber + "'}";
        }
    }

    public enum AccountStatus {
        LOGGED_IN,
        LOGGED_OUT
    }

    /**
     * Brand name copied from the org's display name; unlike the other caches it is a plain field.
     */
    private String brandName;
    /**
     * -1 means the created time has not been read yet.
     */
    private final AtomicLong createdTime;
    private AtomicReference<String> email = new AtomicReference<>(null);
    private AtomicReference<String> orgId = new AtomicReference<>(null);
    /**
     * Stays empty until ensureOrg builds the OrgEntity on the first org-backed call.
     */
    private AtomicReference<OrgEntity> org;
    private AtomicReference<String> phoneNumber = new AtomicReference<>(null);
    private AtomicReference<String> domain = new AtomicReference<>(null);
    private AtomicReference<String> supportEmail = new AtomicReference<>(null);
    private AtomicReference<String> userId = new AtomicReference<>(null);
    /**
     * -1 means the user type has not been read yet; getUserType uses this value as its check.
     */
    private AtomicInteger userType = new AtomicInteger(-1);

    public AccountEntity(String str) {
        super(str);
        new AtomicReference<>(null);
        this.org = new AtomicReference<>(null);
        this.createdTime = new AtomicLong(-1);
    }

    /**
     * Builds the OrgEntity from the client and the current org id the first time it is needed, and
     * reuses it afterwards, so a later change of org_id does not produce a new org here.
     */
    private void ensureOrg() {
        if (this.org.get() == null) {
            this.org.set(new OrgEntity(this.client, getOrgId()));
        }
    }

    /**
     * Takes the first character of the trimmed display name and upper-cases it, so "  acme" gives
     * "A"; a null, empty or whitespace-only name gives "".
     */
    public static String getInitial(OrgEntity orgEntity) {
        String displayName = orgEntity.getDisplayName();
        return (TextUtils.isEmpty(displayName) || displayName.trim().length() <= 0) ? "" : displayName.trim().substring(0, 1).toUpperCase();
    }

    /**
     * On success the response body is not parsed here: the org comes from ensureOrg, and the
     * getter calls fill the domain, brand name and support email caches before the callback
     * completes with null. On failure the error code and message are passed on. A null callback is
     * allowed on both paths.
     */
    private void onOrgRead(com.belrazo.isdk.protocol.Response response, final ResultCallback<Void> resultCallback) {
        if (response.isSuccess()) {
            ensureOrg();
            Log.d("AccountEntity", "parseAccountOrg: tags={}", this.org.get().getGroupTags());
            getDomain();
            getBrandName();
            getSupportEmail();
            if (resultCallback != null) {
                resultCallback.onCompleted(null);
                return;
            }
            return;
        }
        if (resultCallback != null) {
            resultCallback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Signals only success or failure; no data from the response is stored.
     */
    private void onStatusQueried(com.belrazo.isdk.protocol.Response response, ResultCallback<Void> resultCallback) {
        if (response.isSuccess()) {
            if (resultCallback != null) {
                resultCallback.onCompleted(null);
                return;
            }
            return;
        }
        if (resultCallback != null) {
            resultCallback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    public String getBrandName() {
        ensureOrg();
        // The org is asked again on every call while its display name is empty, because only a
        // non-empty name stays cached.
        if (TextUtils.isEmpty(this.brandName)) {
            this.brandName = this.org.get().getDisplayName();
        }
        return this.brandName;
    }

    public int getBrandColor() {
        ensureOrg();
        return this.org.get().getBrandColor();
    }

    public String getRectangleLogoUrl() {
        ensureOrg();
        String accountDomain = getDomain();
        String rectangleLogo = this.org.get().getRectangleLogo();
        if (TextUtils.isEmpty(accountDomain) || TextUtils.isEmpty(rectangleLogo)) {
            return null;
        }
        return rectangleLogo.startsWith("/") ? String.format("https://%s%s", new Object[]{accountDomain, rectangleLogo}) : String.format("https://%s/%s", new Object[]{accountDomain, rectangleLogo});
    }

    public long getCreatedTime() {
        // A negative value stored in the property is read again on every call, because a negative
        // value also means not yet loaded.
        if (this.createdTime.get() < 0) {
            this.createdTime.set(getLongProperty("created_time"));
        }
        return this.createdTime.get();
    }

    /**
     * Same caching rule as email, phone number, org id and user id: an empty or missing property
     * is read again on every call, and a non-empty one is kept.
     */
    public String getDomain() {
        if (TextUtils.isEmpty(this.domain.get())) {
            this.domain.set(getStringProperty("domain"));
        }
        return this.domain.get();
    }

    public String getEmail() {
        if (TextUtils.isEmpty(this.email.get())) {
            this.email.set(getStringProperty("email"));
        }
        return this.email.get();
    }

    /**
     * Formats the millisecond time in the device's default locale and time zone. An unread or
     * missing time of -1 formats as one millisecond before the epoch.
     */
    public String getFormattedCreatedTime() {
        long time = getCreatedTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        date.setTime(time);
        return simpleDateFormat.format(date);
    }

    public String getOrgId() {
        if (TextUtils.isEmpty(this.orgId.get())) {
            this.orgId.set(getStringProperty("org_id"));
        }
        return this.orgId.get();
    }

    public String getOrgInitial() {
        ensureOrg();
        return getInitial(this.org.get());
    }

    public String getContact() {
        String emailAddress = getEmail();
        // Falls back to the phone number when there is no email; the result can still be empty or
        // null when neither is set.
        return TextUtils.isEmpty(emailAddress) ? getPhoneNumber() : emailAddress;
    }

    public String getPhoneNumber() {
        if (TextUtils.isEmpty(this.phoneNumber.get())) {
            this.phoneNumber.set(getStringProperty("phone_number"));
        }
        return this.phoneNumber.get();
    }

    /**
     * Comes from the org's Session_Timeout_Interval tag, which gives 0 when the tag is missing.
     */
    public long getSessionTimeout() {
        ensureOrg();
        return this.org.get().getSessionTimeoutInterval();
    }

    public AccountStatus getStatus() {
        // Not cached. Enum.valueOf throws IllegalArgumentException for any text other than
        // LOGGED_IN or LOGGED_OUT; an empty status gives null.
        String stringProperty = getStringProperty("status");
        return !TextUtils.isEmpty(stringProperty) ? AccountStatus.valueOf(stringProperty) : null;
    }

    public String getSupportEmail() {
        ensureOrg();
        if (TextUtils.isEmpty(this.supportEmail.get())) {
            this.supportEmail.set(this.org.get().getSupportEmailAddress());
        }
        return this.supportEmail.get();
    }

    public String getUserId() {
        if (TextUtils.isEmpty(this.userId.get())) {
            this.userId.set(getStringProperty("user_id"));
        }
        return this.userId.get();
    }

    public int getUserType() {
        if (this.userType.get() < 0) {
            this.userType.set(getIntProperty("user_type"));
        }
        return this.userType.get();
    }

    public boolean isUserTypeDefault() {
        // 0 is the default user type; an unread type of -1 has already been replaced by
        // getUserType.
        return getUserType() == 0;
    }

    public boolean hasPushPrivacy() {
        ensureOrg();
        return this.org.get().hasPushPrivacy();
    }

    public void queryStatus(final ResultCallback<Void> resultCallback) {
        Log.d("AccountEntity", "queryStatus: ");
        // Each call uses a new random request id; this request goes through the entity's own
        // client, while readOrg uses SessionManager.getClient().
        com.belrazo.isdk.protocol.Request request = new com.belrazo.isdk.protocol.Request("QUERY_ACCOUNT_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("account_id", getObjectId());
        this.client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(com.belrazo.isdk.protocol.Response response, String str) {
                AccountEntity.this.onStatusQueried(response, resultCallback);
            }
        });
    }

    public void readOrg(final ResultCallback<Void> resultCallback) {
        Log.d("AccountEntity", "readGroupObject: ");
        // The org request is keyed by this account's object id. The response is handled only by
        // onOrgRead.
        com.belrazo.isdk.protocol.Request request = new com.belrazo.isdk.protocol.Request("READ_ORG_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("account_id", getObjectId());
        SessionManager.getClient().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(com.belrazo.isdk.protocol.Response response, String str) {
                AccountEntity.this.onOrgRead(response, resultCallback);
            }
        });
    }

    public void readGroupObject(final ResultCallback<Void> resultCallback) {
        // Same request and callback as readOrg.
        readOrg(resultCallback);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact class, so a subclass instance never equals an AccountEntity. The base
        // class equality must also hold before domains are compared.
        if (obj == null || AccountEntity.class != obj.getClass() || !super.equals(obj)) {
            return false;
        }
        // getDomain may read the property on either side, so comparing can fill the domain caches.
        return Objects.equals(getDomain(), ((AccountEntity) obj).getDomain());
    }

    @Override
    public int hashCode() {
        // Uses the same inputs as equals, the base hash and the domain, so equal accounts get
        // equal hashes.
        return Objects.hash(new Object[]{Integer.valueOf(super.hashCode()), getDomain()});
    }

    public boolean isMyself() {
        OrgMember member = SessionManager.getInstance().getCurrentUser();
        // True only when a current user exists and its user id matches this account's user id;
        // with no current user the result is false.
        return (member == null || TextUtils.equals(member.getUserId(), getUserId())) && member != null;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("EntityBase{");
        stringBuffer.append("mId='");
        stringBuffer.append(this.id);
        stringBuffer.append('\'');
        stringBuffer.append(", mObjectId='");
        stringBuffer.append(this.objectId);
        stringBuffer.append('\'');
        stringBuffer.append(", createTime='");
        // Building the string reads the created_time property if it is not cached yet.
        stringBuffer.append(getFormattedCreatedTime());
        stringBuffer.append('\'');
        stringBuffer.append('}');
        return stringBuffer.toString();
    }

    public int getBadgeNum() {
        // Read fresh on every call, with no cache.
        return getIntProperty("badge_num");
    }

    public String getSquareLogoUrl() {
        ensureOrg();
        String accountDomain = getDomain();
        String squareLogo = this.org.get().getSquareLogo();
        // Always inserts a slash between domain and logo path; unlike getRectangleLogoUrl it does
        // not check for a leading slash.
        return (TextUtils.isEmpty(accountDomain) || TextUtils.isEmpty(squareLogo)) ? null : String.format("https://%s/%s", new Object[]{accountDomain, squareLogo});
    }
}
