package com.belrazo.mepsdk.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

/**
 * The add-contact card of a client conversation: the client's email or phone number is saved on
 * the relation and the invitation sent again; an address that belongs to an org member is
 * reported instead.
 */
public interface AddContactContract {

    interface Presenter {
        void setup(UserBinder binder);

        void attachView(View view);

        void detachView();

        void cleanup();

        boolean isEmailEnabled();

        boolean isPhoneEnabled();

        void saveCardInfo(boolean emailEnabled, String email, String phoneNumber);
    }

    interface View extends BaseView {
        void showCardInfo(Board binder, UserRelation relation);

        void onInvitationSent(boolean sent);

        void showError(int errorCode);

        void onOrgMemberFoundByEmail(OrgUser member);

        void onOrgMemberFoundByPhone(OrgUser member);
    }
}
