package com.belrazo.meetsdk;

/**
 * The local camera of a video session: which one sends video, and stopping it.
 */
public interface CameraManager {

    enum CameraFacing {
        Front, Back
    }

    void switchCamera(CameraFacing facing, MeetCallback<Void> callback);

    void stopVideo(MeetCallback<Void> callback);

    /**
     * The camera that sends video, or null while it is off.
     */
    CameraFacing getCameraFacing();
}
