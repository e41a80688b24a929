/*
 * Links the SDK to an account with an access token and reports success, or a converted MEP error,
 * through apiCallback. After a successful link the theme is refreshed and the session timeout for
 * the client's base domain is removed. If the session then has an org id, success is reported only
 * after the org subscription resolves; otherwise it is reported at once.
 */
package com.belrazo.mepsdk.domain;

import android.text.TextUtils;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class LinkWithAccessToken extends BaseAction<String, Void> {
    private ApiCallback<Void> apiCallback;

    public LinkWithAccessToken(ApiCallback<Void> apiCallback) {
        // super gets null, so results go only to apiCallback.
        super(null);
        this.apiCallback = apiCallback;
    }

    @Override
    public void run(String accessToken) {
        InteractorFactory.getInstance().makeLoginInteractor()
                .linkWithAccessToken(accessToken, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        ThemeManager.getInstance().refresh();
                        Log.i("LinkWithAccessToken", "linkWithAccessToken: success");
                        AccountManager.removeSessionTimeout(
                                ChatClientDelegateImpl.getInstance().getBaseDomain());
                        // An empty or null org id skips the org step entirely.
                        if (!TextUtils.isEmpty(SessionManager.getInstance().getOrgId())) {
                            final OrgEntity org = new OrgEntity(SessionManager.getApiClient(),
                                    SessionManager.getInstance().getOrgId());
                            // The OrgEntity lives only until its subscription resolves.
                            // onGroupSubscribed and onError both clean it up and report success,
                            // so an org failure never fails the link.
                            org.addListener(new OrgEntity.OrgListener() {
                                @Override
                                public void onGroupUpdated() {
                                }

                                @Override
                                public void onGroupSubscribed() {
                                    org.cleanup();
                                    if (apiCallback != null) {
                                        apiCallback.onCompleted(null);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    org.cleanup();
                                    if (apiCallback != null) {
                                        apiCallback.onCompleted(null);
                                    }
                                }
                            });
                        } else {
                            if (apiCallback != null) {
                                apiCallback.onCompleted(null);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e("LinkWithAccessToken",
                                "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}",
                                errorCode, errorMsg);

                        if (apiCallback != null) {
                            // The raw code is converted twice, to an SDK code and then to a MEP
                            // code, before it reaches the caller.
                            apiCallback.onError(MepClientInternal.convertErrorCode(
                                    ErrorCodeUtils.convertToSDKErrorCode(errorCode)), errorMsg);
                        }
                    }
                });
    }
}
