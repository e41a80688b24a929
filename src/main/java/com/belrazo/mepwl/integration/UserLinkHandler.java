/*
 * Handles a deep link whose query has action "changepass" and a non-empty token. isValid checks
 * those two parameters, and handle passes the token to the login interactor to decode it. The
 * decoded user decides which callback runs: an enabled user reports the token as pending, while a
 * null or disabled user, or a decode error, finishes the flow. The callback may be null, in which
 * case results are only logged.
 */
package com.belrazo.mepwl.integration;

import app.link.base.ChatProvider;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

/**
 * Handles change-password links that carry an email token.
 */
public class UserLinkHandler extends ChatProvider {

    private static final String TAG = "UserLinkHandler";

    public interface UserLinkCallback2 {
        void onTokenPending(String token);
        void onFinished();
    }

    /**
     * May be null; both result paths check it before calling.
     */
    private UserLinkCallback2 callback;

    public UserLinkHandler(Uri uri, UserLinkCallback2 callback) {
        super(uri);
        this.callback = callback;
    }

    @Override
    public void handle() {
        // Read with no null check here; isValid returns true only when this parameter is
        // non-empty.
        final String token = uri.getQueryParameter("token");
        InteractorFactory.getInstance().makeLoginInteractor()
                .decodeEmailToken(token, new ResultCallback<OrgUser>() {
                    @Override
                    public void onCompleted(OrgUser orgUser) {
                        Log.d(TAG, "decodeEmailToken() onCompleted, bizGroupMember={}", orgUser);
                        if (callback != null) {
                            // A null user and a disabled account end the same way as a decode
                            // error.
                            if (orgUser != null && !orgUser.isDisabled()) {
                                callback.onTokenPending(token);
                            } else {
                                callback.onFinished();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "decodeEmailToken() onError, errorCode={}, message={}", errorCode, message);
                        if (callback != null) {
                            callback.onFinished();
                        }
                    }
                });
    }

    @Override
    public boolean isValid() {
        final String action = uri.getQueryParameter("action");
        final String token = uri.getQueryParameter("token");

        return "changepass".equals(action) &&
                !TextUtils.isEmpty(token);
    }
}
