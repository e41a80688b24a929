/*
 * Copies a Member's object id and id into this VO and rebuilds a Member with those two values. The
 * VO can then be parcelled where the entity is needed.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Member;

/**
 * Wrapper class for {@link Member} to make it parcelable.
 *
 */

public class BinderMemberVO extends EntityVO {
    public static final String NAME = "BinderMemberVO";

    public BinderMemberVO() {
    }

    public void copyFrom(Member member) {
        setObjectId(member.getObjectId());
        setItemId(member.getId());
    }

    public Member toBinderMember() {
        Member binderMember = new Member();
        binderMember.setId(getItemId());
        binderMember.setObjectId(getObjectId());
        return binderMember;
    }
}
