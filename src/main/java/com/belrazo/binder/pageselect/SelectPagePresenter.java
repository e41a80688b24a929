/*
 * Presenter contract for the page picker: the base Presenter plus choosing the folder whose
 * contents to show next.
 */
package com.belrazo.binder.pageselect;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFolder;

/**
 * The base presenter for SelectPageFragment.
 */
public interface SelectPagePresenter extends Presenter<SelectPageView, Board> {

    void onFolderSelected(BinderFolder folder);
}
