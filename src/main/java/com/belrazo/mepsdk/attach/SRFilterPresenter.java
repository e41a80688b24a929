/*
 * Presenter that drives an SRStatusView with no initial data and applies a query, a filter and
 * bookmarks.
 */
package com.belrazo.mepsdk.attach;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.vo.FileInfo;

import java.util.List;

public interface SRFilterPresenter extends Presenter<SRStatusView, Void> {
    void applyFilter(String query, String filter, List<FileInfo> bookmarks);
}
