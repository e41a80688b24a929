package com.belrazo.mepsdk.chat;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * The members list's presenter (MembersFragment): loads the binder's members, makes one the
 * owner or removes one, and says whether members may be added.
 */
interface MembersController {
    void init(UserBinder userBinder);

    void attachView(MembersView view);

    void detachView();

    void cleanup();

    int getMemberCount();

    boolean isMyselfAdmin();

    boolean canAddMembers();

    void makeOwner(Member member);

    void removeMember(Member member);

    void setVisible(boolean visible);
}
