package com.belrazo.isdk;

/**
 * Server certificate settings handed to the core.
 */
public class BinderSdkCertConfig {
    public String sslPemstring;
    public String certOrgnization;
    public boolean ignorBadCert;
}
