package com.belrazo.binder.model.entity;

/**
 * The configuration of a web app as the server reports it (READ_APP_CONFIG): its client id, id,
 * name, and whether it is a universal app.
 */
public class AppConfig {
    private final String webAppClientId;
    private final String webAppId;
    private final String webAppName;
    private final boolean universal;

    public AppConfig(String webAppClientId, String webAppId, String webAppName, boolean universal) {
        this.webAppClientId = webAppClientId;
        this.webAppId = webAppId;
        this.webAppName = webAppName;
        this.universal = universal;
    }

    public boolean isUniversal() {
        return universal;
    }

    @Override
    public String toString() {
        return "AppConfig{webAppClientId='" + webAppClientId + "', webAppId='" + webAppId + "', webAppName='"
                + webAppName + "', universal=" + universal + '}';
    }
}
