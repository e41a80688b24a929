package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.Page;

import java.util.List;

/**
 * Shows the pages of a file.
 */
public interface PageGroupView {
    void setListItems(List<Page> pages);
}
