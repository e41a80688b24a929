/*
 * Holds the two identifiers of a UserBinder, its objectId and its id (stored as itemId), and
 * converts in both directions. fromUserBinder and copyFrom read them from an entity, and
 * toUserBinder builds a new entity from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

public class UserBinderVO extends EntityVO {

    public static final String NAME = "UserBinderVO";

    public static UserBinderVO fromUserBinder(UserBinder userBinder) {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinder);
        return vo;
    }

    public void copyFrom(UserBinder userBinder) {
        setObjectId(userBinder.getObjectId());
        setItemId(userBinder.getId());
    }

    public UserBinder toUserBinder() {
        UserBinder binder = new UserBinder();
        binder.setObjectId(getObjectId());
        binder.setId(getItemId());
        return binder;
    }

    public UserBinderVO() {
    }

    /**
     * boardId is stored in the objectId slot and binderId in itemId, the same slots copyFrom fills
     * from the entity.
     */
    public UserBinderVO(String boardId, String binderId) {
        setObjectId(boardId);
        setItemId(binderId);
    }
}
