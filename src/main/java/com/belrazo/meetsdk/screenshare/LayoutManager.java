package com.belrazo.meetsdk.screenshare;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetingPanel;

/**
 * A running screen share (ScreenShareProvider implements it): leaving it, or ending it for all
 * when this user presents.
 */
public interface LayoutManager extends MeetingPanel {

    interface ScreenShareListener {
        void onStopped();
    }

    void quit(MeetCallback<Void> callback);

    void forceEnd(MeetCallback<Void> callback);

    /**
     * The page view that shows the share.
     */
    void setShareView(ScreenShareView view);
}
