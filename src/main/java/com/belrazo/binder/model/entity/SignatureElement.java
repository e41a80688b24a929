/*
 * Represents one element of a signature, reading its signed flag and signee id from stored
 * properties and keeping a separate caller-set signed flag alongside them.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class SignatureElement extends SvgTag {
    /**
     * Independent of the stored is_signed flag: only setSignedCached writes it, and nothing here
     * refreshes it from the properties.
     */
    private boolean signedCache;
    private SignatureSigner signee;

    public SignatureSigner getSignee() {
        String signeeId = super.getStringProperty("element_signature_signee");
        if (!StringUtils.isEmpty(signeeId)) {
            // The signee object is reused while the stored id matches and rebuilt when the id
            // changes, so callers see a stable instance; an empty or missing id clears it to null.
            if (signee == null || !StringUtils.equals(signee.getId(), signeeId)) {
                signee = new SignatureSigner();
                signee.setId(signeeId);
                signee.setObjectId(objectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    public boolean isSignedCached() {
        return signedCache;
    }

    public boolean isSigned() {
        return super.getBooleanProperty("is_signed");
    }

    public void setSignedCached(boolean signed) {
        this.signedCache = signed;
    }
}
