package com.belrazo.mepsdk.domain;

import com.belrazo.binder.model.vo.InviteesVO;

/**
 * What CreateGroupChat needs to create a group conversation: its name and the people to invite.
 */
public class GroupChatRequest {
    private String name;
    private InviteesVO members;

    public void setName(String name) {
        this.name = name;
    }

    public void setMembers(InviteesVO members) {
        this.members = members;
    }

    /**
     * The new binder's name.
     */
    public String getBinderInfo() {
        return name;
    }

    public InviteesVO getInvitees() {
        return members;
    }
}
