/*
 * Copies a BinderFlow's object id and id into this VO, and rebuilds a BinderFlow with both values.
 * The VO can then be parcelled in place of the entity.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFlow;

/**
 * Wrapper class for {@link BinderFlow} to make it parcelable.
 *
 */

public class BinderFlowVO extends EntityVO {
    public static final String NAME = "BinderFlowVO";

    public BinderFlowVO() {
    }

    public void copyFrom(BinderFlow flow) {
        setObjectId(flow.getObjectId());
        setItemId(flow.getId());
    }

    public BinderFlow toBinderFlow() {
        BinderFlow flow = new BinderFlow();
        flow.setObjectId(getObjectId());
        flow.setId(this.getItemId());
        return flow;
    }
}
