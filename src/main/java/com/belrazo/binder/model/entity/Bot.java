package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import org.apache.commons.lang3.StringUtils;

/**
 * Bot entity.
 */
public class Bot extends EntityBase {

    private String name;

    private String url;

    private String resolvedUrl;

    public String getName() {
        return name;
    }


    @Override
    public String toString() {
        return "Bot{" +
                "mName='" + name + '\'' +
                ", mUrl='" + url + '\'' +
                '}';
    }

    /**
     * Get the resolved URL of the bot. The resolution runs asynchronously,
     * so the value returned is the one from the last completed resolution.
     *
     * @return the url.
     */
    public String getResolvedUrl() {
        // Each call starts a new resolution when url passes this check, then returns at once with
        // whatever an earlier resolution stored. The result may be null until one completes.
        // Errors leave the previous value in place.
        if (!StringUtils.isEmpty(url)) {
            SessionManager.getInstance().resolveUrl(url, new ResultCallback<String>() {
                @Override
                public void onCompleted(String s) {
                    resolvedUrl = s;
                }

                @Override
                public void onError(int code, String reason) {

                }
            });
        }
        return resolvedUrl;
    }

    /**
     * Set the bot's name.
     *
     * @param name the name string
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the bot's URL
     *
     * @param url the URL
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
