/*
 * Presenter contract for the clip preview, bound to a chat board, adding one step: uploading a
 * prepared clip into a folder.
 */
package com.belrazo.binder.ui.pageview.clippreview;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.vo.ClipVO;

/**
 * The presenter of the clip preview screen.
 */
public interface ClipPreviewPresenter extends Presenter<ClipPreviewView, Board> {

    /**
     * Results are reported back through ClipPreviewView.
     */
    void createClipFile(ClipVO clip, BinderFolder folder);
}
