/*
 * Builds one fixed BizServerProvider from the domain settings. The web and base urls are the https
 * domain, the socket url is the wss domain, and the email domain is the https domain with its
 * leading scheme removed. The public constructors only work out these three strings and pass them
 * to the private one. The private constructor captures them in an anonymous provider, which every
 * getProvider call returns.
 */
package com.belrazo.sdk.common;

import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.app.BizServerProvider;

/**
 * The server set up through MEPClient.setupDomain: one base domain (web at https://domain, socket
 * at wss://domain) or an explicit https and wss pair. A domain that already has a scheme is kept.
 */
public class SDKBizServerFactory implements BizServerFactory {
    private final BizServerProvider provider;

    public SDKBizServerFactory(String baseDomain) {
        this(withScheme("https://", baseDomain), withScheme("wss://", baseDomain), withoutScheme(baseDomain));
    }

    public SDKBizServerFactory(String httpsDomain, String wssDomain) {
        this(httpsDomain, wssDomain, withoutScheme(httpsDomain));
    }

    private SDKBizServerFactory(final String httpsDomain, final String wssDomain, final String emailDomain) {
        provider = new BizServerProvider() {
            @Override
            public String getName() {
                return "Belrazo SDK";
            }

            @Override
            public String getProductName() {
                return "Belrazo SDK";
            }

            @Override
            public String getClientType() {
                return "mobile";
            }

            @Override
            public String getDomainUrl() {
                return httpsDomain;
            }

            @Override
            public String getDomainWss() {
                return wssDomain;
            }

            @Override
            public String getDomainEmail() {
                return emailDomain;
            }

            @Override
            public String getBaseUrl() {
                return httpsDomain;
            }
        };
    }

    private static String withScheme(String scheme, String domain) {
        // A domain that contains "://" anywhere is returned unchanged.
        return domain.contains("://") ? domain : scheme + domain;
    }

    private static String withoutScheme(String domain) {
        // Strips only a leading run of lowercase letters followed by "://"; a domain with no
        // scheme comes back as it was.
        return domain.replaceFirst("^[a-z]+://", "");
    }

    @Override
    public BizServerProvider getProvider() {
        return provider;
    }
}
