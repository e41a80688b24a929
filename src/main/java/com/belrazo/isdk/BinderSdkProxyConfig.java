/*
 * Public fields with no checks; they match, in order, MxCoreSdk.setProxy's parameters after its
 * leading enabled flag.
 */
package com.belrazo.isdk;

/**
 * Proxy settings handed to the core.
 */
public class BinderSdkProxyConfig {
    public boolean httpEnabled;
    public boolean socket5Enabled;
    public boolean httpsEnabled;
    public boolean isSuccessed;
    public int tryCounts;
    public String proxy;
    public int port;
    public boolean authentication;
    public String name;
    public String pass;
}
