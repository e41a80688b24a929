/*
 * Defines the user profile screen's view contract, its presenter, and a comparator that orders
 * shared meets by kind and then by last feed time. The presenter is initialized with the profile's
 * user: it sets up the interactors, finds the relation or board to use as the meet, and registers
 * listeners for binder, session and permission changes. attachView then pushes the signed-in user
 * to the view. Later calls load the sorted meet list, start an audio call or open a private chat,
 * and report through the view only while one is attached. cleanup unregisters the listeners and
 * releases the interactors.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SharedBoardInteractor;
import com.belrazo.binder.model.interactor.SharedBoardInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.ClientDelegate;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.domain.CreatePrivateChat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface UserProfileContract {
    /**
     * Puts conversations and social-type-0 relations first, mixed together by time, then relations
     * of any other social type, and last entries that are neither; each group runs newest first.
     * Example: a conversation stamped 100 against a social-type-2 relation stamped 500 returns -1,
     * so the older conversation still leads.
     */
    Comparator<UserBinder> ORDER_BY_TIME = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            if (o1.isRelation() && o1.getSocialType() != 0 && o2.isRelation() && o2.getSocialType() != 0) {
                // The arguments are swapped to get descending order: with o1 stamped 100 and o2
                // stamped 200, the result is Long.compare(200, 100) = 1, so the 200 entry comes
                // first.
                return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
            } else if ((o1.isConversation() && o2.isRelation() && o2.getSocialType() == 0)
                    || (o1.isConversation() && o2.isConversation())) {
                // o1 is a conversation and o2 is a conversation or social-type-0 relation: time alone decides.
                return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
            } else if ((o1.isRelation() && o1.getSocialType() == 0 && o2.isRelation() && o2.getSocialType() == 0)
                    || (o2.isConversation() && o1.isRelation() && o1.getSocialType() == 0)) {
                return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
            } else if (o1.isConversation() || (o1.isRelation() && o1.getSocialType() == 0)) {
                // Reached only when o2 is a non-zero social relation or neither kind, because
                // every pairing of conversations and social-type-0 relations has already returned
                // above.
                return -1;
            } else if (!o1.isConversation() && !o1.isRelation() && !o2.isConversation() && !o2.isRelation()) {
                return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
            } else if ((!o1.isConversation() && !o1.isRelation())) {
                // o1 is neither kind and o2 is one of the kinds, so o1 sorts after it.
                return 1;
            } else {
                // o1 is a non-zero social relation: it goes after a conversation or social-type-0
                // relation, and ahead of an entry that is neither.
                return (o2.isConversation() || o2.isRelation()) ? 1 : -1;
            }
        }
    };

    interface UserProfileView extends BaseView {
        void refreshUser(User2 user);

        void showMeetList(List<UserBinder> meets);

        void refreshMeetInfo();

        void onRelationDeleted2();

        void onCallStarting();

        void onCallStarted(User2 user);

        void onCallFailed();
    }

    abstract class UserProfilePresenter
            implements Presenter<UserProfileView, User2>, BinderInteractor2.BinderListener {
        /**
         * Null until attachView and again after detachView; every callback checks it before use.
         */
        private UserProfileView view;
        private SessionListener listener;

        private User2 user;
        /**
         * Holds the signed-in user taken in initialize, not the profile's user; the view is
         * refreshed with this object.
         */
        private OrgMember binder;
        private UserRelation userRelation;
        /**
         * The board used as the call's meet and by canOpenMeet; refreshRelation sets it. It keeps
         * its old value when no relation is found or when neither user is an owner.
         */
        private UserBinder meet;
        private BoardRelationCache relationManager;
        private BinderSessionInteractor interactor;
        private SharedBoardInteractor meetListInteractor;
        private BinderInteractorImpl meetInteractor;
        /**
         * Set while a call is starting and by checkCallStatus; cleared when the start attempt
         * completes or fails.
         */
        private boolean callActive;

        /**
         * Example: when the signed-in user and the profile user are both owners and flag S is set,
         * the result is true; if either is not an owner, the flag is never read.
         */
        private boolean hasVideoPermission() {
            boolean bHasVideoPermission = false;
            ConversationPermissions permissions = CoreSdk.getInstance().getConversationPermissions();
            if (SessionManager.getInstance().getCurrentUser().isOwner() && user.isOwner()) {
                if (permissions.isFlagS()) {
                    bHasVideoPermission = true;
                }
            }

            return bHasVideoPermission;
        }

        /**
         * When exactly one of the two users is an owner, the meet is the default board of their
         * relation, and that relation is subscribed for deletion events; when both are owners, it
         * is the board cached under the profile user's id.
         */
        private void refreshRelation() {
            User2 me = interactor.getCurrentUser();
            if (me.isOwner() != user.isOwner()) {
                UserRelation relation = relationManager.getRelationById(user.getUserId());
                this.userRelation = relation;
                if (this.userRelation != null) {
                    this.meet = relationManager.getDefaultBoard(this.userRelation);
                    relationManager.subscribeRelation(this.userRelation, relationListener);
                }
            } else if (me.isOwner()) {
                this.meet = CoreSdk.getInstance().getBoardCache()
                        .getBoardById(user.getUserId());
            }
        }

        /**
         * Must run before attachView and the other methods, which all read the user and
         * interactors assigned here.
         */
        @Override
        public void initialize(User2 user) {
            this.user = user;

            meetListInteractor = new SharedBoardInteractorImpl();
            meetListInteractor.initialize(SessionManager.getApiClient(), user);
            interactor = SessionManager.getInstance();
            this.relationManager = CoreSdk.getInstance().getBoardRelationCache();

            meetInteractor = new BinderInteractorImpl();
            meetInteractor.setListener(this);
            // Makes this presenter the listener, so later binder changes reach onBindersRemoved
            // and onBindersUpdated.
            meetInteractor.listBinders(true, null);

            if (user.isMyself()) {
                interactor.addBinderListener(binderListener);
            }

            // Depends on interactor and relationManager, which are assigned just above.
            refreshRelation();

            binder = interactor.getCurrentUser();

            listener = new SessionListener();
            CoreSdk.getInstance().getConversationPermissions().addConversationListener(listener);
        }

        @Override
        public void attachView(UserProfileView userProfileView) {
            this.view = userProfileView;
            // Removing first keeps the listener registered only once, because initialize already
            // added it for the user's own profile.
            if (user.isMyself()) {
                interactor.removeBinderListener(binderListener);
                interactor.addBinderListener(binderListener);
            }
            view.refreshUser(binder);
        }

        public boolean canOpenMeet() {
            // Without a meet, opening one is allowed only when flag S is set and user.hasSocial()
            // is false.
            return meet != null
                    ? true
                    : CoreSdk.getInstance().getConversationPermissions().isFlagS()
                    && !user.hasSocial();
        }

        public void loadMeetList() {
            // Null before initialize and after cleanup.
            if (meetListInteractor == null) {
                throw new IllegalStateException("mInteractor must not be null");
            }
            meetListInteractor.fetchSharedBinders2(new ResultCallback<List<UserBinder>>() {
                @Override
                public void onCompleted(List<UserBinder> meets) {
                    Log.i("UserProfile", "onCompleted()");
                    // Sorts the received list in place.
                    Collections.sort(meets, ORDER_BY_TIME);
                    if (view != null) {
                        view.showMeetList(meets);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w("UserProfile", "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        // On failure the view receives null, not an empty list.
                        view.showMeetList(null);
                    }
                }
            });
        }

        public void startMeet() {
            if (null == user) {
                Log.w("UserProfile", "startMeet: mUserObject is null!");
                return;
            }

            // This operation is async, notify the view the operation is starting
            if (view != null) {
                view.onCallStarting();
            }

            // Refreshed so that the call uses the current relation's board, or the cached board
            // when both users are owners.
            refreshRelation();
            // Raised before the async start so that isCallActive reports true while the start is
            // pending.
            callActive = true;

            ConversationPermissions permissions = CoreSdk.getInstance().getConversationPermissions();
            AudioCallController.CallOptions options = new AudioCallController.CallOptions();
            options.canInvite = permissions.isEditable();
            options.binder = meet;
            options.videoEnabled = hasVideoPermission();

            LiveMeetManager.getInstance().startAudioCall(null, new UserImpl(user), options,
                    new ApiCallback<CallSession>() {
                        @Override
                        public void onCompleted(CallSession callSession) {
                            CallSessionManager.getInstance().setSession(callSession);
                            // set up: a running call's meet takes a later tap, and after it a tap calls again
                            callActive = false;
                            if (view != null) {
                                view.onCallStarted(user);
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            callActive = false;
                            if (view != null) {
                                view.onCallFailed();
                                view.hideProgress();
                            }
                        }
                    });
        }

        /**
         * Shows progress, runs CreatePrivateChat with the relation when one exists and otherwise
         * with the user, then opens the chat URL it returns; progress is hidden on either outcome.
         */
        public void shareProfileLink() {
            if (view != null) {
                view.showProgress();
            }

            final CreatePrivateChat command = new CreatePrivateChat(new ApiCallback<String>() {
                @Override
                public void onCompleted(String url) {
                    if (view != null) {
                        view.hideProgress();
                    }

                    MEPClient.openChat(url, 0L, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });

            if (userRelation != null) {
                command.run(userRelation);
            } else {
                command.run(user);
            }
        }

        public boolean isCallSupported() {
            // Calls need flag T and no social link on the user, whereas canOpenMeet checks flag S.
            return CoreSdk.getInstance().getConversationPermissions().isFlagT() && !user.hasSocial();
        }

        /**
         * Notes whether a call is running already; then a tap on call starts nothing.
         */
        public void checkCallStatus() {
            callActive = CallSessionManager.getInstance().getSession() != null;
        }

        /**
         * True while a call is being set up or runs.
         */
        public boolean isCallActive() {
            return callActive;
        }

        @Override
        public void detachView() {
            // Keeps the own-profile listener off while no view is shown; attachView adds it back.
            if (user.isMyself()) {
                interactor.removeBinderListener(binderListener);
            }

            view = null;
        }

        /**
         * Unsubscribes using the same relation and listener that refreshRelation subscribed; after
         * this, loadMeetList throws IllegalStateException because its interactor is null.
         */
        @Override
        public void cleanup() {
            if (meetListInteractor != null) {
                meetListInteractor.cleanup();
                meetListInteractor = null;
            }

            if (user.isMyself()) {
                interactor.removeBinderListener(binderListener);
            }

            if (userRelation != null) {
                relationManager.unsubscribeRelation(this.userRelation, this.relationListener);
            }

            if (this.meetInteractor != null) {
                this.meetInteractor.cleanup();
                this.meetInteractor = null;
            }

            CoreSdk.getInstance().getConversationPermissions().removeConversationListener(listener);
        }

        /**
         * Any permission change redraws the meet info, and canOpenMeet and isCallSupported read
         * these same permissions.
         */
        private class SessionListener implements ConversationPermissions.ChangeListener {
            @Override
            public void onChanged() {
                if (view != null) {
                    view.refreshMeetInfo();
                }
            }
        }

        // Current user's information has changes
        private final BinderSessionInteractor.BinderEventListener binderListener = new BinderSessionInteractor.BinderEventListener() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadFinished() {
            }

            @Override
            public void onBinderChanged(Board binder) {
            }

            @Override
            public void onUpdated() {
            }

            @Override
            public void onErrorReported() {
            }

            // Sync start, sync end and upgrade end each redraw the view with the signed-in user
            // held in binder; the other events are ignored.
            @Override
            public void onSyncStarted() {
                if (view != null) {
                    view.refreshUser(binder);
                }
            }

            @Override
            public void onSyncFinished() {
                if (view != null) {
                    view.refreshUser(binder);
                }
            }

            @Override
            public void onUpgradeStarted() {
            }

            @Override
            public void onUpgradeFinished() {
                if (view != null) {
                    view.refreshUser(binder);
                }
            }
        };

        @Override
        public void onBindersRemoved(List<UserBinder> meets) {
            // On another user's profile, any removal reloads the shared list, whereas updates
            // reload only when the user is a member.
            if (!user.isMyself()) {
                loadMeetList();
            }
        }

        @Override
        public void onBindersAdded(List<UserBinder> meets) {

        }

        @Override
        public void onBindersUpdated(List<UserBinder> meets) {
            if (!user.isMyself()) {
                reloadIfUserMember(meets);
            }

        }

        /**
         * The labeled break leaves both loops at the first match, so a batch reloads at most once.
         * Example: three updated meets where the first and third include the user trigger a single
         * loadMeetList.
         */
        private void reloadIfUserMember(List<UserBinder> meets) {
            A:
            for (UserBinder meet : meets) {
                for (Member member : meet.getMembers2()) {
                    if (member.getUserId().equals(user.getUserId())) {
                        loadMeetList();
                        break A;
                    }
                }
            }
        }

        private final BoardRelationCache.RelationListener relationListener = new BoardRelationCache.RelationListener() {

            @Override
            public void onUpdated(UserRelation userRelation) {
            }

            @Override
            public void onDeleted(UserRelation userRelation) {
                Log.i("UserProfile", "onRelationDeleted(), userRelation: {}",
                        userRelation == null ? "" : userRelation.toString());
                if (view != null) {
                    view.onRelationDeleted2();
                }
            }
        };

        /**
         * Returns true after the account listener is told to chat with this user, and false when
         * no listener is set or user is null; the client delegate must be a MEPClientDelegate for
         * the cast to succeed.
         */
        public boolean onCallClicked() {
            ClientDelegate clientDelegate = MEPClient.getClientDelegate();
            ClientDelegate.ChatUserListener userListener =
                    ((MEPClientDelegate) clientDelegate).getAccountListener();
            if (userListener != null && user != null) {
                Log.i("UserProfile", "Click call button: notify callback");
                userListener.onChatUser(null, new UserImpl(user));
                return true;
            } else {
                return false;
            }
        }
    }
}
