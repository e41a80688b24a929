/*
 * Presenter contract for the repository list that adds saveSelection for persisting the user's
 * enabled flags.
 */
package com.belrazo.binder.fileimport;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.ui.app.AppSettings;
import com.belrazo.binder.ui.vo.AddFileItem;

import java.util.List;

public interface RepositoryPresenter extends Presenter<RepositoryView, AppSettings> {
    void saveSelection(List<AddFileItem> items);
}
