package com.belrazo.binder.ui.app;

/**
 * Hands out the provider that tells BinderAppManager which server the app talks to.
 */
public interface BizServerFactory {
    BizServerProvider getProvider();
}
