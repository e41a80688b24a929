/*
 * Backs a contact card screen that shows a user's card, then either reports a matching org member
 * or updates the contact's email or phone and resends an invitation. setup must run first: it
 * builds the relation and board interactors, the placeholder Board and the cached UserRelation
 * that attachView, saveCardInfo and the invite chain all read. attachView shows progress and asks
 * for binder details, and the card is drawn when the board state listener reports an online
 * change. saveCardInfo then runs through checkEmailOrPhone, an org lookup, inviteUser and
 * sendInvitation, each step started from the previous step's async callback.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.OrgMemberInteractor;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CoreSdk;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.util.Log;

import java.util.List;

public class AddContactPresenter implements AddContactContract.Presenter {
    private static final String TAG = "AddContactPresenter";
    /**
     * Held only while attached; every callback checks it for null because results can arrive after
     * detachView.
     */
    private AddContactContract.View view;
    private RelationInteractorImpl interactor;
    private UserBinder binder;
    /**
     * Board that carries only the binder's board id; it is what the view receives as card info.
     */
    private Board userInfo;
    private BoardInteractor3 memberInteractor;
    /**
     * Looked up in setup only when the binder is a relation; otherwise it stays null.
     */
    private UserRelation userRelation;
    private BoardRelationCache relationManager;


    private void sendInvitation(String email, String phoneNumber) {
        interactor.resendInvitation(userRelation, !StringUtils.isEmpty(email), !StringUtils.isEmpty(phoneNumber), new ResultCallback<String>() {
            @Override
            public void onCompleted(String s) {
                if (view != null) {
                    view.onInvitationSent(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showError(errorCode);
                }
            }
        });
    }

    /**
     * Writes the typed email and phone onto the relation through the group manager first, and
     * sends the invitation only when that update succeeds, so the invitation uses the updated
     * contact details; a failed update stops the chain and shows the error.
     */
    private void inviteUser(String email, String phoneNumber) {
        CoreSdk.getInstance().getGroupManager().updateUserEmailOrPhoneNum(userRelation, email, true, phoneNumber, true, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                sendInvitation(email, phoneNumber);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showError(errorCode);
                }
            }
        });
    }

    @Override
    public void attachView(AddContactContract.View view) {
        this.view = view;
        if (view != null) {
            view.showProgress();
        }
        // Of all the listener methods only the online change acts: it draws the card and ends the
        // progress shown above, so the screen stays in progress until that event arrives.
        memberInteractor.registerStateListener(new BoardInteractor3.StateListener() {
            @Override
            public void onOnlineChanged(boolean isOnline) {
                if (AddContactPresenter.this.view != null) {
                    AddContactPresenter.this.view.showCardInfo(userInfo, userRelation);
                    AddContactPresenter.this.view.hideProgress();
                }
            }

            @Override
            public void onProgress(int action, String binderId) {
            }

            @Override
            public void onItemsLoaded(List<Member> members) {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished2() {
            }

            @Override
            public void onError2(int errCode, String errMsg) {
            }

            @Override
            public void onWarning(int errCode, String warning) {

            }

            @Override
            public void onItemsAdded(List<Member> members) {

            }

            @Override
            public void onItemsRemoved(List<Member> members) {

            }

            @Override
            public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

            }

            @Override
            public void onMemberUpdated(Member member, long workSessionId) {
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onResumed() {

            }

            @Override
            public void onCleared() {

            }
        });
        // The listener is registered before this call, so any state event raised by the fetch is
        // already observed.
        memberInteractor.fetchBinderDetails(binder, null);
    }

    @Override
    public boolean isEmailEnabled() {
        return CoreSdk.getInstance().getGroupManager().getGroup().isEmailInviteEnabled();
    }

    @Override
    public void saveCardInfo(boolean mEmailEnabled, String emailText, String phoneNumberText) {
        // Only binders with social type 0 are handled; any other type does nothing. With the email
        // flag off, the invitation is resent with the inputs as given, skipping both the org
        // lookup and the contact update.
        if (binder.getSocialType() == 0) {
            if (!mEmailEnabled) {
                sendInvitation(emailText, phoneNumberText);
            } else {
                checkEmailOrPhone(mEmailEnabled, emailText, phoneNumberText);
            }

        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Email takes priority: a non-empty email is checked and the phone is ignored; otherwise the
     * phone is checked, and a null phone leads to no lookup at all.
     */
    public void checkEmailOrPhone(boolean mEmailEnabled, String emailText, String phoneNumberText) {
        if (!StringUtils.isEmpty(emailText)) {
            checkEmail2(emailText);
        } else {
            checkPhoneNumber2(phoneNumberText);
        }
    }

    /**
     * The null checks make a second call harmless, since each interactor is nulled after its
     * cleanup.
     */
    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        if (memberInteractor != null) {
            memberInteractor.cleanup();
            memberInteractor = null;
        }
    }

    public void checkEmail2(String email) {
        Log.d(TAG, "checkEmail(), email={}", email);
        if (email != null) {
            new OrgMemberInteractor().fetchByName(email, new ResultCallback<OrgUser>() {
                @Override
                public void onCompleted(OrgUser bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.onOrgMemberFoundByEmail(bizGroupMember);
                        }
                    } else {
                        inviteUser(email, "");
                    }
                }

                @Override
                public void onError(int errorCode, String errorText) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, errorText);
                    inviteUser(email, "");
                }
            });
        }
    }

    /**
     * Same flow as checkEmail2, but looked up by key with the phone number and falling back to
     * inviteUser("", phoneNumber).
     */
    public void checkPhoneNumber2(String phoneNumber) {
        Log.d(TAG, "checkPhoneNumber(), phoneNumber={}", phoneNumber);
        if (phoneNumber != null) {
            new OrgMemberInteractor().fetchByKey(phoneNumber, new ResultCallback<OrgUser>() {
                @Override
                public void onCompleted(OrgUser bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.onOrgMemberFoundByPhone(bizGroupMember);
                        }
                    } else {
                        inviteUser("", phoneNumber);
                    }
                }

                @Override
                public void onError(int errorCode, String errorText) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, errorText);
                    inviteUser("", phoneNumber);
                }
            });
        }
    }

    @Override
    public boolean isPhoneEnabled() {
        return CoreSdk.getInstance().getGroupManager().getGroup().isPhoneNumberSignUpEnabled();
    }

    @Override
    public void setup(UserBinder binder) {
        this.binder = binder;
        // FileInteractor2 serves as the BoardInteractor3 whose listener and fetch attachView uses.
        memberInteractor = new FileInteractor2();
        userInfo = new Board();
        userInfo.setObjectId(binder.getBoardId());
        interactor = new RelationInteractorImpl();
        interactor.addListener(SessionManager.getInstance(), null);
        relationManager = CoreSdk.getInstance().getBoardRelationCache();
        if (binder.isRelation()) {
            userRelation = relationManager.getRelationForBoard(binder);
        }
    }
}
