/*
 * Contract driven by the folder-picker fragment: create a folder by name, enter a folder, and
 * confirm the chosen destination with the binder and screen arguments.
 */
package com.belrazo.binder.ui.fileselect;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;

public interface SelectFilesPresenter extends Presenter<SelectFilesView, Board> {

    void createFolder(String name);

    void selectFolder(BinderFolder folder);

    void onSelectionConfirmed(UserBinder binder, Bundle args);

}
