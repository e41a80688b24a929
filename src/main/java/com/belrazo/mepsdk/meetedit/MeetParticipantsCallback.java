package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * The participants screen as its presenter drives it: the meet's members, then their presence.
 */
public interface MeetParticipantsCallback {

    void onParticipantsLoaded(List<Member> participants, boolean clickToShowMemberProfile);

    /**
     * The shown contacts got their presence.
     */
    void onContactsChanged(List<ContactInfo> contacts);

    /**
     * Members were added to the meet.
     */
    void onContactsUpdated(List<ContactInfo> contacts);

    void onClose();
}
