/*
 * Converts a Checklist to and from a value object holding only its object id and id.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Checklist;

public class ChecklistTemplateVO extends EntityVO {
    public static final String NAME = "ChecklistTemplateVO";

    public void copyFrom(Checklist checklist) {
        this.setObjectId(checklist.getObjectId());
        this.setItemId(checklist.getId());
    }

    public Checklist toChecklistTemplate() {
        // A fresh Checklist is built, so only the object id and the item id, set as its id, carry
        // over; other fields keep the Checklist's defaults.
        Checklist checklist = new Checklist();
        checklist.setObjectId(this.getObjectId());
        checklist.setId(this.getItemId());
        return checklist;
    }
}
