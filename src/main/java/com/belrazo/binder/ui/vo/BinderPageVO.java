/*
 * Copies a Page's object id and id into this value object, and builds a fresh Page carrying only
 * those two fields back out.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Page;

public class BinderPageVO extends EntityVO {

    public static final String NAME = "BinderPageVO";

    public void copyFrom(Page binderPage) {
        this.setObjectId(binderPage.getObjectId());
        // The entity's id lands in itemId, and toBinderPage sets it back as the id.
        this.setItemId(binderPage.getId());
    }

    public Page toBinderPage() {
        Page binderPage = new Page();
        binderPage.setObjectId(this.getObjectId());
        binderPage.setId(this.getItemId());
        return binderPage;
    }
}
