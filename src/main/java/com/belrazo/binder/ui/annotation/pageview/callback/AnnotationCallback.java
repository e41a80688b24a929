package com.belrazo.binder.ui.annotation.pageview.callback;

import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.List;

/**
 *
 * Defines a callback to receive changes from an annotation.
 *
 *
 */
public interface AnnotationCallback {

    /**
     * Each call reports its outcome through the supplied ResultCallback; createAnnotation yields a
     * String result, and the other calls yield Void.
     */
    void updateAnnotation(String annotation, String groupId, int page, List<String> added, List<String> removed, ResultCallback<Void> callback);
    void createAnnotation(String groupId, String annotationJson, ResultCallback<String> callback);
    void removeAnnotation(String annotation, int page, ResultCallback<Void> callback);
    void submitAnnotation(String annotation, String groupId, int page, List<String> added, List<String> removed, ResultCallback<Void> callback);
    boolean isLocal(String annotationId);

    /**
     * Loads the element's resources again; an image element asks this while its image is missing.
     */
    void requestImage(String annotationId);

    /**
     * Fetches the local path of the element's named resource (its image or audio).
     */
    void fetchResourcePath(String annotationId, String name, ResultCallback<String> callback);
}
