/*
 * Turns a contact and a chosen channel type into an opened conversation for ChannelView. The view
 * first calls checkEmailRegistered2 or checkPhoneNumberRegistered to ask whether the address
 * already belongs to an org user. It then calls createChannel2 for an existing user object, or
 * createChannelWithDetails for typed contact fields. Every creation path ends in openUserBinder,
 * which fetches the binder and passes it to view.openBinder, or reports failure through
 * view.showError. initialize must run before any other call because it creates both interactors
 * and registers refreshListener, which cleanup removes; attachView and detachView bound the time
 * in which results reach a view.
 */
package com.belrazo.mepsdk.social;

import android.text.TextUtils;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.ItemInteractor;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.OrgMemberInteractor;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.TagEntry;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

public class ChannelPresenter implements Presenter<ChannelView, Void> {
    /**
     * Null before attachView and after detachView. Every asynchronous callback checks it, so
     * results that arrive while no view is attached are dropped.
     */
    private ChannelView view;
    /**
     * Created in initialize and set to null in cleanup; the create methods rely on it between
     * those two calls.
     */
    private RelationInteractorImpl channelInteractor;
    /**
     * Used only by the two registration checks.
     */
    private ItemInteractor userInteractor;

    /**
     * Registered in initialize and removed in cleanup. When conversation permissions change, it
     * lets an attached view recompute whether the invitation box is shown.
     */
    ConversationPermissions.ChangeListener refreshListener = new ConversationPermissions.ChangeListener() {
        @Override
        public void onChanged() {
            if (view != null) {
                view.refreshInvitation();
            }
        }
    };

