/*
 * Presenter contract for the participants screen, bound to a MeetParticipantsCallback and a
 * UserBinder, that takes contact list updates and members.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface MeetParticipantsView extends Presenter<MeetParticipantsCallback, UserBinder> {
    void showContacts(List<ContactInfo> contacts);
    void addMembers(List<Member> participants);
}
