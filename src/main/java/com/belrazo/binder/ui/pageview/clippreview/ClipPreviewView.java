/*
 * Callbacks the clip preview presenter uses to drive the screen: open the uploaded file, show an
 * upload error, or close it, alongside what BaseView provides.
 */
package com.belrazo.binder.ui.pageview.clippreview;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;

public interface ClipPreviewView extends BaseView {

    /**
     * Dismisses the clip preview screen.
     */
    void dismiss();

    void openFile(BinderFile file);

    public void showError(int errCode, String errMessage);

}
