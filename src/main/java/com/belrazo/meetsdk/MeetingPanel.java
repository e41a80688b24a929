package com.belrazo.meetsdk;

/**
 * The screen-share feature of a meet session (screenshare.LayoutManager extends it).
 */
public interface MeetingPanel {

    interface PanelListener {
        void onStopped(MeetingPanel panel);

        void onDisconnected(MeetingPanel panel, MeetError error);
    }
}
