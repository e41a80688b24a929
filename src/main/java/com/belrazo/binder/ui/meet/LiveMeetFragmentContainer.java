/*
 * Frame layout that watches every touch passed down to its children and reports confirmed single
 * taps to an optional MotionEventListener without consuming any event.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.app.BinderAppManager;

public class LiveMeetFragmentContainer extends FrameLayout {


    private MotionEventListener motionEventListener;

    /**
     * onSingleTapConfirmed fires only after the double-tap timeout passes with no second tap, so a
     * double tap never reports a single tap.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(BinderAppManager.getAppContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (motionEventListener != null) {
                        motionEventListener.onSingleTap();
                    }
                    return false;
                }
            });

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    void setMotionEventListener(MotionEventListener motionEventListener) {
        this.motionEventListener = motionEventListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The detector sees each event before the children, including ones a child later consumes;
        // its result is ignored, so normal dispatch is unchanged.
        gestureDetector.onTouchEvent(e);
        return super.dispatchTouchEvent(e);
    }

    public interface MotionEventListener {
        void onSingleTap();
    }
}
