/*
 * Keeps a conversation's member list for MembersView. State events from a FileInteractor2 trigger
 * member fetches; the results are sorted, restorable members of relation binders are merged in,
 * and the list reaches the view after a presence query. init must run first, since it stores the
 * UserBinder and starts the binder details load. attachView and detachView bracket the view's
 * lifetime, and each async callback checks the view for null. Ownership transfer and removal go
 * through the interactor with callbacks that show an error dialog offering retry.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class MembersPresenterImpl implements MembersController {
    static final String TAG = "MembersPresenterImpl";
    MembersView view;

    private UserBinder userBinder;
    Board binder;
    /**
     * False until the interactor resumes or reports an online change; until then the count and
     * owner check come from the UserBinder given to init.
     */
    private boolean membersFetched = false;
    private final List<Member> members = new ArrayList<>();
    /**
     * Restorable members of relation binders, kept apart from members so they do not add to
     * getMemberCount.
     */
    private final List<Member> invitedMembers = new ArrayList<>();
    private final PresenceManager presenceService;

    /**
     * Start, resume and member add, load or remove events refetch all members; the other events
     * are ignored.
     */
    private final BoardInteractor3.StateListener stateListener =
            new BoardInteractor3.StateListener() {
        @Override
        public void onStarted() {
            loadMembers();
        }

        @Override
        public void onResumed() {
            // Marks data as fetched before loading, so counts switch to the fetched list.
            membersFetched = true;
            loadMembers();
        }

        @Override
        public void onProgress(int total, String progressMsg) {

        }

        @Override
        public void onFinished2() {

        }

        @Override
        public void onWarning(int warningCode, String warningMsg) {

        }

        @Override
        public void onItemsAdded(List<Member> members) {
            loadMembers();
        }

        @Override
        public void onItemsLoaded(List<Member> members) {
            loadMembers();
        }

        @Override
        public void onItemsRemoved(List<Member> members) {
            loadMembers();
        }

        @Override
        public void onCleared() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onError2(int errorCode, String errorMsg) {

        }

        @Override
        public void onMemberUpdated(Member member, long fieldBits) {
        }

        @Override
        public void onOnlineChanged(boolean isFeedOnlineUserOnly) {
            // An online change uses the recent-contacts fetch instead of the full one.
            membersFetched = true;
            reloadMembers();
        }

        @Override
        public void onMemberChanged(BoardInteractor3.MemberEntry item) {
        }
    };

    /**
     * Orders the current user first, then active before inactive members, enabled before disabled
     * among active ones, then by name ignoring case. Example: myself, active "bob", disabled
     * active "Al" and inactive "ann" sort as myself, bob, Al, ann.
     */
    private final Comparator<Member> memberComparator = new Comparator<Member>() {
        @Override
        public int compare(Member o1, Member o2) {
            if (o1.isMyself()) {
                return -1;
            }
            if (o2.isMyself()) {
                return 1;
            }
            if (o1.isActive() && !o2.isActive()) {
                return -1;
            }
            if (!o1.isActive() && o2.isActive()) {
                return 1;
            }
            if (o1.isActive() && o2.isActive()) {
                if (o1.isDisabled() && !o2.isDisabled()) {
                    return 1;
                }
                if (!o1.isDisabled() && o2.isDisabled()) {
                    return -1;
                }
            }
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };
    final BoardInteractor3 interactor = new FileInteractor2();

    public MembersPresenterImpl() {
        // Registered once here, before init triggers any fetch, so no state event is missed.
        interactor.registerStateListener(stateListener);
        presenceService = CoreSdk.getInstance().getPresenceManager();
    }

    private void onMembersLoaded(List<Member> members) {
        // The list is replaced rather than appended to, so repeated events do not duplicate rows.
        this.members.clear();
        this.members.addAll(members);

        this.invitedMembers.clear();
        // Restorable members listed twice are added once, compared by equals through contains.
        if (binder.isRelation() && CoreSdk.getInstance().getConversationPermissions().isCollaborationEnabled()) {
            // Collect additional binder members without duplicates
            for (Member m : binder.getRestorableMembers()) {
                if (!this.invitedMembers.contains(m)) {
                    this.invitedMembers.add(m);
                }
            }
        }

        // The list reaches the view only through queryPresence, so nothing new shows until
        // presence returns.
        queryPresence();
    }

    private boolean isOwner() {
        // Once members are fetched, the result comes from the status of the current user's board
        // entry; before that, the UserBinder status is compared with 0.
        if (membersFetched) {
            Member myself = binder.getSelfBoardUser();
            return myself != null && myself.getStatus() == 0;
        }
        return userBinder.getStatus() == 0;
    }

    private void queryPresence() {
        // Sorted before the query; the merged list with invited members is sorted again on
        // success.
        Collections.sort(this.members, memberComparator);
        this.presenceService.queryStatuses(this.members, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    // Built fresh on each success from both lists as they stand at that moment.
                    List<Member> combinedList = new ArrayList<>(members.size() + invitedMembers.size());
                    combinedList.addAll(members);
                    combinedList.addAll(invitedMembers);
                    Collections.sort(combinedList, memberComparator);
                    view.setMembers(combinedList);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On failure the view keeps its previous list.
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg);
            }
        });
    }

    private void loadMembers() {
        if (interactor != null) {
            // Fetch errors are dropped, leaving the last list on screen.
            interactor.fetchContacts(false, new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    onMembersLoaded(members);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    private void reloadMembers() {
        if (interactor != null) {
            interactor.fetchRecentContacts(new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    onMembersLoaded(members);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    @Override
    public int getMemberCount() {
        // Counts fetched members only, not invited ones. Before fetching, a binder with a stored
        // total of 12 reports 12 even if no rows are loaded.
        return membersFetched ? members.size() : userBinder.getTotalMembers();
    }

    @Override
    public void init(UserBinder ub) {
        this.userBinder = ub;
        // This Board holds only the board id and is what onMembersLoaded, isOwner and the removal
        // callback consult.
        this.binder = new Board();
        this.binder.setObjectId(ub.getBoardId());
        membersFetched = false;
        // No callback is passed here; member loading starts from the state listener's events.
        interactor.fetchBinderDetails(ub, null);
    }

    @Override
    public boolean isMyselfAdmin() {
        // Reads the admin flag of the current user's entry on the interactor's current board;
        // false when there is no board or no such entry.
        if (interactor == null) {
            return false;
        }

        Board b = interactor.getCurrentUser();
        if (b == null) {
            return false;
        }

        List<Member> members = b.getMembers();
        for (Member member : members) {
            if (member.isMyself()) {
                return member.isAdmin();
            }
        }
        return false;
    }

    @Override
    public void makeOwner(Member m) {
        // Progress is shown here and hidden by MakeOwnerCallback on both success and error.
        view.showProgress();
        interactor.deleteContact(m, new MakeOwnerCallback(this, m));
    }


    @Override
    public void attachView(MembersView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // After this, callbacks skip view updates until a view is attached again.
        this.view = null;
    }

    @Override
    public void cleanup() {
        interactor.cleanup();
    }

    @Override
    public void removeMember(Member m) {
        if (m == null) {
            return;
        }

        if (interactor != null) {
            interactor.removeContact(m, new RemoveMemberCallback(this, m));
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Only becoming visible re-queries presence, which also re-sends the sorted list to the
        // view.
        if (visible) {
            this.queryPresence();
        }
    }

    @Override
    public boolean canAddMembers() {
        ConversationPermissions cp = CoreSdk.getInstance().getConversationPermissions();
        // Any single check can veto adding. The vetoes are an inactive, social or conversation
        // binder, a non-owner, the add-member permission being off, or a relation binder without
        // collaboration.
        if (userBinder.isInactive()) {
            return false;
        }
        if (ConversationUtils.isSocialChat(userBinder)) {
            return false;
        }
        if (userBinder.isConversation()) {
            return false;
        }
        if (!isOwner()) {
            return false;
        }
        if (!cp.isAddMemberEnabled()) {
            return false;
        }
        if (userBinder.isRelation() && !cp.isCollaborationEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Keeps the presenter and member so a retry can repeat the same transfer.
     */
    class MakeOwnerCallback implements ResultCallback<Void> {
        private final Member member;
        final MembersPresenterImpl presenter;

        MakeOwnerCallback(MembersPresenterImpl presenter, Member member) {
            this.presenter = presenter;
            this.member = member;
        }


        @Override
        public void onCompleted(Void aVoid) {
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (presenter.view != null) {
                presenter.view.hideProgress();
                // The retry listener calls makeOwner again, which shows progress again.
                presenter.view.showErrorDialog(errorCode, new MakeOwnerRetryListener(this));
            }
        }

        class MakeOwnerRetryListener implements DialogInterface.OnClickListener {
            final MakeOwnerCallback callback;

            MakeOwnerRetryListener(MakeOwnerCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(DialogInterface dlg, int which) {
                callback.presenter.makeOwner(callback.member);
            }
        }
    }

    class RemoveMemberCallback implements ResultCallback<Void> {
        final MembersPresenterImpl presenter;
        private final Member member;

        RemoveMemberCallback(MembersPresenterImpl presenter, Member member) {
            this.presenter = presenter;
            this.member = member;
        }

        @Override
        public void onCompleted(Void aVoid) {
            Log.i(TAG, "removeMember: completed");

            // After a successful removal, the settings are fetched (unless the binder is blocked)
            // to learn whether an owner delegate exists.
            if (presenter.interactor != null && ConversationUtils.isNotBlocked(presenter.binder)) {
                presenter.interactor.fetchSettings(new OwnerCapabilityCallback(this));
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMsg);
            if (presenter.view != null) {
                presenter.view.showErrorDialog(errorCode, new RemoveMemberRetryListener(this));
            }
        }

        class OwnerCapabilityCallback implements ResultCallback<Map<String, Object>> {
            final RemoveMemberCallback callback;

            OwnerCapabilityCallback(RemoveMemberCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onCompleted(Map<String, Object> map) {
                // A missing key shows nothing; a true value shows the invite-sent tip if a view is
                // attached.
                if (map.containsKey("has_board_owner_delegate")) {
                    boolean value = (boolean) map.get("has_board_owner_delegate");
                    Log.i(TAG, "fetchOwnerCap: value={}", value);
                    if (callback.presenter.view != null && value) {
                        callback.presenter.view.showInviteSentTip();
                    }
                }
            }

            @Override
            public void onError(int i, String s) {

            }
        }

        class RemoveMemberRetryListener implements DialogInterface.OnClickListener {
            final RemoveMemberCallback callback;

            RemoveMemberRetryListener(RemoveMemberCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Retrying repeats the removal with the same member and a new callback.
                callback.presenter.removeMember(callback.member);
            }
        }

    }
}
