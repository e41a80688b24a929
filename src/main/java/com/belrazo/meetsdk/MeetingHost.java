package com.belrazo.meetsdk;

/**
 * The file-presenting feature of a meet session (presenter.MeetContentController extends it).
 */
public interface MeetingHost {

    interface MeetingHostListener {
        /**
         * File presenting has ended for this session.
         */
        void onHostReady(MeetingHost meetingHost);
    }

    Annotator getAnnotator();
}
