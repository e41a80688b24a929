/*
 * Presenter contract for the file import view that also exposes its visible entries.
 */
package com.belrazo.binder.fileimport;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.ui.vo.AddFileItem;

import java.util.List;

public interface FileImportPresenter extends Presenter<FileImportView, String> {
    List<AddFileItem> getEntries();
}
