/*
 * Exposes a joined meet to the host app. The meet is rebuilt from the stored binder entry on each
 * call. The participant list is read live from the shared live meet manager, so it is filled only
 * while that manager is in this same meet. The class also holds three host-app listeners, for
 * expiry, the expiry warning and invited users, which other code reads back through the getters.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The joined meet of a meet entry, with the host app's hooks for its time limit and invitees.
 */
public class MeetSessionImpl implements MeetSession {
    private final UserBinder userBinder;
    private EventListener<Integer> onMeetExpiredEventListener;
    private EventListener<MeetExpiredData> onMeetWillExpiredEventListener;
    private EventListener<List<User>> onUsersInvitedEventListener;

    public MeetSessionImpl(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    /**
     * Null while the user has no entry for the meet.
     */
    @Override
    public Meet getMeet() {
        // A new MeetImpl is made on every call, so two calls return distinct objects over the same
        // entry.
        return userBinder == null ? null : new MeetImpl(userBinder);
    }

    /**
     * The rosters of the meet the manager is in, when it is this session's meet.
     */
    @Override
    public List<MeetParticipant> getParticipants() {
        List<MeetParticipant> participants = new ArrayList<>();
        LiveMeetManager manager = LiveMeetManager.getInstance();
        String meetId = userBinder == null ? null : userBinder.getMeetSessionKey();
        // Returns an empty list, never null, in four cases: no manager, no meet key, the manager
        // in another meet, or no participant list. For example, session key A while the manager
        // holds B gives [].
        if (manager == null || meetId == null || !meetId.equals(manager.getMeetId()) || manager.getParticipants() == null) {
            return participants;
        }
        for (MeetingParticipant participant : manager.getParticipants()) {
            // The cast assumes each manager participant is a RosterParticipant; any other kind
            // throws ClassCastException.
            participants.add(new MeetParticipantImpl((RosterParticipant) participant));
        }
        return participants;
    }

    public EventListener<Integer> getOnMeetExpiredEventListener() {
        return onMeetExpiredEventListener;
    }

    public void setOnMeetExpiredEventListener(EventListener<Integer> listener) {
        this.onMeetExpiredEventListener = listener;
    }

    public void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> listener) {
        this.onMeetWillExpiredEventListener = listener;
    }

    public void setOnUsersInvitedEventListener(EventListener<List<User>> listener) {
        this.onUsersInvitedEventListener = listener;
    }

    public EventListener<MeetExpiredData> getOnMeetWillExpiredEventListener() {
        return onMeetWillExpiredEventListener;
    }

    public EventListener<List<User>> getOnUsersInvitedEventListener() {
        return onUsersInvitedEventListener;
    }
}
