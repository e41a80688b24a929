/*
 * Receives the result of looking up a meet by its key and decides how the prepared JOIN_MEET
 * request is sent. An empty result, a user who is not the original host, or a lookup error sends
 * the request at once without auto_recording. For the original host, binder details are loaded
 * first through FileInteractor2, and LoadMeetCallback finishes the join.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.util.Log;

class MeetQueryCallback implements ResultCallback<UserBinder> {

    final LiveSessionInteractorImpl interactor;
    final Request request;
    /**
     * A raw ResultCallback that is passed unchanged to joinMeetRequest, which completes it with
     * the meet key.
     */
    final ResultCallback callback;


    MeetQueryCallback(final LiveSessionInteractorImpl interactor, final Request request, final ResultCallback callback) {
        this.interactor = interactor;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.d(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted");

        if (userBinder == null || !userBinder.isOriginalHost()) {
            // not original host, just join the meet.
            interactor.joinMeetRequest(request, callback);
            return;
        }

        Log.i(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted: i'm original host");

        // A new loader is made for each original-host join. LoadMeetCallback gets both this
        // callback and the loader, so it can send the join and then clean up.
        BoardInteractor3 loader = new FileInteractor2();
        loader.registerStateListener(null);
        loader.fetchBinderDetails(userBinder, new LoadMeetCallback(this, loader));
    }

    @Override
    public void onError(int errorCode, String message) {
        interactor.joinMeetRequest(request, callback);
    }
}
