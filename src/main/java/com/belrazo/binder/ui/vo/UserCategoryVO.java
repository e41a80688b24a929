/*
 * Converts between a Category entity and this view object. copyFrom takes the entity's objectId
 * and id (as itemId), and toUserCategory puts both back into a new Category.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Category;

public class UserCategoryVO extends EntityVO {

    public static final String NAME = "UserCategoryVO";

    public UserCategoryVO() {
    }

    public void copyFrom(Category userCategory) {
        setObjectId(userCategory.getObjectId());
        setItemId(userCategory.getId());
    }

    public Category toUserCategory() {
        Category cat = new Category();
        cat.setObjectId(getObjectId());
        cat.setId(getItemId());
        return cat;
    }
}
