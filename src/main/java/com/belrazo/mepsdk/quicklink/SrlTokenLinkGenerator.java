/*
 * Builds a link in two asynchronous steps. generate fetches the session's access token, then
 * fetchLinkWithToken asks the link's own host for a token over HTTPS and substitutes that token
 * into the URL. Every failure reaches the callback as an error: 400 for a missing or unparsable
 * URL, and 401 for an empty access token, a failed request or a response without a token. Errors
 * from the access token fetch are passed through unchanged. The final callback runs on an OkHttp
 * worker thread.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SrlTokenLinkGenerator implements QuickLinkGenerator {

    private void fetchLinkWithToken(final QuickLinkData data,
                                    String token,
                                    final ApiCallback<String> callback) {
        // Checked before any network work, so null data or an empty URL gives 400 immediately.
        if (data == null || TextUtils.isEmpty(data.getUrl())) {
            if (callback != null) {
                callback.onError(400,"invalid request");
            }
            return;
        }

        try {
            // Only the host of the link's URL is kept. The request always uses https, a fixed path
            // and the access token as a query parameter, so a link on host h is resolved by asking
            // host h itself.
            String host = new URL(data.getUrl()).getHost();
            OkHttpClient client = new OkHttpClient.Builder().build();
            Request request = new Request.Builder()
                    .url("https://{{host}}/srltoken?moxtratoken={{token}}"
                            .replace("{{host}}", host)
                            .replace("{{token}}", token))
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (callback != null) {
                        // completed stays false unless a non-empty token field was found. A bad
                        // body, a parse failure and a missing field therefore all end in the
                        // single 401 below, and the callback is called exactly once.
                        boolean completed = false;
                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            String saml = json.optString("token");
                            if (!TextUtils.isEmpty(saml)) {
                                // Every $srltoken placeholder in the original URL is replaced; a
                                // URL without one comes back unchanged.
                                String url = data.getUrl().replace("$srltoken", saml);
                                callback.onCompleted(url);
                                completed = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!completed) {
                            callback.onError(401,"invalid access token");
                        }
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onError(401,"invalid access token");
                    }
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(400,"invalid request");
            }
        }
    }

    @Override
    public void generate(final QuickLinkData data, final ApiCallback<String> callback) {
        SessionManager.fetchAccessToken(new ResultCallback<String>() {
            @Override
            public void onCompleted(String token) {
                // An empty token is treated like a failed fetch and reported as 401 without any
                // network request.
                if (!TextUtils.isEmpty(token)) {
                    fetchLinkWithToken(data, token, callback);
                    return;
                }

                if (callback != null) {
                    callback.onError(401,"invalid access token");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }
}
