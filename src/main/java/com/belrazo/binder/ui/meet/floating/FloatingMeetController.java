package com.belrazo.binder.ui.meet.floating;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.util.Log;

/**
 * The minimized meet: while the meet screen is left for another screen the meet floats as a small
 * window (MeetFloatViewImpl) on the current activity; showFullScreen opens the meet screen again.
 */
public class FloatingMeetController {
    private static final String TAG = "FloatingMeetController";
    private static final FloatingMeetController INSTANCE = new FloatingMeetController();

    private boolean floating;
    private boolean shown;
    private boolean reconnecting;
    private MeetFloatViewImpl floatView;

    public static FloatingMeetController getInstance() {
        return INSTANCE;
    }

    public static FloatingMeetController get() {
        return getInstance();
    }

    /**
     * Minimizes the meet screen (activity) into the floating window.
     */
    public void switchToFloating(Bundle args, Activity activity) {
        Log.i(TAG, "switchToFloating");
        floating = true;
        if (activity != null) {
            activity.finish();
        }
        show();
    }

    public boolean isFloating() {
        return floating;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Shows the floating window on the current screen while the meet is minimized.
     */
    public void show() {
        if (!floating) {
            return;
        }
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        removeView();
        if (activity != null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content != null) {
                floatView = new MeetFloatViewImpl(activity);
                floatView.setReconnecting(reconnecting);
                content.addView(floatView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
        }
        shown = true;
    }

    public void hide() {
        removeView();
        shown = false;
    }

    public void showReconnecting() {
        reconnecting = true;
        if (floatView != null) {
            floatView.setReconnecting(true);
        }
    }

    /**
     * Back to the meet screen from the floating window.
     */
    public void showFullScreen() {
        Log.i(TAG, "showFullScreen floating={}", floating);
        boolean wasFloating = floating;
        reset();
        if (wasFloating) {
            ActivityNavigator.navigateToLiveMeetTask();
        }
    }

    public void restore() {
        showFullScreen();
    }

    public void showMeetWindow() {
        showFullScreen();
    }

    /**
     * No floating window any more (the meet is back in full screen, or over).
     */
    public void reset() {
        removeView();
        floating = false;
        shown = false;
        reconnecting = false;
    }

    private void removeView() {
        if (floatView != null && floatView.getParent() instanceof ViewGroup) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
        floatView = null;
    }
}
