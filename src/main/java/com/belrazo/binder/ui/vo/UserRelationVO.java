/*
 * Converts between a UserRelation entity and this view object through two identifiers, objectId
 * and the entity's id (held as itemId). from and copyFrom read them from an entity, and
 * toUserRelation passes them to a new UserRelation.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserRelation;

public class UserRelationVO extends EntityVO {

    public static final String NAME = "UserRelationVO";

    public static UserRelationVO from(UserRelation userRelation) {
        UserRelationVO vo = new UserRelationVO();
        vo.setObjectId(userRelation.getObjectId());
        vo.setItemId(userRelation.getId());
        return vo;
    }


    public void copyFrom(UserRelation userRelation) {
        setObjectId(userRelation.getObjectId());
        setItemId(userRelation.getId());
    }

    public UserRelation toUserRelation() {
        // The constructor takes objectId first and itemId second, the same pairing that from and
        // copyFrom read from the entity.
        return new UserRelation(this.getObjectId(), this.getItemId());
    }

    public UserRelationVO() {

    }
}
