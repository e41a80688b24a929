package com.belrazo.mxvideo.util;

import android.hardware.Camera;

/**
 * The device's cameras: the id of the front or back camera (-1 when there is none) and how many
 * there are.
 */
public final class MXCamerasUtil {

    private MXCamerasUtil() {
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public static int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }
}
