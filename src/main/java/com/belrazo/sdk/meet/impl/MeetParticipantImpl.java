/*
 * Wraps a meet roster entry as the SDK's participant, reusing the user wrapper for every accessor
 * and adding only a Parcelable creator that rebuilds it from two strings.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.model.MeetParticipant;

/**
 * A MeetParticipant over a roster of the meet; parcelled as the roster's ids.
 */
public class MeetParticipantImpl extends UserImpl implements MeetParticipant {

    public MeetParticipantImpl(User2 roster) {
        super(roster);
    }

    public static final Creator<MeetParticipantImpl> CREATOR = new Creator<MeetParticipantImpl>() {
        @Override
        public MeetParticipantImpl createFromParcel(Parcel in) {
            // Parcel reads are positional, so the two strings must come back in the order they
            // were written; the first roster argument stays null.
            return new MeetParticipantImpl(new RosterParticipant(null, in.readString(), in.readString()));
        }

        @Override
        public MeetParticipantImpl[] newArray(int size) {
            return new MeetParticipantImpl[size];
        }
    };
}
