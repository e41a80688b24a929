/*
 * What the picker screen must display: a folder's sub folders and files, either of which may
 * arrive as null.
 */
package com.belrazo.binder.pageselect;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;

import java.util.List;

/**
 * The base view for SelectPageFragment.
 */
public interface SelectPageView extends BaseView {

    void showContent(List<BinderFolder> folders, List<BinderFile> files);

}
