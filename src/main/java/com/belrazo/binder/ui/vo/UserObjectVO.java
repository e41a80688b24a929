/*
 * Bridges a User2 entity and this view object by copying objectId and id (held as itemId). from
 * builds a new view object, copyFrom fills an existing one, and toUserObject creates a new User2
 * with the same two values.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.User2;

public class UserObjectVO extends EntityVO {

    public static final String NAME = "UserObjectVO";

    public UserObjectVO() {

    }

    /**
     * This performs the same two copies as copyFrom, but on a newly created object.
     */
    public static UserObjectVO from(User2 userObject) {
        UserObjectVO vo = new UserObjectVO();
        vo.setObjectId(userObject.getObjectId());
        vo.setItemId(userObject.getId());
        return vo;
    }


    public void copyFrom(User2 userObject) {
        setObjectId(userObject.getObjectId());
        setItemId(userObject.getId());
    }

    public User2 toUserObject() {
        User2 o = new User2();
        o.setId(this.getItemId());
        o.setObjectId(this.getObjectId());
        return o;
    }
}
