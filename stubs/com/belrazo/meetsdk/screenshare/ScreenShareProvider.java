package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.session.ComponentListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the screen capture and screen-share renderer of a meet (a media library): starting
 * (presenting this device's screen: the meet shows a desktop-share page, START_DESKTOP_SHARE, until
 * the presenter stops, STOP_PAGE_SHARING) or joining (viewing another's) succeeds and the share runs
 * until it is quit or ended; no frames are captured or drawn, so there is no bitmap.
 */
public class ScreenShareProvider implements LayoutManager, ScreenShareSession, ComponentListener {
    private static final String TAG = "ScreenShareProvider";

    private final Context context;
    private final ApiClient apiClient;
    private final LiveSessionInteractor interactor;
    private ScreenShareListener stopListener;
    private PanelListener panelListener;
    private StateListener stateListener;
    private ScreenShareView shareView;
    private final List<String> floatViewClassNames = new ArrayList<>();
    private boolean presenting;
    private boolean active;

    public ScreenShareProvider(Context context, ApiClient apiClient, LiveSessionInteractor interactor) {
        this.context = context;
        this.apiClient = apiClient;
        this.interactor = interactor;
    }

    public void init() {
        active = false;
    }

    public void setStopListener(ScreenShareListener listener) {
        this.stopListener = listener;
    }

    /**
     * Presents this device's screen; projection is the MediaProjection consent the user gave.
     */
    public void start(Object projection, PanelListener listener, MeetCallback<Void> callback) {
        this.panelListener = listener;
        this.presenting = true;
        this.active = true;
        Log.i(TAG, "start projection={}", projection);
        Request request = new Request("START_DESKTOP_SHARE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(interactor.getBinderId());
        apiClient.sendRequest(request, (response, id) -> {
            if (!response.isSuccess()) {
                active = false;
                presenting = false;
            }
            if (callback != null && response.isSuccess()) {
                callback.onCompleted(null);
            } else if (callback != null) {
                callback.onFailed(MeetErrors.create(response.getErrorCode(), response.getErrorMessage()));
            }
        });
    }

    public void join(PanelListener listener, MeetCallback<Void> callback) {
        this.panelListener = listener;
        this.presenting = false;
        this.active = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void setShareView(ScreenShareView view) {
        this.shareView = view;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public boolean isPresenting() {
        return presenting;
    }

    @Override
    public void quit(MeetCallback<Void> callback) {
        stop(callback);
    }

    @Override
    public void forceEnd(MeetCallback<Void> callback) {
        stop(callback);
    }

    public void leave(MeetCallback<Void> callback) {
        stop(callback);
    }

    private void stop(MeetCallback<Void> callback) {
        if (presenting) {
            interactor.stopPageSharing(null);
        }
        boolean wasActive = active;
        active = false;
        presenting = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (wasActive) {
            if (panelListener != null) {
                panelListener.onStopped(this);
            }
            if (stopListener != null) {
                stopListener.onStopped();
            }
        }
    }

    public void release() {
        active = false;
        panelListener = null;
        stopListener = null;
        stateListener = null;
        shareView = null;
    }

    @Override
    public void setFloatViewClassNames(List<String> classNames) {
        floatViewClassNames.clear();
        if (classNames != null) {
            floatViewClassNames.addAll(classNames);
        }
    }

    @Override
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void onSessionReconnecting() {
        if (stateListener != null && active) {
            stateListener.onReconnecting(this);
        }
    }

    @Override
    public void onSessionReconnected() {
        if (stateListener != null && active) {
            stateListener.onResumed(this);
        }
    }

    @Override
    public void onSessionEnded() {
        stop(null);
    }
}
