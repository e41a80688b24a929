/*
 * Keeps one process-wide 60dp overlay bubble that stands in for a minimized waiting room, together
 * with a ten-minute timer that leaves the meet. The fragment sets itself as listener, calls show
 * with its arguments when minimized, and cancels the timer when the user joins or closes. When the
 * timer fires it leaves the meet and tells the current listener the host is unavailable. Tapping
 * the bubble removes it and reopens the waiting-room fragment with the stored arguments.
 */
package com.belrazo.binder.ui.meet.waitingroom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

public class WaitingRoomFloatingWindow {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile WaitingRoomFloatingWindow instance;
    private Handler handler;
    private WindowManager windowManager;
    private View floatingView;
    private ImageView statusImage;

    private HostStatusListener listener;
    private Bundle arguments;

    private WaitingRoomFloatingWindow() {
    }

    public static WaitingRoomFloatingWindow getInstance() {
        if (instance == null) {
            synchronized (WaitingRoomFloatingWindow.class) {
                if (instance == null) {
                    instance = new WaitingRoomFloatingWindow();
                }
            }
        }
        return instance;
    }

    /**
     * Arms a single timer: while a handler exists, further calls add nothing. The handler is bound
     * to the calling thread's looper, so this must run on a looper thread such as the main thread.
     * After the timer fires the handler stays set, so calls made later do nothing until
     * cancelTimeout clears it.
     */
    public void scheduleTimeout() {
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Close the meet after waiting 10 min
                    LiveMeetManager.getInstance().leaveMeet2(new MeetCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {

                        }

                        @Override
                        public void onFailed(MeetError error) {

                        }
                    });
                if (listener != null) {
                    listener.onHostUnavailable();
                }
                }
            }, 600000L);
        }
    }

    /**
     * Any exception from the window manager is swallowed. The view reference is cleared only after
     * a successful removal.
     */
    public void removeView() {
        try {
            if (windowManager != null && floatingView != null) {
                windowManager.removeView(floatingView);
                floatingView = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Drops the pending timeout and resets the handler, so the next scheduleTimeout starts a fresh
     * ten-minute count.
     */
    public void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void setListener(HostStatusListener listener) {
        this.listener = listener;
    }

    /**
     * The arguments are kept so that a tap can reopen the fragment with the same session data.
     */
    public void show(Bundle arguments) {
        this.arguments = arguments;
        WindowManager.LayoutParams windowManagerLayoutParams = null;
        // Android O and later require the application-overlay window type for windows drawn over
        // other apps; older versions use the system-alert type. Both need overlay permission,
        // which the fragment requests. The window is not focusable, so it never takes key focus
        // from the app underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowManagerLayoutParams = new WindowManager.LayoutParams(UiUtils.dpToPx(BinderAppManager.getAppContext(), 60),
                    UiUtils.dpToPx(BinderAppManager.getAppContext(), 60),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            windowManagerLayoutParams = new WindowManager.LayoutParams(UiUtils.dpToPx(BinderAppManager.getAppContext(), 60),
                    UiUtils.dpToPx(BinderAppManager.getAppContext(), 60),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        windowManagerLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        floatingView = LayoutInflater.from(BinderAppManager.getAppContext()).inflate(R.layout.layout_waiting_room_minimize, null);
        statusImage = (ImageView) floatingView.findViewById(R.id.waiting_room_minimize_status);
        statusImage.setImageResource(R.drawable.waiting);
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bubble is removed before the fragment is started, so the bubble and the
                // screen are not both shown.
                removeView();
                UiUtils.startFragment(BinderAppManager.getAppContext(),
                        ActivityNavigator.getActivityClass(8), WaitingRoomFragment.class.getName(), WaitingRoomFloatingWindow.this.arguments);
            }
        });
        // The window manager is fetched once from the application context and reused for later
        // adds and removals.
        if (windowManager == null) {
            windowManager = (WindowManager) BinderAppManager.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }
        windowManager.addView(floatingView, windowManagerLayoutParams);
    }

    public interface HostStatusListener {
        void onHostUnavailable();
    }
}
