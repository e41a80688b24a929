/*
 * Callbacks that a file detail screen implements so a presenter can show a file or page with its
 * URL, download server and content type, or report load, download and preview errors by code and
 * message.
 */
package com.belrazo.binder.ui.flow.file;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.flow.FlowView;

public interface FileDetailView extends FlowView {

    public void showFileUrl(String fileUrl, String downloadServer, BinderFile file);

    public void showFile(BinderFile file, String fileUrl, String downloadServer, String contentType);

    public void showLoadError(int errorCode, String errorMsg);

    public void showDownloadError(int errorCode, String errorMsg);

    public void showPreviewError(int errorCode, String errorMsg);

    public void showPage(Page page, String fileUrl, String downloadServer, String contentType);
}
