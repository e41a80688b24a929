/*
 * Starts a scheduled meet once its binder interactor reports onOnlineChanged; the other progress
 * callbacks do nothing. For a call, it fills the caller's join options from the binder and turns
 * on the call flag in the binder settings. It then leaves the join and the interactor release to
 * StartCompleteListener. Otherwise it joins with new options built from the binder and releases
 * the interactor at once. Warnings and errors both release the interactor and pass the error to
 * the join result callback.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StartScheduledCallback implements BoardInteractor3.StateListener {
    /**
     * These fields are package-visible because StartCompleteListener reads them to finish the call
     * path.
     */
    final LiveMeetManager liveMeetManager;
    final BoardInteractor3 binderInteractor;
    final MeetSessionModel.JoinOptions joinOptions;
    final UserBinder userBinder;
    final LiveMeetManager.JoinResultCallback joinResultCallback;
    final LiveMeetManager.AudioJoinCallback audioJoinCallback;

    StartScheduledCallback(
                           LiveMeetManager liveMeetManager,
                           BoardInteractor3 binderInteractor,
                           MeetSessionModel.JoinOptions joinOptions,
                           UserBinder userBinder,
                           LiveMeetManager.JoinResultCallback joinResultCallback,
                           LiveMeetManager.AudioJoinCallback audioJoinCallback) {
        this.liveMeetManager = liveMeetManager;
        this.binderInteractor = binderInteractor;
        this.joinOptions = joinOptions;
        this.userBinder = userBinder;
        this.joinResultCallback = joinResultCallback;
        this.audioJoinCallback = audioJoinCallback;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onProgress(int progress, String message) {

    }

    @Override
    public void onItemsLoaded(List<Member> entries) {

    }

    @Override
    public void onItemsAdded(List<Member> entries) {

    }

    @Override
    public void onItemsRemoved(List<Member> entries) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

    }

    @Override
    public void onMemberUpdated(Member member, long type) {

    }

    @Override
    public void onOnlineChanged(boolean online) {
        Log.i("LiveMeetManager", "startScheduledMeet(), auto record enabled? " + binderInteractor.isLoggedIn());
        // Null join options take the plain meet path, as do options without isCall.
        if (joinOptions != null && (joinOptions.isCall)) {
            Log.i("LiveMeetManager", "startScheduledMeet: start audio call");
            joinOptions.topic = userBinder.getName();
            joinOptions.meetBinderId = userBinder.getBoardId();
            // Auto recording follows the interactor's login state, which the log line above
            // reports.
            joinOptions.autoRecording = binderInteractor.isLoggedIn();
            Map<String, String> values = new HashMap<>();
            values.put("API_MXCallFlag", Boolean.TRUE.toString());
            // The join waits for this settings update, and the interactor is still in use, so it
            // is not released here.
            binderInteractor.updateSettings(values, new StartCompleteListener(this));
        } else {
            // This path builds its options only from the binder and passes null for the audio join
            // callback.
            MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
            options.topic = userBinder.getName();
            options.meetBinderId = userBinder.getBoardId();
            options.autoRecording = binderInteractor.isLoggedIn();

            liveMeetManager.joinMeet(options, null, joinResultCallback, null);

            binderInteractor.cleanup();
        }
    }

    @Override
    public void onWarning(int errCode, String errMsg) {
        Log.e("LiveMeetManager", "startScheduledMeet(), meet binder load failed, error code is " + errCode
                + ", error message is " + errMsg);

        // The null checks let this run even without an interactor or result callback.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }

        if (joinResultCallback != null) {
            joinResultCallback.onError3(errCode, errMsg);
        }
    }

    @Override
    public void onError2(int errCode, String errMsg) {
        // Like onWarning, this releases the interactor and passes the error to joinResultCallback.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }

        if (joinResultCallback != null) {
            joinResultCallback.onError3(errCode, errMsg);
        }
    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onFinished2() {

    }
}
