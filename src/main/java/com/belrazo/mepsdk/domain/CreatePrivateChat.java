/*
 * Opens a one-to-one chat with a given user and reports the chat's board id through the
 * ApiCallback. run first looks for an existing chat through resolveTarget. Failing that, it builds
 * a local chat when the local-chat feature flag is on. Otherwise it creates an external relation
 * (invite, then channel) for an external user, or a new binder holding both users for an internal
 * one. resolveTarget writes the relation and meeting fields that run reads next, so it must run
 * first.
 */
package com.belrazo.mepsdk.domain;

import android.text.TextUtils;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.util.LocalBoardUtils;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.InviteInteractor;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CreatePrivateChat extends BaseAction<User2, ApiCallback<String>> {
    /**
     * Created in the constructor and used for both the invite step and the channel step of the
     * external-user path.
     */
    private InviteInteractor interactor; // For external user
    private BoardRelationCache session = CoreSdk.getInstance().getBoardRelationCache();
    private UserRelation relation;
    /**
     * Existing chat found by resolveTarget; when it is non-null, run returns its board id instead
     * of creating anything.
     */
    private UserBinder meeting;

    public CreatePrivateChat(ApiCallback<String> apiCallback) {
        super(apiCallback);
        interactor = new RelationInteractorImpl();
        // Listener registration happens once, at construction, with the session's API client and
        // no listener object.
        interactor.addListener(SessionManager.getApiClient(), null);
    }

    /**
     * Compares the owner flags of the signed-in account and the peer. If exactly one of them is an
     * owner, the peer's relation is looked up by user id and its default board taken. If both are
     * owners, the binder cache is searched by the peer's user id. If neither is, nothing is looked
     * up and meeting keeps its current value.
     */
    private void resolveTarget(User2 myPairUser) {
        User2 account = SessionManager.getInstance().getSettings();
        if (account.isOwner() != myPairUser.isOwner()) {
            relation = session.getRelationById(myPairUser.getUserId());
            if (relation != null) {
                meeting = session.getDefaultBoard(relation);
            }
        } else {
            if (account.isOwner()) {
                meeting = CoreSdk.getInstance().getBinderCache().findByUserId(myPairUser.getUserId());
            }
        }
    }

    /**
     * Second step of the external path: updateInvitee turns the relation from createInvite into a
     * chat. The resulting chat id, or the raw error code and message, is passed straight to the
     * callback without conversion.
     */
    private void createChannel(UserRelation relation) {
        if (interactor != null) {
            interactor.updateInvitee(relation, false, new ResultCallback<String>() {
                @Override
                public void onCompleted(String chatID) {
                    Log.i("CreatePrivateChat", "createBelrazoChannel: chatID={}", chatID);

                    if (callback != null) {
                        callback.onCompleted(chatID);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("CreatePrivateChat",
                            "createBelrazoChannel: errorCode={}, message={}", errorCode, message);

                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Creates a new binder holding the peer and the signed-in user. The peer is identified by user
     * id when one is present, and by email only when the user id is empty.
     */
    private void startPrivateChat(com.belrazo.binder.model.entity.User2 user, String forwardText) {
        InviteesVO invitees = new InviteesVO();
        String email = user.getEmail();
        String uniqueID = user.getUserId();
        if (!TextUtils.isEmpty(uniqueID)) {
            invitees.setUserIds(new ArrayList<>());
            invitees.getUserIds().add(uniqueID);
        } else if (!TextUtils.isEmpty(email)) {
            invitees.setEmails(new ArrayList<>());
            invitees.getEmails().add(email);
        }

        // The current user is appended unless already listed, and creation is refused if the list
        // still has one entry. Example: peer id u2 and current user u1 give [u2, u1], size 2, so
        // the binder is created. If the peer is the current user, the list stays [u1] and the
        // callback gets error 500 with a null message.
        boolean hasCurrentUser = false;
        BinderSessionInteractor sessionInteractor = SessionManager.getInstance();
        String currentUserEmail = sessionInteractor.getSettings().getEmail();
        String currentUserId = sessionInteractor.getSettings().getUserId();
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {// first check emails
            for (String sEmail : emails) {
                if (sEmail.equals(currentUserEmail)) {
                    hasCurrentUser = true;
                    break;
                }
            }
            if (!hasCurrentUser) {
                emails.add(currentUserEmail);
            }
            if (emails.size() <= 1) {
                Log.e("CreatePrivateChat", "Error startPrivateChat emails is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        } else {// second check uniqueIDs
            List<String> uniqueIDs = invitees.getUserIds();
            for (String id : uniqueIDs) {
                if (id.equals(currentUserId)) {
                    hasCurrentUser = true;
                    break;
                }
            }
            if (!hasCurrentUser) {
                uniqueIDs.add(currentUserId);
            }
            if (uniqueIDs.size() <= 1) {
                Log.e("CreatePrivateChat", "Error startPrivateChat user ids is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        }

        new BinderInteractorImpl().createBinder(
                invitees, false, new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(final UserBinder userBinder) {
                        // A non-blank forwardText, trimmed, becomes the new binder's title. The
                        // update runs on a fresh interactor bound to the new board and only logs
                        // its outcome, so the callback does not wait for it.
                        if (forwardText != null && !TextUtils.isEmpty(forwardText.trim())) {
                            BinderInteractor3 binderInteractor =
                                    new MemberRequestInteractorImpl();
                            Board board = new Board();
                            board.setObjectId(userBinder.getBoardId());
                            binderInteractor.addBinderListener(board, null);

                            binderInteractor.updateBinderTitle(forwardText.trim(), null,
                                    new ResultCallback<Void>() {
                                        @Override
                                        public void onCompleted(Void result) {
                                            Log.i("CreatePrivateChat", "forwardTextMessage: success");
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            Log.e("CreatePrivateChat",
                                                    "forwardTextMessage: errorCode={}, message={}",
                                                    errorCode,
                                                    message);
                                        }
                                    });
                        }

                        // The caller gets the new binder's board id, the same kind of id the reuse
                        // path in run returns.
                        if (callback != null) {
                            callback.onCompleted(userBinder.getBoardId());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String s) {
                        if (callback != null) {
                            callback.onError(errorCode, s);
                        }
                    }
                });

    }

    /**
     * Used instead of any server-side creation when the local-chat flag is enabled; the chat id
     * and errors from LocalBoardUtils pass straight through.
     */
    private void createLocalChat(com.belrazo.binder.model.entity.User2 user) {
        LocalBoardUtils.createLocalBoard2(user,new ResultCallback<String>() {

            @Override
            public void onCompleted(String chatID) {
                if (callback != null) {
                    callback.onCompleted(chatID);
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                if (callback != null) {
                    callback.onError(errorCode, s);
                }
            }

        });
    }

    /**
     * First step of the external path: sends an invite built from the user's first name, last name
     * and email, and on success hands the new relation to createChannel.
     */
    private void createRelation(com.belrazo.binder.model.entity.User2 user) {
        // A null user is only logged, so in this case the callback is never invoked.
        if (user == null) {
            Log.w("CreatePrivateChat", "createRelation: no peer user!");
            return;
        }

        if (interactor != null) {
            interactor.createInvite(
                    user.getFirstName(), user.getLastName(), user.getEmail(), null, null,
                    new ResultCallback<UserRelation>() {
                        @Override
                        public void onCompleted(UserRelation userRelation) {
                            Log.i("CreatePrivateChat", "createRelation: success");
                            createChannel(userRelation);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e("CreatePrivateChat",
                                    "createRelation: errorCode={}, message={}",
                                    errorCode, message);

                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }
                    });
        }
    }

    @Override
    public void run(com.belrazo.binder.model.entity.User2 user) {
        this.resolveTarget(user);
        if (meeting != null) {
            // Reuse the existing chat
            if (callback != null) {
                callback.onCompleted(meeting.getBoardId());
            }
        } else {
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_local_chat)) {
                this.createLocalChat(user);
            } else {
                // Create external relation or internal chat
                if (user.isExternal()) {
                    // External collaboration
                    this.createRelation(user);
                } else {
                    // Create internal chat
                    startPrivateChat(user, null);
                }
            }
        }
    }
}
