/*
 * Hands the quick link's URL back unchanged and synchronously; with a null callback nothing
 * happens at all.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;

public class PlainUrlLinkGenerator implements QuickLinkGenerator {

    @Override
    public void generate(QuickLinkData data, ApiCallback<String> callback) {
        if (callback != null) {
            callback.onCompleted(data.getUrl());
        }
    }
}
