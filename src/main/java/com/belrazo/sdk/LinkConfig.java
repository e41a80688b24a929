package com.belrazo.sdk;

/**
 * Certificate settings for the server link: the pinned public key (PEM), the organization the
 * certificate must name, and whether a bad certificate is accepted.
 */
public class LinkConfig {
    private String certPublicKey;
    private String certOrganization;
    private boolean ignoreBadCert;

    public String getCertPublicKey() {
        return certPublicKey;
    }

    public void setCertPublicKey(String certPublicKey) {
        this.certPublicKey = certPublicKey;
    }

    public String getCertOrganization() {
        return certOrganization;
    }

    public void setCertOrganization(String certOrganization) {
        this.certOrganization = certOrganization;
    }

    public boolean isIgnoreBadCert() {
        return ignoreBadCert;
    }
}
