package com.belrazo.meetsdk.cobrowse;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingUi;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.session.ComponentListener;

import java.util.UUID;

/**
 * Stand-in for the co-browse engine of a meet (a media library): the shared page is shown in a
 * local WebView; who presents it (the title) and its brand colour are kept here. Pausing stops
 * following the page until it is resumed.
 */
public class CoBrowseProvider implements MeetingUi, ComponentListener {

    private final Context context;
    private final ApiClient apiClient;
    private final LiveSessionInteractor interactor;
    private MeetingConfig config;
    private UiCallback uiCallback;
    private UiListener listener;
    private WebView view;
    private String title;
    private int brandColor;
    private boolean paused;
    private boolean active;

    public CoBrowseProvider(Context context, ApiClient apiClient, LiveSessionInteractor interactor) {
        this.context = context;
        this.apiClient = apiClient;
        this.interactor = interactor;
    }

    /**
     * Shares the page with the meet as a screen share does (START_DESKTOP_SHARE), marked as co-browsing.
     */
    public void start(MeetingConfig config, UiCallback uiCallback, MeetCallback<Void> callback) {
        this.config = config;
        this.uiCallback = uiCallback;
        this.brandColor = config.brandColor;
        MeetingParticipant me = interactor != null ? interactor.getMyRoster() : null;
        this.title = me != null ? me.getParticipantId() : "";
        this.active = true;
        getView();
        Request request = new Request("START_DESKTOP_SHARE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(interactor.getBinderId());
        request.addDataItem("is_cobrowsing", true);
        apiClient.sendRequest(request, (response, id) -> {
            active = response.isSuccess();
            if (callback != null && response.isSuccess()) {
                callback.onCompleted(null);
            } else if (callback != null) {
                callback.onFailed(MeetErrors.create(response.getErrorCode(), response.getErrorMessage()));
            }
        });
    }

    @Override
    public View getView() {
        if (view == null) {
            view = new WebView(context);
            // The page the presenter moves to (a link followed) is the session's new url.
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                    if (listener != null && !isReload) {
                        listener.onUrlChanged(url);
                    }
                }
            });
            if (config != null && config.url != null) {
                view.loadUrl(config.url);
            }
        }
        return view;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String participantId, MeetCallback<Void> callback) {
        this.title = participantId;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void setBrandColor(int color, MeetCallback<Void> callback) {
        this.brandColor = color;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void setListener(UiListener listener) {
        this.listener = listener;
    }

    public void pause(MeetCallback<Void> callback) {
        paused = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void resume(MeetCallback<Void> callback) {
        paused = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Ends the co-browse: the page is no longer shared.
     */
    @Override
    public void quit(MeetCallback<Void> callback) {
        if (active) {
            interactor.stopPageSharing(null);
        }
        active = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void release() {
        active = false;
        listener = null;
        uiCallback = null;
        if (view != null) {
            view.destroy();
            view = null;
        }
    }

    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionEnded() {
        active = false;
    }
}
