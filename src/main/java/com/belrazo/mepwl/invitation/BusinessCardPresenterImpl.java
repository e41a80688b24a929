/*
 * A presenter for the invitation business card, holding the QR token and the inviting member.
 * attachView shows the member when both are present, and the loading state otherwise. cancel, the
 * card's button action, either passes the token to showMessage or hands it to
 * GroupJoinHandler.joinGroup, whose callbacks map onto view methods. detachView and cleanup drop
 * the view reference. Each callback that touches the view checks it again, so a result arriving
 * after detach is dropped.
 */
package com.belrazo.mepwl.invitation;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.util.Log;

/**
 * The business card of an invitation (QR code or link): shows the inviting member, or the invalid
 * card when the token found none. Its button (cancel) connects a signed-in user with the member,
 * which opens the chat or tells of the connection, and sends anyone else to sign up with the token.
 */
public class BusinessCardPresenterImpl implements InvitationPresenter {
    private static final String TAG = "BusinessCardPresenter";

    private final String qrToken;
    private final OrgUser member;
    private InvitationView view;

    public BusinessCardPresenterImpl(String qrToken, OrgUser member) {
        this.qrToken = qrToken;
        this.member = member;
    }

    @Override
    public void initialize(Void data) {
    }

    @Override
    public void attachView(InvitationView view) {
        this.view = view;
        // Both values are needed to draw the card; if either is null, the view stays in loading.
        if (member != null && qrToken != null) {
            view.showInvitee(member, qrToken);
        } else {
            view.showLoading();
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public void cancel() {
        // Button taps after detach do nothing.
        if (view == null) {
            return;
        }
        // If the user is not linked or there is no member behind the token, the token goes to
        // showMessage instead of a join.
        if (!MEPClient.isLinked() || member == null) {
            view.showMessage(qrToken);
            return;
        }
        GroupJoinHandler.joinGroup(qrToken, new GroupJoinHandler.JoinCallback() {
            @Override
            public void onSelfInvite() {
                // A card of the user's own only logs; the view is not updated.
                Log.d(TAG, "cancel: the card is the user's own");
            }

            @Override
            public void showProgress() {
                if (view != null) {
                    view.showProgress();
                }
            }

            @Override
            public void hideProgress() {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onContactFound(UserRelation relation) {
                if (view != null) {
                    view.showContact(relation);
                }
            }

            @Override
            public void openBinder(String binderId) {
                if (view != null) {
                    view.showError(binderId);
                }
            }

            @Override
            public void onChatCreated(UserRelation relation) {
                if (view != null) {
                    view.showUser(relation);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (view != null) {
                    view.showErrorRes(errorCode);
                }
            }
        });
    }
}
