package com.belrazo.mepwl.meet;

import com.belrazo.binder.core.mvp.Presenter;

/**
 * Join-flow presenter. HandleJoinMeetActivity calls startMeeting only after its domain checks
 * pass.
 */
public interface MeetJoinPresenter extends Presenter<MeetJoinView, String> {
    void startMeeting(String domain);

    void openMeeting(String meetId, boolean privateMeet);

    boolean isSiteName(String domain);

    /**
     * Prepares the anonymous session a guest joins through (before openMeeting, when not linked).
     */
    void initAnonymousTask(String meetId);
}
