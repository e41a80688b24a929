/*
 * Completes a pending join after the original host's binder details have loaded. It adds
 * auto_recording to the prepared request, set to the loader's logged-in state on success and to
 * false on error. It then sends the join through joinMeetRequest and cleans up the loader.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.common.BinderLoadResult;
import com.belrazo.util.Log;

class LoadMeetCallback implements ResultCallback<BinderLoadResult> {

    final MeetQueryCallback queryCallback;
    final BoardInteractor3 boardInteractor;

    LoadMeetCallback(final MeetQueryCallback qc, final BoardInteractor3 bi) {
        queryCallback = qc;
        boardInteractor = bi;
    }

    @Override
    public void onCompleted(BinderLoadResult result) {
        Log.i(LiveSessionInteractorImpl.TAG, "load: completed");
        BoardInteractor3 loader = boardInteractor;
        if (loader != null) {
            // The loader is the non-null FileInteractor2 built by MeetQueryCallback, so on success
            // this branch sends the join.
            queryCallback.request.addDataItem("auto_recording", loader.isLoggedIn());
            queryCallback.interactor.joinMeetRequest(queryCallback.request, queryCallback.callback);
            // The loader is cleaned up only after the join has been handed off.
            loader.cleanup();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(LiveSessionInteractorImpl.TAG, "load: errorCode={}, message={}", errorCode, message);
        queryCallback.request.addDataItem("auto_recording", Boolean.FALSE);
        queryCallback.interactor.joinMeetRequest(queryCallback.request, queryCallback.callback);
        BoardInteractor3 loader = boardInteractor;
        if (loader != null) {
            loader.cleanup();
        }
    }
}
