/*
 * Joins a meet by id and reports the outcome through the ApiCallback held in apiCallback; the base
 * class is given a null callback. A linked client joins directly. Otherwise the user joins
 * anonymously with name, email and access token, after which the theme is refreshed, the org group
 * loaded and the Live Meet screen opened. Join failures are turned into MEP error codes before
 * they reach the caller.
 */
package com.belrazo.mepsdk.domain;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPErrorCode;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

public class JoinMeet extends BaseAction<JoinMeet.JoinMeetParams, Void> {

    private ApiCallback<Void> apiCallback;

    /**
     * Holder for run's input. meetId is used on both paths, while name, email and accessToken are
     * read only by the anonymous join.
     */
    public static class JoinMeetParams {
        public String meetId;
        public String email;
        public String name;
        public String accessToken;
    }

    public JoinMeet(ApiCallback<Void> callback) {
        super(null);
        this.apiCallback = callback;
    }

    @Override
    public void run(JoinMeetParams params) {
        // When the client is linked, the linked user joins by meet id, and name and email are
        // ignored. Otherwise the user joins as an anonymous participant.
        if (MEPClient.isLinked()) {
            // The linked path's result comes from MEPClient.joinMeetWithoutPassword, which is
            // handed the caller's callback directly.
            MEPClient.joinMeetWithoutPassword(params.meetId, apiCallback);
        } else {
            LiveMeetManager.getInstance().joinSessionAsAnonymous(params.meetId, params.name,
                    params.email, params.accessToken,
                    new LiveMeetManager.JoinListener() {
                        @Override
                        public void onJoinCompleted(String meetId) {
                            Log.i("LinkWithAccessToken", "onMeetJoined: meetId={}", meetId);
                            ThemeManager.getInstance().refresh();
                            // Launch the Live Meet screen
                            CoreSdk.getInstance().getGroupManager()
                                    .loadGroup(new ResultCallback<OrgEntity>() {
                                        @Override
                                        public void onCompleted(OrgEntity orgEntity) {

                                            ActivityNavigator.navigateToLiveMeet(BinderAppManager
                                                    .getAppContext(), null);
                                            if (apiCallback != null) {
                                                apiCallback.onCompleted(null);
                                            }
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMsg) {
                                            Log.e("LinkWithAccessToken",
                                                    "fetchMockOrgId: errorCode={}, message={}",
                                                    errorCode, errorMsg);
                                            ActivityNavigator.navigateToLiveMeet(BinderAppManager
                                                    .getAppContext(), null);
                                            if (apiCallback != null) {
                                                apiCallback.onCompleted(null);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onJoinStatus(final LiveMeetManager.JoinStatus status) {

                        }

                        @Override
                        public void onError5(int errorCode, String errorMsg) {
                            // Known join error codes map to fixed MEP errors. 60020 becomes
                            // meet-ended and 60030 becomes incorrect password, each with the MEP
                            // error's own message. 2085, 2082 and 2083 become a permission error
                            // that keeps the server's message.
                            if (errorCode == 60020) {
                                if (apiCallback != null) {
                                    apiCallback.onError(
                                            MEPErrorCode.MEPMeetEndedError.getErrorCode(),
                                            MEPErrorCode.MEPMeetEndedError.getMessage());
                                }
                            } else if (errorCode == 60030) {
                                if (apiCallback != null) {
                                    apiCallback.onError(
                                            MEPErrorCode.MEPIncorrectMeetPasswordError
                                                    .getErrorCode(),
                                            MEPErrorCode.MEPIncorrectMeetPasswordError
                                                    .getMessage());
                                }
                            } else if (errorCode == 2085
                                    || errorCode == 2082
                                    || errorCode == 2083) {
                                if (apiCallback != null) {
                                    apiCallback.onError(MEPErrorCode.MEPPermissionError.getErrorCode(),
                                            errorMsg);
                                }
                            } else {
                                if (apiCallback != null) {
                                    // Any other code is converted to an SDK code, then to a MEP
                                    // code.
                                    apiCallback.onError(MepClientInternal.convertErrorCode(
                                            ErrorCodeUtils.convertToSDKErrorCode(errorCode)),
                                            errorMsg);
                                }
                            }
                        }
                    });
        }
    }
}
