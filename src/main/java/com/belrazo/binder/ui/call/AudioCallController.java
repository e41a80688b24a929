package com.belrazo.binder.ui.call;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;

import java.util.List;

/**
 * Starts a call (a meet with one peer) or joins the meet of a call; the result is the call
 * session.
 */
public interface AudioCallController {

    /**
     * How a call starts: the conversation to call from (else the 1:1 chat with the peer, reused
     * when reuseExisting), and whether audio and video are on.
     */
    class CallOptions {
        public UserBinder binder;
        public boolean reuseExisting = true;
        public boolean audioEnabled = true;
        public boolean videoEnabled;
        public boolean audioOnly;
        public boolean instantMeet;
        public String topic;
        public List<String> attendees;
        /** The org allows meetings: a call may be joined as a meet. */
        public boolean meetAllowed;
        /** A 1:1 call's peer may turn the call into a meet. */
        public boolean peerMeetAllowed;
        /** The caller may invite others into the call. */
        public boolean canInvite;
    }

    void startCall(UserBinder userBinder, User user, String topic, CallOptions options, ApiCallback<CallSession> callback);

    void joinCall(Meet meet, ApiCallback<CallSession> callback);
}
