/*
 * Second step of the anonymous meet lookup started by AnonymousUserCallback. It wraps the loaded
 * UserBinder in a MeetImpl for the caller's callback held by that object. On error it logs and
 * passes null, the same failure signal as the first step.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

class UserBinderCallback implements ResultCallback<UserBinder> {
    final AnonymousUserCallback anonymousUserCallback;

    UserBinderCallback(AnonymousUserCallback anonymousUserCallback) {
        this.anonymousUserCallback = anonymousUserCallback;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.i("LiveMeetManager", "queryMeetAnonymous: userBinder = {}", userBinder);
        // The caller may supply no callback; then the result is only logged.
        if (anonymousUserCallback.callback != null) {
            anonymousUserCallback.callback.onCompleted(new MeetImpl(userBinder));
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e("LiveMeetManager", "queryMeetAnonymous: errCode {} errMsg {} ", errCode, errMsg);
        if (anonymousUserCallback.callback != null) {
            anonymousUserCallback.callback.onCompleted(null);
        }
    }
}
