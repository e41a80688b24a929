/*
 * Lists the callbacks a chat info presenter uses to push results back to its screen. These cover
 * refresh requests for single sections, the member and invited-member lists with their totals, and
 * the outcome of a UserBinder update. They also include error dialogs that carry a retry listener
 * and a finish signal.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;
import android.view.View;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface ChatInfoView extends BaseView {
    void onUserRelationPendingChanged(boolean pending);

    void refreshNotificationSetting();

    void refreshLeaveAndDeleteOptions();

    void refreshDuplicateVisibility();

    void onFinished();

    void showInviteSentTip();

    void showErrorDialog(int errorCode, DialogInterface.OnClickListener retryListener);

    void onUserBinderUpdated(UserBinder binder, boolean success);

    void updateMembers(List<Member> members, int totalMembers,
                       List<Member> invitedMembers, int totalInvitedMembers);

    void onOpenDetails(View view);

    void refreshHeader();
}
