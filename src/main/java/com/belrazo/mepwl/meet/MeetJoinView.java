/*
 * Callbacks the meet-join presenter uses to drive its screen: error dialogs, the loaded org, join
 * requests with their binder, and closing.
 */
package com.belrazo.mepwl.meet;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserBinder;

public interface MeetJoinView extends BaseView {
    void showInvitationRequired();
    void onMeetLoaded(OrgEntity org);

    void showNoInternet();

    void showMeetingNotExist();
    void onJoinRequest(UserBinder binder, boolean detected);

    /**
     * Closes the screen (the anonymous session was lost).
     */
    void close();
}
