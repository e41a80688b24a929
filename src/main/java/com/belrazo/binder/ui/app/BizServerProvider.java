package com.belrazo.binder.ui.app;

/**
 * The server the app talks to (web, socket and email domains) and how the client names itself
 * to it.
 */
public interface BizServerProvider {
    String getName();

    String getProductName();

    String getClientType();

    String getDomainUrl();

    String getDomainWss();

    String getDomainEmail();

    String getBaseUrl();
}
