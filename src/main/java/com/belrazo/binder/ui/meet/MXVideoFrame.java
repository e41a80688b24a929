/*
 * Frame layout that reports clicks on itself to an optional OnEventListener, passing itself so one
 * listener can tell several frames apart.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {
    OnEventListener eventListener;

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpClickListener();
    }

    /**
     * Installed from the constructor; once clearClickListener removes it, nothing in this class
     * installs it again, so the frame stops reporting clicks.
     */
    private void setUpClickListener() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eventListener != null) {
                    eventListener.onFrameClicked((MXVideoFrame) view);
                }
            }
        });
    }

    public void clearClickListener() {
        this.setOnClickListener(null);
    }

    public void setFloatMode(boolean floatMode) {

    }

    public void setOnEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    public interface OnEventListener {
        void onFrameClicked(MXVideoFrame mxVideoFrame);
    }

}