    /**
     * Shared last step of every creation path except cache reuse. It turns the binder id returned
     * by an invite or update call into a full UserBinder for the view, or forwards the fetch error
     * to showError.
     */
    private void openUserBinder(String userBinderId) {
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchBinder(userBinderId, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (view != null) {
                    view.openBinder(userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /**
     * Does nothing when channelInteractor is null, that is before initialize or after cleanup. The
     * callback then never fires, so the view receives neither openBinder nor showError.
     * newClientId carries an existing user id from createChannel2 and null from
     * createChannelWithDetails.
     */
    private void inviteNewUser(String email, String firstName, String lastName,
                               String phoneNumber, String newClientId,int socialConnectType, ResultCallback<String> resultCallback) {
        if (channelInteractor != null) {
            channelInteractor.createSocialConnection(email, firstName, lastName, phoneNumber, newClientId,socialConnectType, resultCallback);
        }
    }

    /**
     * Scans every cached board and returns the first one that is active, is a social-type chat
     * hosted by the current user, has the requested social type and has a peer with the relation's
     * user id. Null means a new invitation is needed. For example, with type 30 a matching board
     * whose social type is 10 is skipped.
     */
    private UserBinder findExistingBinder(UserRelation userRelation, int type) {
        Collection<UserBinder> binders = CoreSdk.getInstance().getBoardRelationCache().getAllBoards();
        for (UserBinder binder : binders) {
            // Inactive boards are never reused, so a relation that has only inactive boards of
            // this type gets a new invitation.
            if(binder.isInactive()) {
                continue;
            }

            // A null peer fails the first condition, so boards without a resolvable peer are
            // skipped before the other checks run.
            User2 user2 = ConversationUtils.findPeerOfChat(binder);
            if (user2 != null
                    && ConversationUtils.hasSocialTypeChat(binder)
                    && binder.getHost().isMyself()
                    && binder.getSocialType() == type
                    && TextUtils.equals(user2.getUserId(), userRelation.getUserId())) {
                return binder;
            }
        }

        return null;
    }

    @Override
    public void initialize(Void arg) {
        // Both interactors must exist before any check or create call. The relation interactor is
        // registered with the session's API client here.
        channelInteractor = new RelationInteractorImpl();
        userInteractor = new OrgMemberInteractor();
        channelInteractor.addListener(SessionManager.getApiClient(), null);

        // Paired with removeConversationListener in cleanup.
        CoreSdk.getInstance().getConversationPermissions().addConversationListener(refreshListener);
    }

    /**
     * Looks the email up as an org user name. A found member goes to onUserChecked, and so does
     * null on any error. The fragment treats null as not registered and sends the invitation, so a
     * failed lookup still lets the send go ahead.
     */
    public void checkEmailRegistered2(String email) {
        Log.d("ChannelContract", "checkEmailRegistered(), email={}", email);
        userInteractor.fetchByName(email, new ResultCallback<OrgUser>() {
            @Override
            public void onCompleted(OrgUser bizGroupMember) {
                Log.i("ChannelContract", "checkEmailRegistered() onCompleted, bizGroupMember={}", bizGroupMember);
                if (view != null) {
                    view.onUserChecked(bizGroupMember);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d("ChannelContract", "checkEmailRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.onUserChecked(null);
                }
            }
        });
    }

    /**
     * Loads the invitation text right after attaching, because loadInvitationMessage writes only
     * to a non-null view; called earlier, the text would be lost.
     */
    @Override
    public void attachView(ChannelView channelView) {
        this.view = channelView;

        loadInvitationMessage();
    }

    /**
     * Same contract as checkEmailRegistered2, but looks the phone number up as a key; errors also
     * report null.
     */
    public void checkPhoneNumberRegistered(final String phoneNum) {
        Log.d("ChannelContract", "checkPhoneNumberRegistered(), phoneNumber={}", phoneNum);
        userInteractor.fetchByKey(phoneNum, new ResultCallback<OrgUser>() {
            @Override
            public void onCompleted(OrgUser bizGroupMember) {
                Log.i("ChannelContract", "checkPhoneNumberRegistered() onCompleted, bizGroupMember={}", bizGroupMember);

                if (view != null) {
                    view.onUserChecked(bizGroupMember);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d("ChannelContract", "checkPhoneNumberRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.onUserChecked(null);
                }
            }
        });
    }

    /**
     * Picks one of three paths. With a cached relation and type 0, it updates the invitee, may
     * post the message and opens the binder. With a cached relation and any other type, it reuses
     * a matching social binder from the cache, or invites one if none exists. Without a relation,
     * it invites using the user object's own fields and id, for every type. Example: relation
     * cached, type 30, and an active matching board of social type 30 hosted by the current user
     * gives openBinder at once, with no network request.
     */
    public void createChannel2(User2 userObject, final int type, final String message) {
        Log.d("ChannelContract", "createChannel(), userObject={}, type={}", userObject, type);
        // The relation comes only from the local cache. A user with no cached relation always
        // takes the invitation path, even for type 0.
        final UserRelation userRelation = CoreSdk.getInstance().getBoardRelationCache().getRelationById(userObject.getUserId());
        Log.d("ChannelContract", "createChannel(),userRelation={}", userRelation);
        if (userRelation != null) {
            if (type == 0) {
                // The callback receives the id of the binder to open.
                channelInteractor.updateInvitee(userRelation, false, new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String userbinderId) {
                        // The message is posted to the conversation only when the org enables
                        // invitation messages and the message is non-empty. A failure there is
                        // only logged.
                        if (CoreSdk.getInstance().getGroupManager().getGroup().isWelcomeMessageEnabled()) {
                            // addMembers takes no binder argument, so the binder it acts on comes
                            // from the preceding addBinderListener call on this fresh interactor.
                            // The Board carries only the id.
                            BinderInteractor3 binderInteractor3 = new MemberRequestInteractorImpl();
                            Board board = new Board();
                            board.setObjectId(userbinderId);
                            binderInteractor3.addBinderListener(board, null);

                            if (!TextUtils.isEmpty(message)) {
                                binderInteractor3.addMembers(message, null, null, new ResultCallback<Void>() {
                                    @Override
                                    public void onCompleted(Void aVoid) {
                                        Log.i("ChannelContract", "forwardTextMessage: success");
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        Log.e("ChannelContract", "forwardTextMessage: errorCode={}, message={}", i ,s);
                                    }
                                });
                            }
                        }

                        // Runs without waiting for the message, so the binder opens whether
                        // or not the message was posted.
                        openUserBinder(userbinderId);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                    }
                });
            } else {
                // Non-zero types never call updateInvitee; they first look for a conversation of
                // the same social type.
                UserBinder userBinder = findExistingBinder(userRelation, type);
                Log.d("ChannelContract", "createChannel(), userBinder={}", userBinder);
                // No reusable binder, so a social connection is created from the relation's
                // contact fields and user id.
                if (userBinder == null) {
                    inviteNewUser(userRelation.getEmail(), userRelation.getFirstName(), userRelation.getLastName(),
                            userRelation.getPhoneNumber(), userRelation.getUserId(), type, new ResultCallback<String>() {
                                @Override
                                public void onCompleted(String userBinderId) {
                                    openUserBinder(userBinderId);
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    if (view != null) {
                                        view.showError(errorCode, message);
                                    }
                                }
                            });
                } else {
                    // Existing binder: it is opened straight from the cache, without
                    // openUserBinder.
                    if (view != null) {
                        view.openBinder(userBinder);
                    }
                }
            }
        } else {
            //invite new user
            inviteNewUser(userObject.getEmail(), userObject.getFirstName(), userObject.getLastName(),
                    userObject.getPhoneNumber(), userObject.getUserId(), type, new ResultCallback<String>() {
                        @Override
                        public void onCompleted(String userBinderId) {
                            openUserBinder(userBinderId);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showError(errorCode, message);
                            }
                        }
                    });
        }
    }


    /**
     * Keeps the interactors and the listener. Requests still in flight complete later and find
     * view null.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Creates a channel from typed contact fields with no existing user. Type 0 first creates an
     * invite relation, then runs the same update, welcome-message and open steps as
     * createChannel2. Any other type creates a social connection with a null client id. At type 0
     * nothing happens when channelInteractor is null.
     */
    public void createChannelWithDetails(final String firstName, final String lastName, final String email, final String phoneNum, final int type, final String message) {
        Log.d("ChannelContract", "createChannel(). firstName={}, lastName={}, email={}, phoneNum={}, type={}, msg={}", firstName, lastName, email, phoneNum, type, message);
        if (type == 0) {
            if (channelInteractor != null) {
                channelInteractor.createInvite(firstName, lastName, email, "", phoneNum, new ResultCallback<UserRelation>() {
                    @Override
                    public void onCompleted(UserRelation userRelation) {
                        // A null relation ends the flow quietly: the view gets neither openBinder
                        // nor showError.
                        if (userRelation != null) {
                            channelInteractor.updateInvitee(userRelation, false, new ResultCallback<String>() {
                                @Override
                                public void onCompleted(String userbinderId) {
                                    // Same welcome-message step as in createChannel2; the binder
                                    // opens whether or not the message is posted.
                                    if (CoreSdk.getInstance().getGroupManager().getGroup().isWelcomeMessageEnabled()) {
                                        BinderInteractor3 binderInteractor3 = new MemberRequestInteractorImpl();
                                        Board board = new Board();
                                        board.setObjectId(userbinderId);
                                        binderInteractor3.addBinderListener(board, null);

                                        if (!TextUtils.isEmpty(message)) {
                                            binderInteractor3.addMembers(message, null, null, new ResultCallback<Void>() {
                                                @Override
                                                public void onCompleted(Void aVoid) {
                                                    Log.i("ChannelContract", "forwardTextMessage: success");
                                                }

                                                @Override
                                                public void onError(int i, String s) {
                                                    Log.e("ChannelContract", "forwardTextMessage: errorCode={}, message={}", i ,s);
                                                }
                                            });
                                        }
                                    }

                                    openUserBinder(userbinderId);
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    if (view != null) {
                                        view.showError(errorCode, message);
                                    }
                                }
                            });

                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                    }
                });
            }
        } else {//invite new user
            inviteNewUser(email, firstName, lastName, phoneNum, null, type, new ResultCallback<String>() {
                @Override
                public void onCompleted(String userBinderId) {
                    openUserBinder(userBinderId);
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.showError(errorCode, message);
                    }
                }
            });

        }
    }

    /**
     * Nulls channelInteractor so a repeated cleanup skips it; the permissions listener is removed
     * on every call.
     */
    @Override
    public void cleanup() {
        if (null != channelInteractor) {
            channelInteractor.cleanup();
            channelInteractor = null;
        }

        CoreSdk.getInstance().getConversationPermissions().removeConversationListener(refreshListener);
    }

    /**
     * Takes the value of the first tag whose key is "invitation_message". A missing tag list, no
     * such tag or an empty value falls back to the localized welcome text. Example: a tag
     * ("invitation_message", "") gives "", so the default string is used. Only a view attached at
     * the time receives the text.
     */
    void loadInvitationMessage() {
        String msg = null;
        List<TagEntry> tags = SessionManager.getInstance().getTags();
        if (tags != null) {
            for (TagEntry tag : tags) {
                if ("invitation_message".equals(tag.getKey())) {
                    msg = tag.getValue();
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(msg)) {
            msg = BinderAppManager.getLocalizedString(R.string.Welcome_Thank_you_for_accepting_my_invitation);
        }

        if (view != null) {
            view.setMessageText(msg);
        }
    }
}
