/*
 * Converts a WorkflowTask to and from a value object holding only its object id and id.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.WorkflowTask;

public class BinderTransactionVO extends EntityVO {
    public static final String NAME = "BinderTransactionVO";

    public void copyFrom(WorkflowTask binderTransaction) {
        this.setObjectId(binderTransaction.getObjectId());
        this.setItemId(binderTransaction.getId());
    }

    public WorkflowTask toBinderTransaction() {
        // Object id is passed as the first argument and item id as the second; no setters are used
        // here.
        return WorkflowTask.create(this.getObjectId(), this.getItemId());
    }
}
