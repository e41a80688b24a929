package com.belrazo.meetsdk;

/**
 * The local camera of a video session: which one sends video, and stopping it.
 */
public interface CameraManager {

    /**
     * In the order of Android's camera facing constants (back 0, front 1).
     */
    enum CameraFacing {
        Back, Front
    }

    void switchCamera(CameraFacing facing, MeetCallback<Void> callback);

    void stopVideo(MeetCallback<Void> callback);

    /**
     * The camera that sends video, or null while it is off.
     */
    CameraFacing getCameraFacing();
}
