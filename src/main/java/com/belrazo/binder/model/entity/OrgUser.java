/*
 * Org-scoped user that reads sequence, a float order number, status and the contact and
 * verification flags from entity properties, and reports whether it resolves to a non-empty org
 * id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

public class OrgUser extends User2 {

    @Deprecated
    public OrgUser(){}

    public OrgUser(String userId, String orgId) {
        super(userId, orgId);
    }

    @Override
    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    public float getOrderNumber() {
        return super.getFloatProperty("order_number", Float.MAX_VALUE);
    }

    public int getStatus() {
        return getIntProperty("status");
    }

    public boolean isActive() {
        // Active means a stored status of exactly 30, and any other value gives false.
        return super.getIntProperty("status")
                == 30;
    }

    public boolean isContact() {
        return getBooleanProperty("is_contact");
    }

    public boolean needsVerification() {
        return getBooleanProperty("needs_verification");
    }

    public boolean hasOrgId() {
        // For the current user getOrgId comes from the session rather than from a stored property.
        return !TextUtils.isEmpty(getOrgId());
    }
}
