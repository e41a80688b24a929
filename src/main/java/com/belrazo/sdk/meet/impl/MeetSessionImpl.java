package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetSession;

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

    @Override
    public Meet getMeet() {
        return new MeetImpl(userBinder);
    }

    public EventListener<Integer> getOnMeetExpiredEventListener() {
        return onMeetExpiredEventListener;
    }

    public EventListener<MeetExpiredData> getOnMeetWillExpiredEventListener() {
        return onMeetWillExpiredEventListener;
    }

    public EventListener<List<User>> getOnUsersInvitedEventListener() {
        return onUsersInvitedEventListener;
    }
}
