/*
 * Sends a bot button callback for a feed to the server and reports back to a view. execute runs
 * doInBackground on a worker thread, and it calls postBotCallback. That method builds a JSON
 * PostBackPayload and an OkHttp client, routed through the configured HTTP proxy when there is
 * one. It then enqueues a POST carrying the feed's cookie values without waiting for it. The
 * returned Integer reaches onPostExecute on the main thread, which hides the view's progress and
 * shows a warning when the value marks a feed without a bot. The HTTP outcome itself is only
 * logged.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.network.MeetProxyManager;
import com.belrazo.util.Log;
import com.google.gson.Gson;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class PostBotCallbackTask extends AsyncTask {
    private static final String TAG = PostBotCallbackTask.class.getSimpleName();

    /**
     * What the bot's callback receives: who pressed (user, org), where (binder, feed sequence, the
     * client time) and the button's own values.
     */
    static class PostBackPayload {
        /**
         * Gson uses these field names as the JSON keys, so renaming a field changes what the
         * server receives.
         */
        String user_name;
        String org_name;
        String actor_org_id;
        String binder_id;
        String sequence;
        String client_time;
        String args;
        String primary;
        String meta;
    }

    /**
     * Filled by the constructor and handed unchanged to postBotCallback by doInBackground. view
     * may be null, and onPostExecute checks for that.
     */
    Feed feed;
    String userId;
    String userName;
    String clientId;
    String serverUrl;
    BaseView view;


    public PostBotCallbackTask(Feed feed, String user_id, String user_name, String client_id, String base_url, BaseView view) {
        this.feed = feed;
        this.userId = user_id;
        this.userName = user_name;
        this.view = view;
        this.clientId = client_id;
        this.serverUrl = base_url;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return postBotCallback(this.feed, this.userId, this.userName, this.clientId, this.serverUrl);
    }

    /**
     * Used as a return code: postBotCallback returns 20 when the feed has no bot, and
     * onPostExecute compares the result with it.
     */
    static final int qualtionTimeoutInSeconds = 20;

    public Integer postBotCallback(Feed feed, String user_id, String user_name, String client_id, String base_url) {
        if (feed.getBot() == null)
            return qualtionTimeoutInSeconds;

        // For example, board id B1 and feed sequence 5 give base_url followed by
        // /board/B1/callback/5.
        String url = base_url + "/board/" + feed.getBoardId() + "/callback/" + feed.getFeedSequence();
        PostBackPayload payload = new PostBackPayload();
        payload.org_name = SessionManager.getInstance().getOrgName();
        payload.user_name = SessionManager.getInstance().getCurrentUser().getName();

        payload.binder_id = feed.getBoardId();
        // Wall-clock time in milliseconds since the epoch, as a decimal string.
        payload.client_time = String.valueOf(System.currentTimeMillis());

        payload.sequence = String.valueOf(feed.getFeedSequence());
        // args, primary and meta take the constructor's second, third and fourth arguments in that
        // order.
        payload.args = user_id;
        payload.primary = user_name;
        payload.meta = client_id;

        // Without actor2 the field stays null, and Gson leaves null fields out of the JSON by
        // default.
        if (feed.getActor2() != null) {
            payload.actor_org_id = feed.getActor2().getOrgId();
        }


        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // The proxy settings are read again on every call, so a change applies to the next
        // callback.
        if (MeetProxyManager.getInstance().getProxyConfig() != null) {
            builder.proxy(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(MeetProxyManager.getInstance().getProxyConfig().proxy, MeetProxyManager.getInstance().getProxyConfig().port)));

            builder.proxyAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {

                    // Proxy credentials are added only when both name and pass are non-empty;
                    // otherwise no retry is made and the challenge response is returned as is.
                    if (MeetProxyManager.getInstance().getProxyConfig() != null &&
                            !TextUtils.isEmpty(MeetProxyManager.getInstance().getProxyConfig().name) &&
                            !TextUtils.isEmpty(MeetProxyManager.getInstance().getProxyConfig().pass)) {
                        String credential = Credentials.basic(MeetProxyManager.getInstance().getProxyConfig().name, MeetProxyManager.getInstance().getProxyConfig().pass);
                        return response.request().newBuilder()
                                .header("Proxy-Authorization", credential)
                                .build();
                    } else {
                        return null;
                    }
                }
            });
        }

        OkHttpClient client = builder.build();

        String json_text = new Gson().toJson(payload);
        RequestBody body = RequestBody.create(MediaType.get("application/json"), json_text);
        Request.Builder request_builder = new Request.Builder();
        // The %1s specifiers only set a minimum width of one, so each cookie value is inserted as
        // is, and a null shows as the text null.
        request_builder.addHeader("Cookie", String.format("c_user=%1s; token=%2s;", feed.getCookieUser(), feed.getCookieToken()));

        request_builder.url(url);
        request_builder.post(body);
        Request request = request_builder.build();

        Call call = client.newCall(request);
        // The call runs on OkHttp's dispatcher thread, so this method returns before any reply.
        // The 0 returned below only means the request was queued.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "botPostBack result:" + response);
                // Closing the response releases its connection, since the body is never read.
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "botPostBack Exception:" + e.getMessage());
            }
        });

        return 0;
    }

    @Override
    protected void onPostExecute(Object integer) {
        // Progress is hidden in both cases, whether or not the feed had a bot.
        if (view != null) {
            view.hideProgress();
        }

        // Unboxes the result from doInBackground. Only the no-bot code 20 leads to the warning.
        if ((Integer) integer == qualtionTimeoutInSeconds) {
            if (view != null) {
                view.showError(BinderAppManager.getString(R.string.warning_bot_unistalled));
            }
        }
        super.onPostExecute(integer);
    }
}
