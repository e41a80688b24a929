package com.belrazo.binder.signature.element;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.SvgTag;

import java.util.List;

/**
 * The page that shows the elements of SignatureElementContract: its image, the elements as they
 * load and change, and the results of the element requests.
 */
public interface SignatureElementView extends BaseView {
    boolean isEditable();

    void showPage(String path, int rotation, boolean isGif, boolean original);

    void showBlankPage();

    void showDownloadWarning(boolean show);

    void showComments(List<CommentPosition> comments);

    void onElementsLoaded(List<SvgTag> elements);

    void onElementsCreated(List<SvgTag> elements);

    void onElementsUpdated(List<SvgTag> elements);

    void onElementsDeleted(List<SvgTag> elements);

    /**
     * An element made on this page got its server id.
     */
    void onElementCreated(String localId, String elementId);

    void onElementSigned(String elementId);

    /**
     * A signature field changed on the server: given to a signee, or removed.
     */
    void onSignatureElementDeleted(SvgTag element);

    void showNoEditPermission();

    void showOperationFailed();
}
