/*
 * Carries a Board's object id and id, plus a separate inner object id. The VO can be passed
 * through a parcel and later turned back into a Board.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Board;

public class BinderObjectVO extends EntityVO {
    public static final String NAME = "BinderObjectVO";

    /**
     * Set by copyFrom or setInnerObjectId, and carried across the parcel.
     */
    private String mInnerObjectId;

    public BinderObjectVO() {
    }

    public void copyFrom(Board board) {
        setObjectId(board.getObjectId());
        setItemId(board.getId());
        // The inner object id starts out equal to the object id. It can only differ later through
        // setInnerObjectId.
        setInnerObjectId(board.getObjectId());
    }

    public String getInnerObjectId() {
        return mInnerObjectId;
    }

    public void setInnerObjectId(String innerObjectId) {
        mInnerObjectId = innerObjectId;
    }

    /**
     * The inner object id is not copied into the Board; only the object id and item id are.
     */
    public Board toBinderObject() {
        Board binderObject = new Board();
        binderObject.setObjectId(this.getObjectId());
        binderObject.setId(this.getItemId());
        return binderObject;
    }
}
