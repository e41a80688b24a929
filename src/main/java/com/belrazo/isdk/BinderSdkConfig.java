/*
 * A plain holder of public fields with no checks, filled in by the caller and then passed whole to
 * startup; unset strings stay null and flags false.
 */
package com.belrazo.isdk;

/**
 * Settings the core starts with (ApiClient.init2).
 */
public class BinderSdkConfig {
    public String appName;
    public String cachePath;
    public String domainUrl;
    public String domainWss;
    public String domainEmail;
    public boolean enableMultipleAccountSupport;
    public String nativeLibraryDir;
    public BinderSdkCertConfig certConfig;
    public String language;
    public boolean hasProxy;
    public BinderSdkProxyConfig proxyConfig;

    @Override
    public String toString() {
        // Prints only appName, cachePath, domainUrl and hasProxy; domains, certificate and proxy
        // settings never show here.
        return "BinderSdkConfig{appName=" + appName + ", cachePath=" + cachePath + ", domainUrl=" + domainUrl
                + ", hasProxy=" + hasProxy + "}";
    }
}
