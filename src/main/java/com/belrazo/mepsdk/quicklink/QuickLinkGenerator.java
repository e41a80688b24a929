/*
 * Contract for producing a quick link, reported through the given callback.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;

public interface QuickLinkGenerator {

    void generate(QuickLinkData data, ApiCallback<String> callback);
}
