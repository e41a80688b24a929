package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the renderer of a shared screen (DESIGN section 6): the page that shows another
 * participant's screen; it draws nothing.
 */
public class ScreenShareView extends FrameLayout {
    private boolean sharing;

    public ScreenShareView(Context context) {
        super(context);
    }

    public void startShare() {
        sharing = true;
    }

    public void release() {
        sharing = false;
    }
}
