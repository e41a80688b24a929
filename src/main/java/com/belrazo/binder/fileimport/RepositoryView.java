package com.belrazo.binder.fileimport;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.ui.vo.AddFileItem;

import java.util.List;

/**
 * The repositories screen (which add-file entries are switched on) as its presenter sees it.
 */
public interface RepositoryView extends BaseView {
    void setListItems(List<AddFileItem> items);
}
