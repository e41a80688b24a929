/*
 * Declares what a meeting-edit screen asks of its presenter for a UserBinder meeting. It covers
 * creating, saving, updating and deleting the meeting along with the contacts to send, the
 * contacts to delete and the members. It also covers adding contacts, yes/no queries on the user's
 * role and the meeting's state, and handling menu actions by id.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import java.util.List;

public interface MeetEditContract extends Presenter<MeetView, UserBinder> {
    void deleteMeet();
    void submitMeet(MeetInfo meetInfo, List<ContactInfo> sendResults, List<ContactInfo> deleteResults, List<Member> members, int index);
    void saveMeet(MeetInfo meetInfo, List<ContactInfo> sendResults, List<ContactInfo> deleteResults, List<Member> members);
    void init(UserBinder meet);
    void updateMeet(MeetInfo meetInfo, List<ContactInfo> sendResults, List<ContactInfo> deleteResults,
            List<Member> members);
    void addContacts(List<ContactInfo> contacts);
    boolean canEdit();
    boolean isOrganizer();
    boolean getInviteOption();
    boolean isMeetInfoChanged(MeetInfo meetInfo);
    String getMeetId();
    boolean isReady();
    boolean isAutoRecordEnabled();
    String getOwnerName();
    void onMenuAction(int id);

}
