/*
 * Describes a guest user from values held locally: an org id, a first name and an email. The first
 * name doubles as the unique id, and the other user fields return fixed empty values.
 */
package com.belrazo.binder.model.entity;

import java.util.UUID;

public class GuestUser extends User2 {

    private final String orgId;

    private final String firstName;

    private final String email;

    public GuestUser(String orgId, String firstName) {
        // The email defaults to "".
        this(orgId, firstName, "");
    }

    public GuestUser(String orgId, String firstName, String email) {
        this(orgId, firstName, email, "", "");
    }

    public GuestUser(String orgId, String firstName, String email,
                     String lastName, String displayName) {
        this.orgId = orgId;
        this.firstName = firstName;
        this.email = email;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        // getUserId returns "" for guests, so the first name serves as the unique id.
        return firstName;
    }

    @Override
    public void uploadPicture(EntityBase.EntityListener listener) {
        // Nothing is uploaded; the listener just receives a fresh random UUID string and a null
        // second argument.
        if (listener != null) listener.onStringChanged(UUID.randomUUID().toString(), null);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getPicture() {
        return null;
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public boolean isMyself() {
        return false;
    }
}
