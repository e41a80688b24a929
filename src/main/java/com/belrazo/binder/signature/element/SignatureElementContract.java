package com.belrazo.binder.signature.element;

import android.content.Context;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.List;

/**
 * The presenter of the elements of one page: it follows the page's elements and comments, loads
 * the page image, and creates, updates, signs and deletes elements on the server. setPage comes
 * first, then attach.
 */
public interface SignatureElementContract {
    void setContext(Context context);

    void setPage(Page page);

    void attach(SignatureElementView view);

    void detach();

    void cleanup();

    void refreshResources();

    void downloadResources();

    boolean canEditElement(String id);

    void createElement2(String id, String svgTag, int svgType, List<String> names, List<String> paths, ResultCallback<Void> callback);

    void updateElement2(String id, String svgTag, int type, List<String> names, List<String> paths, ResultCallback<Void> callback);

    void deleteElement2(String id, int type, ResultCallback<Void> callback);

    void fetchResourcePath2(String id, String name, ResultCallback<String> callback);
}
