/*
 * First step of an anonymous meet lookup. When this step completes, it queries the meet by the
 * stored meetId, and UserBinderCallback delivers the result to the stored callback. On error it
 * logs and reports null, so callers treat null as failure.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

class AnonymousUserCallback implements ResultCallback<String> {
    final String meetId;
    final ResultCallback callback;

    AnonymousUserCallback(LiveMeetManager liveMeetManager, String meetId, ResultCallback callback) {
        this.meetId = meetId;
        this.callback = callback;
    }

    @Override
    public void onCompleted(String userToken) {
        InteractorFactory.getInstance()
                .makeUserBindersInteractor()
                .queryMeet(meetId, new UserBinderCallback(this));
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e("LiveMeetManager", "getAnonymousUser: errCode {} errMsg {} ", errCode, errMsg);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }
}
