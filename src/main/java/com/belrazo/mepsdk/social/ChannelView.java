/*
 * Callbacks through which ChannelPresenter reports lookup results, opened or failed conversations,
 * permission refreshes and the invitation text.
 */
package com.belrazo.mepsdk.social;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.UserBinder;

public interface ChannelView extends BaseView {
     void onUserChecked(OrgUser bizGroupMember);
     void openBinder(UserBinder userBinder);
     void showError(int errorCode, String message);
     void refreshInvitation();
     void setMessageText(String msg);
}
