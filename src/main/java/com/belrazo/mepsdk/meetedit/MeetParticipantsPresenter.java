/*
 * Feeds a meet's participants screen. initialize stores the meet, and attachView pushes its
 * members at once, with a tap set to open a member's profile. showContacts asks the presence
 * manager about the user contacts on screen. addMembers invites members to the meet through a
 * binder interactor. Both report to the view only on success and only while one is attached;
 * errors are just logged.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.core.CoreSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The participants of a meet: its members (a tap opens a member's profile), their presence, and
 * members added to the meet.
 */
public class MeetParticipantsPresenter implements MeetParticipantsView {
    private static final String TAG = "MeetParticipantsPresenter";

    private UserBinder meet;
    private MeetParticipantsCallback view;

    @Override
    public void initialize(UserBinder meet) {
        this.meet = meet;
    }

    @Override
    public void attachView(MeetParticipantsCallback view) {
        this.view = view;
        // If initialize set no meet, attaching shows nothing.
        if (meet != null) {
            view.onParticipantsLoaded(meet.getMembers2(), true);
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

    /**
     * Looks up the presence of the shown users; the view redraws them once it is known.
     */
    @Override
    public void showContacts(final List<ContactInfo> contacts) {
        // Only contacts backed by a User2 have presence to query. The others are left out of the
        // query but are still passed back to the view.
        List<User2> users = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            if (contact.getContact() instanceof User2) {
                users.add((User2) contact.getContact());
            }
        }
        // With no such users, no query runs and the view gets no onContactsChanged.
        if (users.isEmpty()) {
            return;
        }
        CoreSdk.getInstance().getPresenceManager().queryStatuses(users, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The view may have detached while the query ran.
                if (view != null) {
                    view.onContactsChanged(contacts);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "queryStatuses: code={}", errorCode);
            }
        });
    }

    /**
     * Invites the users to the meet; the view shows them once the invite is through.
     */
    @Override
    public void addMembers(final List<Member> participants) {
        if (meet == null || participants == null || participants.isEmpty()) {
            return;
        }
        // Each member yields one id for the invite and one ContactInfo for the view, in the same
        // order.
        final List<ContactInfo> added = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        for (Member member : participants) {
            userIds.add(member.getUserId());
            added.add(new ContactInfo(member));
        }
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(userIds);
        // The view hears of the added members only after the invite succeeds. On error it hears
        // nothing.
        new BinderInteractorImpl().inviteMembers(meet, invitees, 200, null, false, false, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.onContactsUpdated(added);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "inviteMembers: code={}, message={}", errorCode, message);
            }
        });
    }
}
