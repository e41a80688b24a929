/*
 * Decides how a call starts for the call screen and carries it out. init turns the selected binder
 * members into a member list and a matching contact list, which attachView pushes to the view.
 * startCall takes one of two paths. A single User2 contact with VoIP enabled becomes a direct
 * audio call through LiveMeetManager. Anything else becomes a meet after a user-limit check, and
 * its invite and topic steps run in InviteCallback and the callbacks it chains. Async results
 * reach the view only while view is non-null, which detachView ends.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.BoardItemInteractor;
import com.belrazo.binder.model.interactor.InviteInteractor;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.ConversationManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallNowPresenterImpl implements CallNowPresenter {
    static final String TAG = "CallNowPresenterImpl";

    /**
     * Set by attachView and cleared by detachView; each callback that uses it checks it for null
     * first, including those in InviteCallback and InviteCompletionCallback.
     */
    CallNowView view;
    /**
     * Filled by init, one ContactInfo for each kept member, in the same order as members.
     */
    List<ContactInfo> contacts = new ArrayList<>();
    List<Member> members = new ArrayList<>();
    /**
     * Used by MeetUpdateCallback to set the topic; null after cleanup, which that callback checks.
     */
    BoardItemInteractor meetInteractor;
    private PresenceManager presenceManager = CoreSdk.getInstance().getPresenceManager();
    private BinderSessionInteractor userManager;
    private InviteInteractor inviteInteractor;

    /**
     * A meet with the peer is allowed only when the current user and the peer are both owners and
     * the group has meetings enabled.
     */
    private boolean isMeetAllowed(User2 user2) {
        return (SessionManager.getInstance().getCurrentUser().isOwner()
                && user2.isOwner()
                && CoreSdk.getInstance().getGroupManager().getGroup().isMeetingEnabled());
    }

    /**
     * Example: two owners get their private conversation, and two non-owners get null. One owner
     * and one non-owner get the default board of their cached relation, or null when no relation
     * is cached.
     */
    private UserBinder resolveBinder(User2 user2) {
        ConversationManager cm = CoreSdk.getInstance().getConversationManager();
        BoardRelationCache cache = CoreSdk.getInstance().getBoardRelationCache();
        User2 currentUser = SessionManager.getInstance().getCurrentUser();
        if (currentUser.isOwner() && user2.isOwner()) {
            return cm.findPrivateConversation(user2.getUserId());
        }
        if (!currentUser.isOwner() && !user2.isOwner()) {
            return null;
        }
        UserRelation userRelation = cache.getRelationById(user2.getUserId());
        if (userRelation != null) {
            return cache.getDefaultBoard(userRelation);
        }
        return null;
    }

    private void joinMeet(String number, String boardId, List<ContactInfo> contactInfoList, String topic, AudioCallController.CallOptions options) {
        // Null options mean no meet permission, but audio stays on.
        boolean meetAllowed = options != null && options.meetAllowed;
        // a new meet (no meet id) named after the first argument, in the binder when one is reused
        MeetSessionModel.JoinOptions joinOptions = new MeetSessionModel.JoinOptions();
        joinOptions.topic = number;
        joinOptions.meetBinderId = boardId;
        joinOptions.joinAudio = options == null || options.audioEnabled;
        // InviteCallback carries the contacts, topic and meet permission into the steps that run
        // once the meet id exists.
        LiveMeetManager.getInstance().joinMeet(joinOptions, null,
                new InviteCallback(this, contactInfoList, topic, meetAllowed), null);
    }


    @Override
    public void init(List<EntityVO> selectedMembers) {
        meetInteractor = createMeetInteractor();
        userManager = SessionManager.getInstance();
        if (selectedMembers != null) {
            for (EntityVO contact : selectedMembers) {
                if (contact instanceof BinderMemberVO) {
                    Member member = ((BinderMemberVO) contact).toBinderMember();
                    // Drops the current user unless the entry is a team.
                    if (!member.isTeam() && member.isMyself()) continue;
                    members.add(member);
                    contacts.add(ContactInfo.fromUserObject(member));
                }
            }
        }
    }

    public void initialize(List<EntityVO> selectedMembers) {
        init(selectedMembers);
    }

    @Override
    public void detachView() {
        view = null;
    }

    BoardItemInteractor createMeetInteractor() {
        return new MeetInteractorImpl();
    }

    @Override
    public void cleanup() {
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }
        if (userManager != null) {
            userManager = null;
        }
        if (inviteInteractor != null) {
            inviteInteractor.cleanup();
            inviteInteractor = null;
        }
    }

    @Override
    public void attachView(CallNowView view) {
        // Pushes the contacts to the view at once, so the view must be ready for onContactsLoaded
        // when it attaches.
        this.view = view;
        if (view != null) {
            view.onContactsLoaded(contacts);
        }
    }
    @Override
    public void queryPresenceStatus(final List<ContactInfo> selectedContacts) {
        // Nothing is queried for a null or empty list, and onPresenceQueried is then not called.
        if (selectedContacts == null || selectedContacts.size() <= 0) {
            return;
        }

        List<User2> users = new ArrayList<>();
        for (ContactInfo contact : selectedContacts) {
            // Only User2 contacts are sent for lookup, but the view gets back the whole list that
            // was passed in.
            if (contact.getContact() instanceof User2) {
                users.add((User2) contact.getContact());
            }
        }
        presenceManager.queryStatuses(users, new ResultCallback<Void>() {

            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "queryPresenceStatus onCompleted.");
                if (view != null) {
                    view.onPresenceQueried(selectedContacts);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Errors are only logged; the view is not told.
                Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public boolean isCallEnabled() {
        return CoreSdk.getInstance().getBinderSession().getCurrentBinder().isRelation();
    }

    @Override
    public void startCall(String title, UserBinder binder, AudioCallController.CallOptions options, List<ContactInfo> contacts) {
        // Example: one contact wrapping a User2 makes a P2P call, while two contacts, or one Team
        // contact, go to the meet path.
        boolean isP2P = false;
        User2 peer = null;
        if (contacts != null && contacts.size() == 1) {
            Object contact = contacts.get(0).getContact();
            if (contact instanceof User2) {
                peer = (User2) contact;
                isP2P = true;
                // Without a binder, the binder and the peer meet permission are worked out from
                // the peer; options must be non-null here because it is written to.
                if (binder == null) {
                    options.binder = resolveBinder(peer);
                    options.peerMeetAllowed = isMeetAllowed(peer);
                }
            }
        }
        // A P2P call with VoIP off falls through to the meet path.
        if (isP2P && MeetFeatureFlags.isVoipEnabled()) {
            if (view != null) {
                view.showConnectingProgress();
            }
            final User2 finalPeer = peer;
            LiveMeetManager.getInstance().startAudioCall(title, new UserImpl(peer), options, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession callSession) {
                    // The session is stored before the view is told; then the view opens the call
                    // screen, hides progress and closes.
                    CallSessionManager.getInstance().setSession(callSession);
                    if (view != null) {
                        view.onCallPeerStarted(finalPeer);
                        view.hideProgress();
                        view.onClose();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            if (contacts != null && contacts.size() > 0) {
                // When the limit check reports an error for this many contacts, the method returns
                // before any progress is shown.
                boolean error = UsageLimitUtils.checkMeetUsersLimit(true, contacts.size());
                if (error) {
                    return;
                }
            }
            if (view != null) {
                view.showStartingProgress();
            }
            String boardId = null;
            if (binder != null) {
                // reuse the binder only if the members match
                if (ConversationUtils.containsAllContacts(members, contacts)) {
                    boardId = binder.getBoardId();
                } else {
                    // Otherwise the binder is cleared from options and boardId stays null, so the
                    // meet is joined with no board id.
                    options.binder = null;
                }
            }
            // The topic is passed as null, so InviteCallback skips the meet query and topic update
            // on this path.
            joinMeet(title, boardId, contacts, null, options);
        }
    }
}
