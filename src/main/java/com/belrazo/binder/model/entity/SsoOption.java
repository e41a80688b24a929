/*
 * Immutable holder for single sign-on identity provider names and ids, split into an internal pair
 * and a client pair; the no-argument form leaves all four null.
 */
package com.belrazo.binder.model.entity;

public final class SsoOption {
    public final String internalIdpName;
    public final String internalIdpId;
    public final String clientIdpName;
    public final String clientIdpId;

    public SsoOption() {
        this(null, null, null, null);
    }

    public SsoOption(String internalIdpName, String internalIdpId, String clientIdpName, String clientIdpId) {
        this.internalIdpName = internalIdpName;
        this.internalIdpId = internalIdpId;
        this.clientIdpName = clientIdpName;
        this.clientIdpId = clientIdpId;
    }

    @Override
    public String toString() {
        // Lists the client pair before the internal pair, with each value in single quotes and a
        // null printed as null.
        return "SsoOption{" +
                "clientIdpName='" + clientIdpName + '\'' +
                ", clientIdpId='" + clientIdpId + '\'' +
                ", internalIdpName='" + internalIdpName + '\'' +
                ", internalIdpId='" + internalIdpId + '\'' +
                '}';
    }
}
