/*
 * View that receives binder file lists, and receives null when loading fails.
 */
package com.belrazo.mepsdk.attach;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;

import java.util.List;

public interface SRItemsView extends BaseView {
    void showItems(List<BinderFile> items);
}
