/*
 * Backs a chat-info screen for one conversation: it holds the UserBinder given to setBinder, a
 * Board that starts out holding only that binder's board id, and a ChatInfoView attached and
 * detached around it. attachView shows progress and asks binderInteractor for details. The
 * listener registered in the constructor reacts to the interactor's callbacks by fetching members,
 * merging them into activeMembers and otherMembers, sorting them, querying presence and pushing
 * the merged list to the view. Until a callback sets binderLoaded, answers such as isOwner,
 * hasJoined and getTitle read the UserBinder; after that they read the Board. setBinder is
 * expected to run before attachView, because the callbacks dereference binder and binderInfo;
 * cleanup then removes the listeners and the interactor that setBinder created.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.util.LocalBoardUtils;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.mepsdk.FeatureConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ChatInfoPresenter implements IChatInfoPresenter {
    final static String TAG = "ChatInfoPresenter";

    /**
     * Set by attachView and cleared by detachView. Asynchronous callbacks test it for null before
     * using it, because results can arrive after the screen is gone.
     */
    ChatInfoView view;
    /**
     * The conversation as passed to setBinder; status, flags and title are read from it until the
     * board has loaded.
     */
    UserBinder binder;
    /**
     * Created in setBinder with only the object id set; updateMembers reads it, as do the loaded
     * branches of isOwner, hasJoined, getTitle and isLimitedView.
     */
    Board binderInfo;

    /**
     * Copied from binder.isReadOnly() in setBinder; when true, updateMembers keeps every removable
     * member in otherMembers.
     */
    private boolean readOnly;
    /**
     * Relation looked up for a relation binder in setBinder and subscribed there, unsubscribed in
     * cleanup; the store listener replaces it only while its status is 0.
     */
    private UserRelation relation;
    private ChatControllerImpl chatController;
    /**
     * Created in setBinder and set to null by cleanup; getRelationUser and onResendClick return
     * early while it is null.
     */
    private RelationInteractorImpl mediaInteractor;
    /**
     * Reset to false by attachView and set to true by onResumed or onOnlineChanged; it selects
     * whether answers come from binderInfo or from binder.
     */
    private boolean binderLoaded = false;

    /**
     * Holds exactly the list that the last fetchContacts or fetchRecentContacts returned; in the
     * non-relation case its size is the split count passed to the view.
     */
    private final List<Member> activeMembers = new ArrayList<>();
    /**
     * Extra members that updateMembers picks from the board's removable, restorable and deleted
     * lists; it is shown after the active members in the merged list.
     */
    private final List<Member> otherMembers = new ArrayList<>();

    /**
     * Registered with binderInteractor in the constructor, so it receives the events for the fetch
     * started by attachView; the callbacks left empty ignore their events.
     */
    private final BoardInteractor3.StateListener binderListener = new BoardInteractor3.StateListener() {
        @Override
        public void onCleared() {
            Log.d(TAG, "onBinderDeleted");
            if (view != null) {
                view.onFinished();
            }
        }

        @Override
        public void onProgress(int progress, String message) {

        }

        @Override
        public void onStarted() {
            // Refreshes only the header and notification sections; the member lists are not
            // touched.
            Log.d(TAG, "onBinderUpdated");
            if (view != null) {
                view.refreshHeader();
                view.refreshNotificationSetting();
            }
        }

        @Override
        public void onFinished2() {

        }

        @Override
        public void onResumed() {
            // Marks the board loaded, refetches members with fetchContacts and, for a binder whose
            // status is 10, starts the background accept in autoJoinBinder.
            Log.d(TAG, "onBinderUpToDate");
            binderLoaded = true;

            /* refresh members */
            refreshMembers();

            autoJoinBinder(binder);
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onError2(int errorCode, String errorMessage) {

        }

        @Override
        public void onWarning(int warnCode, String warnMessage) {

        }

        @Override
        public void onMemberUpdated(Member member, long updAt) {

        }

        @Override
        public void onOnlineChanged(boolean isOnline) {
            // The fullest refresh: it marks the board loaded, auto-joins, refreshes every view
            // section and loads members with fetchRecentContacts. The member load and the invite
            // button update run only while a view is attached.
            Log.d(TAG, "onBinderLoadSuccess");
            binderLoaded = true;

            autoJoinBinder(binder);

            if (view != null) {
                view.refreshHeader();
                view.refreshNotificationSetting();
                view.refreshLeaveAndDeleteOptions();
                view.refreshDuplicateVisibility();

                /* load binder members */
                loadMembers();

                /* update the button on the invitation binder */
                updateInviteButton();
            }
        }

        @Override
        public void onItemsLoaded(List<Member> contacts) {
            // If the delivered list contains the current user the screen closes; otherwise members
            // are refetched. The loop stops at the first match, since one match decides the
            // outcome.
            boolean isMeLeft = false;
            for (Member contact : contacts) {
                if (contact.isMyself()) {
                    isMeLeft = true;
                    break;
                }
            }
            if (isMeLeft) {
                Log.d(TAG, "onBinderMembersDeleted, leave");
                if (view != null) {
                    view.onFinished();
                }

            } else {
                refreshMembers();
            }
        }

        @Override
        public void onItemsAdded(List<Member> contacts) {
            // Refreshes the header first, then refetches members and re-evaluates the invite
            // button, which depends on the binder's chat status.
            if (view != null) {
                view.refreshHeader();
            }
            refreshMembers();

            /* update the button on the invitation binder */
            updateInviteButton();
        }

        @Override
        public void onItemsRemoved(List<Member> contacts) {
            // Any removal triggers a full refetch, not a local edit of the cached lists.
            refreshMembers();
        }

        @Override
        public void onMemberChanged(BoardInteractor3.MemberEntry member) {

        }
    };

    /**
     * Orders members so that the current user comes first, joined members come before not joined
     * ones, and among two joined members those who are neither admin nor guest come before admins
     * and guests. Remaining ties fall back to a case-insensitive name compare. Example: joined
     * admin Ann against joined plain Bob returns 1 at the admin-or-guest check, so Bob sorts first
     * even though Ann comes first by name.
     */
    private final Comparator<Member> memberComparator = new Comparator<Member>() {
        @Override
        public int compare(Member m1, Member m2) {
            if (m1.isMyself()) {
                return -1;
            }

            if (m2.isMyself()) {
                return 1;
            }

            // show the joined user who in front of the un-joined user
            if (m1.isJoined() && !m2.isJoined()) {
                return -1;
            }
            if (!m1.isJoined() && m2.isJoined()) {
                return 1;
            }

            if (m1.isJoined() && m2.isJoined()) {
                // show the non-admin and non-guest users in front of the admins and guests.
                if ((m1.isAdmin() || m1.isGuest()) && !m2.isAdmin() && !m2.isGuest()) {
                    return 1;
                }
                if (!m1.isAdmin() && !m1.isGuest() && (m2.isAdmin() || m2.isGuest())) {
                    return -1;
                }
            }

            // Reached for two members who are both not joined, or for two joined members in the
            // same admin-or-guest group; m1's name must be non-null because compareToIgnoreCase is
            // called on it.
            return m1.getName().compareToIgnoreCase(m2.getName());
        }
    };

    // The relation store listener of a relation conversation, removed by cleanup.
    private CollectionListener<UserRelation> relationStoreListener;

    /**
     * Subscribed to the current relation in setBinder. On an update it rebuilds the combined list
     * from the cached activeMembers and otherMembers without refetching, so it shows whatever
     * updateMembers stored last.
     */
    private final BoardRelationCache.RelationListener relationListener = new BoardRelationCache.RelationListener() {
        @Override
        public void onUpdated(UserRelation userRelation) {
            if (view != null) {
                view.refreshHeader();

                // total is a fresh copy, so when showMemberList removes the joined and external
                // entries from it, the cached lists stay intact.
                final List<Member> total = new ArrayList<>(activeMembers.size() + otherMembers.size());
                total.addAll(activeMembers);
                total.addAll(otherMembers);
                Collections.sort(total, memberComparator);
                // Relation binders are split into joined-or-external members and the rest in
                // showMemberList; other binders pass the whole list with activeMembers.size() as
                // the count and no second list.
                if (binder.isRelation()) {
                    showMemberList(total);
                } else {
                    view.updateMembers(total, activeMembers.size(), null, 0);
                }
                /* update the button on the invitation binder */
                updateInviteButton();
            }
        }

        @Override
        public void onDeleted(UserRelation userRelation) {

        }
    };

    /**
     * Read once at construction; checks that use this field do not see later permission changes,
     * whereas updateMembers and getTitle query the permissions again.
     */
    private final boolean collaborationEnabled = CoreSdk.getInstance().getConversationPermissions().isCollaborationEnabled();

    /**
     * Used only by setNotificationLevel.
     */
    private final BinderInteractor2 notificationInteractor = new BinderInteractorImpl();
    /**
     * Carries the board fetches and updates used by this presenter, and is the source of
     * binderListener's events.
     */
    final BoardInteractor3 binderInteractor = new FileInteractor2();
    private final BoardRelationCache relationManager;
    private final PresenceManager presenceManager;

    /**
     * Registering the listener here, before any fetch can be started, means no event from
     * attachView's fetchBinderDetails is delivered without it.
     */
    ChatInfoPresenter() {
        binderInteractor.registerStateListener(binderListener);
        presenceManager = CoreSdk.getInstance().getPresenceManager();
        relationManager = CoreSdk.getInstance().getBoardRelationCache();
    }

    /**
     * Copies contacts into activeMembers, then rebuilds otherMembers from binderInfo's removable
     * members: joined members are kept, all are kept when read-only, and in a relation
     * conversation with collaboration off the external ones are kept too; every other entry is
     * removed. Example: not read-only, not a relation, removable [A joined, B not joined] leaves
     * otherMembers as [A].
     */
    private void updateMembers(List<Member> contacts) {
        activeMembers.clear();
        activeMembers.addAll(contacts);

        otherMembers.clear();
        List<Member> generalList = binderInfo.getRemovableMembers();
        // Entries are removed through the iterator, which is how a list can be changed during the
        // loop without ConcurrentModificationException; the returned list must therefore support
        // remove.
        for (Iterator<Member> iterator = generalList.iterator(); iterator.hasNext(); ) {
            Member member = iterator.next();
            if (member.isJoined() || readOnly) continue;

            // Keep external members of a relation conversation when collaboration is off.
            if (binderInfo.isRelation() && !collaborationEnabled && member.isExternal()) {
                continue;
            }

            iterator.remove();
        }

        otherMembers.addAll(generalList);

        // Permissions are queried afresh here, not read from collaborationEnabled. A restorable
        // member is added only if it is not already present by equals, so a member found in both
        // lists appears once.
        if (binderInfo.isRelation() && CoreSdk.getInstance().getConversationPermissions()
                .isCollaborationEnabled()) {
            List<Member> inactiveMembers = binderInfo.getRestorableMembers();
            for (Member member : inactiveMembers) {
                if (!otherMembers.contains(member)) {
                    otherMembers.add(member);
                }
            }
        }

        // Social-type boards also show deleted members, but only external ones that are not
        // already present.
        if(ConversationUtils.hasSocialType(binderInfo)) {
            List<Member> deletedMembers = binderInfo.getDeletedMembers();
            for (Member member : deletedMembers) {
                if (!otherMembers.contains(member) && member.isExternal()) {
                    otherMembers.add(member);
                }
            }
        }

        // Sorting and the presence query run only after both lists are final; the view sections
        // are refreshed here, and the member list again when presence returns.
        sortAndQueryPresence();

        if (view != null) {
            view.refreshHeader();
            view.refreshLeaveAndDeleteOptions();
            view.refreshDuplicateVisibility();
        }
    }

    /**
     * Used only by canLeave. Before loading, the binder's own status must be 0; after loading, the
     * board's self member must exist and have status 0.
     */
    private boolean hasJoined() {
        if (binderLoaded) {
            final Member me = binderInfo.getSelfBoardUser();
            return me != null && me.getStatus() == 0;
        } else {
            return binder.getStatus() == 0;
        }
    }

    /**
     * Fetches with fetchContacts(false, ...) and routes the result into updateMembers; an error
     * leaves the cached lists and the view unchanged.
     */
    private void refreshMembers() {
        if (binderInteractor != null) {
            binderInteractor.fetchContacts(false, new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> contacts) {
                    updateMembers(contacts);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    /**
     * Called from onOnlineChanged; unlike refreshMembers it uses fetchRecentContacts and hides the
     * progress when the fetch fails.
     */
    private void loadMembers() {
        binderInteractor.fetchRecentContacts(new ResultCallback<List<Member>>() {
            @Override
            public void onCompleted(List<Member> contacts) {
                updateMembers(contacts);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Sorts both lists in place, then asks the presence manager about activeMembers only. The view
     * gets the member list only on success, while progress is hidden on either outcome; setVisible
     * also calls this to re-sort the cached lists without a fetch.
     */
    private void sortAndQueryPresence() {
        Collections.sort(activeMembers, memberComparator);
        Collections.sort(otherMembers, memberComparator);
        presenceManager.queryStatuses(activeMembers, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void rsp) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    // Both lists are read when the callback runs, so the merge reflects any update
                    // that arrived between the query and its answer.
                    final List<Member> total = new ArrayList<>(activeMembers.size() + otherMembers.size());
                    total.addAll(activeMembers);
                    total.addAll(otherMembers);
                    Collections.sort(total, memberComparator);
                    if (binder.isRelation()) {
                        showMemberList(total);
                    } else {
                        view.updateMembers(total, activeMembers.size(), null, 0);
                    }
                }
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    private void updateInviteButton() {
        if (this.view != null) {
            // getChatStatus yields the code checked below; for example, a non-local binder with
            // status 20 passes true, and a local binder passes false whatever its status.
            int status = ConversationUtils.getChatStatus(binder);
            // valid only for a non-local binder whose chat status is 10 or 20
            final boolean valid = !binder.isLocal()
                    && (status == 10 || status == 20);
            this.view.onUserRelationPendingChanged(valid);
        }
    }

    /**
     * Splits the list into users who are joined or external and the rest. clientNum counts users
     * who are not admins, plus external admins when the binder is a social-type chat. Example: [me
     * joined admin, X joined, Y not joined and not external] gives users [me, X], clientNum 1 and
     * a remainder [Y] of size 1.
     */
    private void showMemberList(List<Member> totalList) {
        // A null or empty list returns without calling the view, so the previous member list stays
        // on screen.
        if (totalList == null || totalList.isEmpty()) {
            return;
        }
        int clientNum = 0;
        List<Member> users = new ArrayList<>();
        for (Member user : totalList) {
            if (user.isJoined() || user.isExternal()) {
                users.add(user);
                if (!user.isAdmin() || (user.isExternal() && ConversationUtils.hasSocialTypeChat(binder))) {
                    clientNum++;
                }
            }
        }
        // Mutates the caller's list by equals; what remains is every member who is neither joined
        // nor external, and both callers pass a fresh copy.
        totalList.removeAll(users);

        if (view != null) {
            view.updateMembers(users, clientNum, totalList, totalList.size());
        }
    }

    /**
     * Only status 10 triggers acceptMeetInvitation; the outcome is only logged and the view is not
     * told. Both callers pass the binder field.
     */
    private void autoJoinBinder(UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.d(TAG, "acceptBinder(): auto join to the binder");
            // accept it in background
            InteractorFactory.getInstance().makeUserBindersInteractor().acceptMeetInvitation(binder, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Find the current relation user
     *
     * @return User, {@code null} if it cannot be looked up
     */
    private User2 getRelationUser() {
        // Returns null before setBinder and after cleanup, since mediaInteractor is null then.
        if (mediaInteractor == null || binder == null) {
            return null;
        }

        User2 user;
        // Social type 0 looks the user up in the relation cache; every other type uses the board's
        // owner member.
        if (binder.getSocialType() == 0) {
            user = CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(binder);
        } else {
            user = BoardRelationCache.findOwnerMemberOfBoard(binder);
        }

        return user;
    }

    /**
     * Resend the invitation of the relation user
     */
    @Override
    public void onResendClick(View anchorView) {
        // Does nothing before setBinder or after cleanup, when mediaInteractor is null.
        if (mediaInteractor == null || binder == null) {
            return;
        }

        if (binder.getSocialType() == 0) {
            // For social type 0, the details view opens instead of a resend when the current user
            // is an org admin, no relation was found, or the relation has no email; otherwise
            // updateInvitee runs with true for the relation currently in the cache.
            if (isCurrentUserAdmin() || relation == null || TextUtils.isEmpty(relation.getEmail())) {
                if (view != null) {
                    view.onOpenDetails(anchorView);
                }
            } else {
                mediaInteractor.updateInvitee(CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(binder), true, new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String s) {
                        if (view != null) {
                            view.onUserBinderUpdated(binder, true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.onUserBinderUpdated(binder, false);
                            view.showErrorDialog(errorCode, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog's button reruns onResendClick with the same
                                    // anchor, so each retry goes through all the checks again.
                                    onResendClick(anchorView);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Other social types resend to the owner member's id, email and phone; without an
            // owner, failure is reported to the view with no retry dialog.
            User2 relationUser = BoardRelationCache.findOwnerMemberOfBoard(binder);
            if (relationUser == null) {
                if (view != null) {
                    view.onUserBinderUpdated(binder, false);
                }
                return;
            }
            mediaInteractor.resendSocialInvitation(relationUser.getUserId(), relationUser.getEmail(), relationUser.getPhoneNumber(), binder.getSocialType(), new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.onUserBinderUpdated(binder, true);
                    }
                }

                @Override
                public void onError(int errorCode, String errMsg) {
                    if (view != null) {
                        view.onUserBinderUpdated(binder, false);
                        view.showErrorDialog(errorCode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onResendClick(anchorView);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reads the org-admin flag of the session's current user, not the member's role on this board
     * as isSelfAdmin does.
     */
    public boolean isCurrentUserAdmin() {
        return SessionManager.getInstance().getCurrentUser().isOrgAdmin();
    }

    @Override
    public void setBinder(UserBinder binder) {
        // Must run before attachView and the listener callbacks, which dereference binder;
        // relation binders also get the cache subscription and the store listener here.
        this.binder = binder;
        if (binder.isRelation()) {
            relation = relationManager.getRelationForBoard(this.binder);
            if (relation != null) {
                relationManager.subscribeRelation(relation, relationListener);
            }

            relationStoreListener = new CollectionListener<UserRelation>() {
                @Override
                public void onUpdated(Collection<UserRelation> retrieved) {
                    // The relation is looked up again only while its status is 0; a null relation
                    // stays null, but the header is refreshed on every store update.
                    if (relation != null && relation.getRelationStatus() == 0) {
                        relation = relationManager.getRelationForBoard(ChatInfoPresenter.this.binder);
                    }
                    if (view != null) {
                        view.refreshHeader();
                    }
                }

                @Override
                public void onAdded(Collection<UserRelation> removed) {
                }

                @Override
                public void onDeleted(Collection<UserRelation> removed) {
                }
            };
            CoreSdk.getInstance().getRelationStore().addCollectionListener(relationStoreListener);
        }

        readOnly = binder.isReadOnly();
        // binderInfo starts with only its object id, so answers based on the Board wait for
        // binderLoaded.
        binderInfo = new Board();
        binderInfo.setObjectId(binder.getBoardId());

        mediaInteractor = new RelationInteractorImpl();
        mediaInteractor.addListener(SessionManager.getApiClient(), null);

        final String boardId = binder.getBoardId();
        // Looks up the object registered under the board id with the key ChatController; the cast
        // throws ClassCastException if that object is of another type, and a null result turns off
        // the host callbacks.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(boardId, "ChatController");
    }

    public void initialize(UserBinder binder) {
        // Delegates to setBinder and does nothing else.
        setBinder(binder);
    }

    @Override
    public boolean isOwner() {
        // After loading, the board owner's isMyself decides; a missing owner, or any call before
        // loading, falls back to binder.isOwner().
        if (binderLoaded) {
            User2 owner = binderInfo.getOwner();
            return owner != null ? owner.isMyself() : binder.isOwner();
        } else {
            return binder.isOwner();
        }
    }

    @Override
    public int getNotificationLevel() {
        return binder.getNotificationLevel();
    }

    @Override
    public void setNotificationLevel(int level) {
        // Returns at once when the level equals the binder's current one, so no progress is shown
        // and no request is sent.
        if (getNotificationLevel() == level) return;

        if (view != null) {
            view.showProgress();
        }

        // On success the notification section is refreshed and progress hidden; on failure only
        // progress is hidden.
        notificationInteractor.updateNotificationLevel(binder, level, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void rsp) {
                Log.d(TAG, "update notification level[binder={}, level={}] successfully.", binder.getBoardId(), level);
                if (view != null) {
                    view.refreshNotificationSetting();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "update notification level[binder={}, level={}] failed, error={}, msg={}", binder.getBoardId(), level, errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void attachView(ChatInfoView view) {
        this.view = view;
        // Progress is shown and binderLoaded cleared before fetchBinderDetails, so until
        // binderListener reports back every branch reads binder. The progress is hidden by the
        // presence query, a failed recent-contacts fetch, or the end of another action.
        view.showProgress();

        binderLoaded = false;
        binderInteractor.fetchBinderDetails(this.binder, null);
    }

    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    @Override
    public boolean isSelfAdmin() {
        // Scans the Board returned by getCurrentUser for the member marked as myself and returns
        // its admin flag; no board, or no such member, gives false.
        Board ci = binderInteractor.getCurrentUser();
        if (ci != null) {
            Collection<Member> members = ci.getMembers();
            for (Member o : members) {
                if (o.isMyself()) {
                    return o.isAdmin();
                }
            }
        }
        return false;
    }

    @Override
    public boolean resendRelationInvite() {
        // Delegates to the host's resend listener, passing a new ChatImpl wrapper and the relation
        // user; without a controller, listener or relation user it returns false, otherwise the
        // listener's answer.
        if (chatController != null && chatController.getResendRelationInvitationListener() != null) {
            final User2 relationUser = this.getRelationUser();
            if (relationUser == null) {
                return false;
            }
            return chatController.getResendRelationInvitationListener().onResendRelationInvite(new ChatImpl(this.binder), relationUser);
        }
        return false;
    }

    @Override
    public boolean canAddMembers() {
        // All five conditions must hold: collaboration off, a plain conversation, owner, not
        // inactive, and the add-member permission.
        return !collaborationEnabled && ConversationUtils.isPlainConversation(binderInfo) && isOwner()
                && !binder.isInactive()
                && CoreSdk.getInstance().getConversationPermissions().isAddMemberEnabled();
    }

    @Override
    public boolean canAddContact() {
        // Inactive, read-only or owned binders never qualify. With collaboration off, the
        // leave-chat flag decides; with it on, only a relation binder with no cached relation
        // qualifies, again subject to that flag.
        if (binder.isInactive()) {
            return false;
        }

        if (binder.isReadOnly()) {
            return false;
        }

        if (isOwner()) {
            return false;
        }

        if (!collaborationEnabled) {
            return FeatureConfig.isLeaveChatEnabled();
        }

        if (!binder.isRelation()) {
            return false;
        }

        boolean isRelation = relationManager.getRelationForBoard(this.binder) != null;
        return !isRelation && FeatureConfig.isLeaveChatEnabled();
    }

    /**
     * An active conversation that is not a social chat (as for leaving); read-only and locked ones are the screen's
     * own checks.
     */
    @Override
    public boolean canRename() {
        return !binder.isInactive() && !ConversationUtils.isSocialChat(binder);
    }

    /**
     * The board is locked.
     */
    @Override
    public boolean isLocked() {
        return binderInfo.isLocked();
    }

    @Override
    public void updateMember(final Member member) {
        // Calls view.showProgress without a null check, so a view must be attached here; the
        // member goes to deleteContact, and on failure the dialog's button retries with the same
        // member.
        view.showProgress();
        binderInteractor.deleteContact(member, new ResultCallback<Void>() {

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                view.showErrorDialog(errorCode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updateMember(member);
                    }
                });
            }
        });
    }

    @Override
    public boolean canShowPendingClient() {
        // The host callback can veto the pending client; with no controller or no callback it
        // defaults to allowing it.
        boolean canShowResendInviteCallback = true;
        if (chatController != null && chatController.getResendInviteCallback() != null) {
            canShowResendInviteCallback = chatController.getResendInviteCallback().canShowResendInviteView();
        }

        // After loading, the board must not be expired; before loading, the binder must not be
        // inactive.
        if (binderLoaded) {
            return canShowResendInviteCallback && binderInfo != null && !binderInfo.isExpired();
        } else {
            return canShowResendInviteCallback && binder != null && !binder.isInactive();
        }
    }

    @Override
    public void rename(final String name) {
        if (view != null) {
            view.showProgress();
        }
        Log.d(TAG, "renameConversation(), name: {}", name);
        // Sends the new name through binderInteractor.resetPassword; on success the header is
        // refreshed, so getTitle is read again.
        binderInteractor.resetPassword(name, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void rsp) {
                Log.d(TAG, "rename conversation[binder={}, name={}] successfully.", binder.getBoardId(), name);
                if (view != null) {
                    view.refreshHeader();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "rename conversation[binder={}, name={}] failed, error={}, msg={}.", binder.getBoardId(), name, errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void detachView() {
        // Only drops the reference; the listeners stay registered until cleanup, and their
        // callbacks skip the view while it is null.
        this.view = null;
    }

    @Override
    public void cleanup() {
        // Reverses the constructor and setBinder: the interactor is cleaned up, relationListener
        // unsubscribed, the store listener removed, and mediaInteractor set to null so later
        // resend calls return early.
        binderInteractor.cleanup();
        if (relation != null) {
            relationManager.unsubscribeRelation(relation, relationListener);
        }
        if (relationStoreListener != null) {
            CoreSdk.getInstance().getRelationStore().removeCollectionListener(relationStoreListener);
        }
        if (mediaInteractor != null) {
            mediaInteractor.cleanup();
            mediaInteractor = null;
        }
    }

    @Override
    public boolean isTodoEnabled() {
        ConversationPermissions permissions = CoreSdk.getInstance().getConversationPermissions();
        return permissions.isTodoAllowed() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo) && !isLimitedView();
    }

    @Override
    public String getEmail() {
        return binderInfo.getEmailAddress();
    }

    @Override
    public String getTitle() {
        // For an inactive binder with collaboration on, the team or actor name of the latest
        // conversation member wins when one exists.
        if (this.binder.isInactive() && CoreSdk.getInstance().getConversationPermissions().isCollaborationEnabled()) {
            Member latestConversationMember = ConversationUtils.findLatestConversationMember(binderInfo);
            if (latestConversationMember != null) {
                return ContactNameUtils.getTeamOrActorName(latestConversationMember);
            }
        }

        // Otherwise the title comes from the board once it has loaded, or from the binder before
        // that.
        if (binderLoaded) {
            return ConversationUtils.getConversationTitle(binderInfo);
        } else {
            return ConversationUtils.getChatTitle(binder);
        }
    }

    @Override
    public void leaveConversation() {
        if (view != null) {
            view.showProgress();
        }
        // Leaves through clearCache; success hides progress and closes the screen, failure only
        // hides progress. deleteConversation uses the same call for non-local boards.
        binderInteractor.clearCache(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void rsp) {
                Log.d(TAG, "leave conversation[binder={}] successfully.", binder.getBoardId());
                if (view != null) {
                    view.hideProgress();
                    view.onFinished();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "leave conversation[binder={}] failed, error={}, msg={}.", binder.getBoardId(), errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public boolean isLimitedView() {
        // After loading, the board's social type decides; before loading, the binder's social-type
        // chat check decides.
        return binderLoaded ? ConversationUtils.hasSocialType(binderInfo) : ConversationUtils.hasSocialTypeChat(binder);
    }

    @Override
    public boolean canDelete() {
        // Allowed only for the owner of a binder that is active, writable and not a relation, with
        // collaboration off.
        return !collaborationEnabled && !binder.isReadOnly()
                && !binder.isRelation()
                && isOwner()
                && !binder.isInactive();
    }

    @Override
    public void removeMember(final Member member) {
        // Null members are ignored; no progress is shown for this request.
        if (member == null) return;
        binderInteractor.removeContact(member, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "removeMember: completed");
                // After a successful removal, settings are fetched only when isNotBlocked holds
                // for the board.
                if (ConversationUtils.isNotBlocked(binderInfo)) {
                    fetchOwnerCap();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showErrorDialog(errorCode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeMember(member);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the invite-sent tip only when the settings hold has_board_owner_delegate set to true;
     * a missing key or false does nothing, and errors are ignored.
     */
    private void fetchOwnerCap() {
        // fetch conversation settings
        binderInteractor.fetchSettings(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> settings) {
                if (settings.containsKey("has_board_owner_delegate")) {
                    // The value is cast and unboxed, so it must be a non-null Boolean.
                    boolean hasDelegate = (Boolean) settings.get("has_board_owner_delegate");
                    Log.i(TAG, "fetchOwnerCap: value={}", hasDelegate);
                    if (view != null && hasDelegate) {
                        view.showInviteSentTip();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public boolean isCollaborationEnabled() {
        return collaborationEnabled;
    }

    @Override
    public boolean canShowEmail() {
        // Needs collaboration off and the group setting that allows showing the binder's email
        // address.
        return !collaborationEnabled && CoreSdk.getInstance().getGroupManager().getGroup().isShowBinderEmailAddress();
    }

    @Override
    public void setVisible(boolean visible) {
        // Becoming visible re-sorts the cached lists, re-queries presence and refreshes every view
        // section; becoming hidden does nothing.
        if (visible) {
            sortAndQueryPresence();

            if (view != null) {
                view.refreshHeader();
                view.refreshNotificationSetting();
                view.refreshLeaveAndDeleteOptions();
                view.refreshDuplicateVisibility();
            }
        }
    }

    @Override
    public boolean canLeave() {
        ConversationPermissions permissions = CoreSdk.getInstance().getConversationPermissions();
        // Inactive binders and social chats never allow leaving.
        if (binder.isInactive()) {
            return false;
        }

        if (ConversationUtils.isSocialChat(this.binder)) {
            return false;
        }

        boolean showLeave = false;
        // Otherwise the binder must be writable and joined, and a relation binder with
        // collaboration on is excluded. Example: a joined, writable, non-relation binder gives
        // true.
        if (!this.isReadOnly() && this.hasJoined()) {
            showLeave = !(binder.isRelation() && collaborationEnabled);
        }

        return showLeave;
    }

    @Override
    public void deleteConversation() {
        // Local boards are deleted through LocalBoardUtils without progress, and an error is only
        // logged; any other board goes through clearCache with progress shown.
        if (binderInfo != null && binderInfo.isLocal()) {
            LocalBoardUtils.deleteLocalBoard2(binderInfo.getObjectId(), new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "deleteLocalBoard: ");
                    if (view != null) {
                        view.onFinished();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else {
            if (view != null) {
                view.showProgress();
            }
            binderInteractor.clearCache(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "deleteBinder: ");
                    if (view != null) {
                        view.hideProgress();
                        view.onFinished();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteBinder: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }
}
