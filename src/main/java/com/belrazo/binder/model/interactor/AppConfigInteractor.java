package com.belrazo.binder.model.interactor;

/**
 * The web-app configuration of the current org.
 */
public interface AppConfigInteractor {

    /**
     * The org's webapp_id, read from the local store.
     */
    String getWebAppId2();

    /**
     * Reads the web app's config and reports whether it is a universal (M0) app.
     */
    void fetchWebAppConfig(String webAppId, ResultCallback<Boolean> callback);
}
