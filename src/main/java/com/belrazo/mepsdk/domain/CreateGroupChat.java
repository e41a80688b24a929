/*
 * Creates a group chat binder from a GroupChatRequest and returns it through the ApiCallback. Once
 * the binder exists, the request's invitees, if any, are invited by a second interactor call that
 * is not awaited, and the callback gets the binder right away. A creation failure has its code
 * converted first to an SDK code and then to a MEP code before it reaches the callback.
 */
package com.belrazo.mepsdk.domain;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class CreateGroupChat extends BaseAction<GroupChatRequest, ApiCallback<UserBinder>> {
    private static final String TAG = "CreateGroupChat";

    public CreateGroupChat(ApiCallback<UserBinder> callback) {
        super(callback);
    }

    @Override
    public void run(GroupChatRequest params) {
        InteractorFactory.getInstance().makeUserBindersInteractor()
                .createBinder(params.getBinderInfo(), new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder userBinder) {
                        Log.i(TAG, "createGroupChat: success");
                        InviteesVO invitees = params.getInvitees();
                        // Invites are sent only when the request carries invitees. The call passes
                        // no result callback, so the caller is told of success before the invite
                        // finishes and whatever its outcome.
                        if (invitees != null) {
                            InteractorFactory.getInstance().makeUserBindersInteractor()
                                    .inviteMembers(userBinder, invitees,
                                            200, null, false, false, null);
                        }

                        if (callback != null) {
                            callback.onCompleted(userBinder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG,
                                "createGroupChat: onError() called with: errorCode = {}, message = {}",
                                errorCode, message);
                        if (callback != null) {
                            callback.onError(
                                    MepClientInternal.convertErrorCode(ErrorCodeUtils.convertToSDKErrorCode(errorCode)),
                                    message);
                        }
                    }
                });
    }
}
