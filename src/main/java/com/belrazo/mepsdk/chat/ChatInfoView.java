package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;
import android.view.View;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * View side of ChatInfoContract.
 */
public interface ChatInfoView extends BaseView {
    void setLoading(boolean show);

    void showLoading();

    void hideLoading();

    void showEmptyState();

    void clearMembers();

    void showInviteSentTip();

    /**
     * retryListener is attached to the dialog's retry choice.
     */
    void showErrorDialog(int errorCode, DialogInterface.OnClickListener retryListener);

    void updateBinder(UserBinder binder, boolean refreshRole);

    /**
     * Totals are passed separately from the lists, so the counts shown can differ from the list
     * sizes.
     */
    void updateMembers(List<Member> members, int totalMembers,
                       List<Member> invitedMembers, int totalInvitedMembers);

    void attachHeader(View header);

    void refreshHeader();
}
