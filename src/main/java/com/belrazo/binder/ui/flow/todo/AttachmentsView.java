/*
 * Contract the presenter uses to hand the fragment its filtered attachment list.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface AttachmentsView extends BaseView {
    void setData(List<EntityBase> attachments);
}
