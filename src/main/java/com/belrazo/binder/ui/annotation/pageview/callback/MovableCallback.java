package com.belrazo.binder.ui.annotation.pageview.callback;

import app.annotation.element.DelegateAnnotation;

/**
 *
 * Defines a callback to receive changes from an annotation.
 *
 *
 */
public interface MovableCallback {

    /**
     * onMove receives the moved element, typed as DelegateAnnotation.
     */
    void onMoveStart();
    void onMove(DelegateAnnotation element);
}
