/*
 * Maps an OrgMember2 to and from this view object by copying two identifiers. The entity's id goes
 * to itemId and objectId to objectId, and toTeamMember copies them back into a new OrgMember2.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.OrgMember2;

public class TeamMemberVO extends EntityVO {

    public void copyFrom(OrgMember2 member) {
        setObjectId(member.getObjectId());
        setItemId(member.getId());
    }

    public OrgMember2 toTeamMember() {
        OrgMember2 member = new OrgMember2();
        member.setId(super.getItemId());
        member.setObjectId(super.getObjectId());
        return member;
    }
}
