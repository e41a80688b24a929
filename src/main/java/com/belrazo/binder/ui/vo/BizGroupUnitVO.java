/*
 * Converts a SortableItem to and from a value object holding only its object id and id.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.SortableItem;

public class BizGroupUnitVO extends EntityVO {

    public static final String NAME = "BizGroupUnitVO";

    public void copyFrom(SortableItem bizGroupUnit) {
        this.setObjectId(bizGroupUnit.getObjectId());
        this.setItemId(bizGroupUnit.getId());
    }

    public SortableItem toBizGroupUnit() {
        // A fresh SortableItem is built, so only the object id and the item id, set as its id,
        // come back from this value object.
        SortableItem bizGroupUnit = new SortableItem();
        bizGroupUnit.setObjectId(this.getObjectId());
        bizGroupUnit.setId(this.getItemId());
        return bizGroupUnit;
    }
}
