package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * The dashboard's presenter as its fragment drives it.
 */
public interface DashboardContract extends Presenter<DashboardView, Void> {

    /**
     * Reloads the upcoming meets now and every 5 minutes, until stopTimer.
     */
    void startTimer();

    void stopTimer();

    void joinMeet(UserBinder meet);

    /**
     * Joins the call of a UC meet.
     */
    void joinAudioCall(UserBinder meet);

    /**
     * Joins a started meet, else starts it.
     */
    void onMeetClicked(UserBinder meet);

    void onPause();

    void onResume();

    void retryProcessing();
}
