/*
 * Shows a camera preview in a small overlay window above other apps and lets the user drag it. The
 * constructor sizes the window from the shorter screen side, inflates the camera layout and wires
 * touch and click listeners. show opens the camera and adds the view to the window manager; hide
 * stops the camera and removes it, and the attached flag keeps either from running twice. Touches
 * on the preview move the window through updatePosition, subtracting the height given to
 * setStatusBarHeight, and the maximize button passes the current camera facing to a listener.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.cameraview.CameraView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

/**
 * A floating window with a camera view that the user can drag around.
 */
public class FloatingWindow implements View.OnTouchListener, View.OnClickListener {

    /**
     * Static and overwritten by each constructor, so all instances see the size computed last;
     * these starting values are replaced before use.
     */
    private static int INITIAL_WIDTH = 210;
    private static int INITIAL_HEIGHT = 280;
    /**
     * Filled from the display in the constructor and again on configuration change.
     */
    private final Point screenSize = new Point();
    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final View rootView;
    private final CameraView cameraView;
    private boolean attached;
    private ImageButton maxButton;
    private FloatingWindowService.OnMaxClickListener maxClickListener;
    private int statusBarHeight;
    private CameraView.Callback cameraListener = new CameraView.Callback() {

        @Override
        public void onCameraClosed(CameraView view) {
        }

        @Override
        public void onCameraOpened(CameraView p1) {

        }

        @Override
        public void onPictureTaken(CameraView p1, byte[] p2) {

        }
    };
    /**
     * Latest raw screen coordinates of the touch.
     */
    private int rawX, rawY;
    /**
     * Finger position inside the view at ACTION_DOWN, so the same point of the window stays under
     * the finger while dragging.
     */
    private int touchOffsetX, touchOffsetY;
    /**
     * 13 density-independent pixels rounded to pixels; at density 2.625 that is 13 * 2.625 + 0.5 =
     * 34.625, truncated to 34.
     */
    private int margin;

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        // 获取手机宽高，取较小的那一边作为显示窗口大小的基准。
        int screenWidth = (screenSize.x < screenSize.y) ? screenSize.x : screenSize.y;
        // 窗口高度为较小边的 1/3。
        INITIAL_HEIGHT = screenWidth / 3;
        // 窗口宽高比为 3:4
        INITIAL_WIDTH = INITIAL_HEIGHT * 3 / 4;
        Log.i("FloatingWindow", "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}", INITIAL_WIDTH, INITIAL_HEIGHT);
        // On a 1080×1920 display the shorter side is 1080, giving height 1080 / 3 = 360 and width
        // 360 * 3 / 4 = 270 pixels.
        layoutParams = createLayoutParams(INITIAL_WIDTH, INITIAL_HEIGHT);
        // Inflated without a parent; its window placement comes from layoutParams when show adds
        // it.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.layout_camera_view, null);
        cameraView = (CameraView) rootView.findViewById(R.id.camera);
        // Dragging is driven by touches on the preview itself, not on the root view.
        cameraView.setOnTouchListener(this);
        if (null != cameraView) {
            cameraView.addCallback(cameraListener);
        }
        maxButton = (ImageButton) rootView.findViewById(R.id.btn_max);
        maxButton.setOnClickListener(this);
        margin = (int) (context.getResources().getDisplayMetrics().density * 13 + 0.5F);
    }

    /**
     * Uses TYPE_APPLICATION_OVERLAY from API 26 and TYPE_SYSTEM_ALERT before it. NOT_FOCUSABLE
     * leaves key input with the app underneath, and NOT_TOUCH_MODAL passes touches outside the
     * window through. END|TOP gravity with y = 100 starts the window at the top right, 100 pixels
     * down.
     */
    private static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        layoutParams.y = 100;
        return layoutParams;
    }

    private void updatePosition() {
        // Switching to LEFT|TOP makes x an offset from the left edge, so raw screen coordinates
        // map straight across; the first drag moves the anchor from the right edge to the left.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // With raw (500, 800), touch offset (40, 60), margin 34 and status bar 63, this gives x =
        // 500 - 40 - 34 = 426 and y = 800 - 60 - 34 - 63 = 643.
        layoutParams.x = rawX - touchOffsetX - margin;
        layoutParams.y = rawY - touchOffsetY - margin - statusBarHeight;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    /**
     * Does nothing unless the window is attached.
     */
    public void hide() {
        Log.i("FloatingWindow", "hide: mIsAttached={}", attached);
        if (attached) {
            if (cameraView != null) {
                cameraView.stop();
                cameraView.removeCallback(cameraListener);
            }
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    /**
     * Refreshes only the stored screen size; the window's size and position are left as they are.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    public void setFacing(int facing) {
        Log.i("FloatingWindow", "setFacing: facing={}", facing);
        if (null != cameraView) {
            cameraView.setFacing(facing);
        }
    }

    public void setOnMaxClickListener(FloatingWindowService.OnMaxClickListener l) {
        this.maxClickListener = l;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    /**
     * cameraId is passed straight on as the facing value. A call while attached does nothing,
     * including any change of facing.
     */
    public void show(int cameraId) {
        Log.i("FloatingWindow", "show: cameraId={}, mIsAttached={}", cameraId, attached);
        if (!attached) {
            if (null != cameraView) {
                cameraView.setFacing(cameraId);
                if (!cameraView.isCameraOpened()) {
                    cameraView.start();
                }
            }
            windowManager.addView(rootView, layoutParams);
            windowManager.updateViewLayout(rootView, layoutParams);
            attached = true;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_max) {
            if (null != maxClickListener) {
                // Reports the facing in effect at click time.
                maxClickListener.onMaxClick(v, cameraView.getFacing());
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are recorded for every action, so updatePosition always uses the latest
        // point.
        rawX = (int) event.getRawX();
        rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = (int) event.getX();
                touchOffsetY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                updatePosition();
                break;
        }
        // Consuming every event keeps the whole gesture stream coming to this listener.
        return true;
    }
}
