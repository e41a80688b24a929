/*
 * Turns a quick link's label into a token through SessionManager.createJwt and relays the token or
 * error to the caller's callback when one is given; the click handler fills that label with a JSON
 * string of user claims beforehand.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

public class JwtLinkGenerator implements QuickLinkGenerator {

    @Override
    public void generate(QuickLinkData data, ApiCallback<String> callback) {

        // data must be non-null here, since the label is read without a check.
        String jwt = data.getLabel();
        Log.i("JwtServiceProvider", "generateLink: {}", jwt);

        SessionManager.createJwt(900000L, jwt, new ResultCallback<String>() {
            @Override
            public void onCompleted(String token) {
                if (callback != null) {
                    callback.onCompleted(token);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }
}
