package com.belrazo.meetsdk.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.ApiClient;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.session.ComponentListener;
import com.belrazo.util.Log;

/**
 * Stand-in for the camera and video renderer of a meet (a media library): joining video succeeds
 * at once, the camera state (which camera sends, or none) is kept here and told to the room
 * listener for this user; no frames are captured or drawn.
 */
public class VideoProvider implements VideoManager, CameraManager, ComponentListener {
    private static final String TAG = "VideoProvider";

    private final Context context;
    private LiveSessionInteractor interactor;
    private RoomListener roomListener;
    private VideoLeftListener videoLeftListener;
    private CameraFacing cameraFacing;
    private boolean joined;

    public VideoProvider(Context context) {
        this.context = context;
    }

    public void init(ApiClient apiClient, LiveSessionInteractor interactor) {
        this.interactor = interactor;
    }

    public void setVideoLeftListener(VideoLeftListener listener) {
        this.videoLeftListener = listener;
    }

    public void join(RoomListener listener, MeetCallback<Void> callback) {
        this.roomListener = listener;
        this.joined = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public CameraManager getCameraManager() {
        return this;
    }

    @Override
    public void leave(MeetCallback<Void> callback) {
        boolean wasJoined = joined;
        joined = false;
        cameraFacing = null;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (wasJoined && videoLeftListener != null) {
            videoLeftListener.onVideoLeft(this);
        }
    }

    public void release() {
        joined = false;
        roomListener = null;
        videoLeftListener = null;
    }

    @Override
    public void switchCamera(CameraFacing facing, MeetCallback<Void> callback) {
        Log.i(TAG, "switchCamera {}", facing);
        this.cameraFacing = facing;
        notifyMyVideo(true);
        if (callback != null) {
            // the camera reports it open after the call has returned, as a device's does
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(null));
        }
    }

    @Override
    public void stopVideo(MeetCallback<Void> callback) {
        this.cameraFacing = null;
        notifyMyVideo(false);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public CameraFacing getCameraFacing() {
        return cameraFacing;
    }

    private void notifyMyVideo(boolean on) {
        if (roomListener != null && interactor != null) {
            MeetingParticipant me = interactor.getMyRoster();
            if (me != null) {
                roomListener.onParticipantVideoChanged(me, on);
            }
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
        leave(null);
    }
}
