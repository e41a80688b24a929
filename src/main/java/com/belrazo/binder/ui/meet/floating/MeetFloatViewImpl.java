package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.belrazo.common.framework.R;

/**
 * The floating window of a minimized meet: a small label over the current screen; a tap brings
 * the meet back to full screen. Its class name keeps it out of screen sharing.
 */
public class MeetFloatViewImpl extends TextView {

    public MeetFloatViewImpl(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText(R.string.Meet_In_Progress);
        setOnClickListener(v -> FloatingMeetController.getInstance().showFullScreen());
    }

    public void setReconnecting(boolean reconnecting) {
        setText(reconnecting ? R.string.Connecting : R.string.Meet_In_Progress);
    }
}
