package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

/**
 * The members list as its presenter drives it.
 */
interface MembersView extends BaseView {
    void setMembers(List<Member> members);

    /**
     * retryListener repeats the failed action.
     */
    void showErrorDialog(int errorCode, DialogInterface.OnClickListener retryListener);

    void showInviteSentTip();
}
