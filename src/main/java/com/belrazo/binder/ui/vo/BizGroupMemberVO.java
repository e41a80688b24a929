/*
 * Converts an OrgUser to and from a value object holding only its object id and id.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.OrgUser;

public class BizGroupMemberVO extends EntityVO {

    public static final String NAME = "BizGroupMemberVO";

    public void copyFrom(OrgUser bizGroupMember) {
        this.setObjectId(bizGroupMember.getObjectId());
        // The entity's id is kept as itemId; toBizGroupMember puts it back through setId, and a
        // fresh OrgUser gets nothing else.
        this.setItemId(bizGroupMember.getId());
    }

    public OrgUser toBizGroupMember() {
        OrgUser bizGroupMember = new OrgUser();
        bizGroupMember.setObjectId(this.getObjectId());
        bizGroupMember.setId(this.getItemId());
        return bizGroupMember;
    }
}
