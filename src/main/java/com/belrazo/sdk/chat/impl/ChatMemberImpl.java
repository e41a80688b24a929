/*
 * Exposes one binder member as a ChatMember, reading the user id from the member on each call
 * rather than storing it.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.sdk.chat.model.ChatMember;

/**
 * A ChatMember over a binder member.
 */
public class ChatMemberImpl implements ChatMember {
    private final Member member;

    public ChatMemberImpl(Member member) {
        this.member = member;
    }

    @Override
    public String getUserId() {
        return member.getUserId();
    }
}
