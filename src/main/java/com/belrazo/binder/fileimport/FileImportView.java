package com.belrazo.binder.fileimport;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.ui.vo.AddFileItem;

import java.util.List;

/**
 * The add-file sheet as its presenter sees it: the entries to show, in the presenter's order.
 */
public interface FileImportView extends BaseView {
    void setListItems(List<AddFileItem> entries);
}
