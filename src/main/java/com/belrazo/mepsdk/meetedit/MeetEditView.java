/*
 * Callbacks through which the meeting-edit presenter reports to its screen. They cover refreshes
 * and lists of members, records and search results. They also report the host and the outcome of
 * saving a record, removing a member and meeting operations. MeetEditPresenter calls each one only
 * after checking that a view is attached.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.MeetFile;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.ui.flow.FlowView;

import java.util.List;

public interface MeetEditView extends FlowView {
    void setHost(Member myself);
    void refreshUi();
    void showRecords(List<PageResource> records, boolean isLogin);
    void showSearchResults(List<MeetFile> meetFiles);
    void showRecordUpdating();
    void showError3(int code, String message);
    void onMemberRemoveFailed();
    void onEventSaved();
    void showMembers(List<Member> members);
    void onMemberRemoved(String userId);
    void onOperationDone();
}
