/*
 * Bound service that owns one FloatingWindow, created in onCreate and hidden and dropped in
 * onDestroy. onBind reads a camera id, defaulting to the front camera, and a status bar height
 * from the intent. It shows the window and returns a LocalBinder through which clients reach the
 * service. getCameraView, setFacing and setOnMaxClickListener ignore calls once the window is
 * null.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.google.android.cameraview.CameraView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

/**
 * A service that shows the floating camera window.
 */

public class FloatingWindowService extends Service {

    /**
     * Null after onDestroy.
     */
    private FloatingWindow window;

    /**
     * Binder that gives clients access to this service.
     */
    public class LocalBinder extends Binder {

        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }
    public CameraView getCameraView() {
        if (null != window) {
            return window.getCameraView();
        }
        return null;
    }

    public void setFacing(int facing) {
        if (null != window) {
            window.setFacing(facing);
        }
    }

    public void setOnMaxClickListener(OnMaxClickListener l) {
        if (null != window) {
            window.setOnMaxClickListener(l);
        }
    }


    /**
     * Not null-checked, so it may only be called between onCreate and onDestroy.
     */
    public void hideWindow() {
        window.hide();
    }

    /**
     * Receives clicks on the window's maximize button together with the current camera facing.
     */
    public interface OnMaxClickListener {
        void onMaxClick(View v, int facing);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("FloatingWindowService", "onBind");
        if (null != intent) {
            // Falls back to the front camera when the extra is absent.
            int cameraId = intent.getIntExtra("cameraId", MXCamerasUtil.getFrontCameraId());
            int statusBarHeight = intent.getIntExtra("statusBarHeight", 0);
            if (null != window) {
                window.show(cameraId);
                window.setStatusBarHeight(statusBarHeight);
            }
        }
        // A new binder each bind; it only hands back this service instance.
        return new LocalBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        android.util.Log.i("FloatingWindowService", "onConfigurationChanged(Configuration)");
        window.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        Log.i("FloatingWindowService", "onCreate");
        super.onCreate();

        window = new FloatingWindow(this);
    }

    @Override
    public void onDestroy() {
        Log.i("FloatingWindowService", "onDestroy");
        super.onDestroy();
        window.hide();
        window = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FloatingWindowService", "onStartCommand: intent={}", intent);
        // START_STICKY lets the system recreate the service after killing it.
        return START_STICKY;
    }
}
