/*
 * Callbacks through which the presenter drives the meet screen: showing meet info, members,
 * presence and a saved meet, reporting deletion, and closing.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface MeetView extends BaseView {
    void showMeetInfo(UserBinder meet, boolean recurred);
    void onMeetDeleted(boolean fromMember);
    void showMembers(List<Member> members);
    void onClose();
    void showUpdatedMeet(UserBinder newMeet);
    void showPresence(List<ContactInfo> members);
}
