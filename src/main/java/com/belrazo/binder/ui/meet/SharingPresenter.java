package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.Page;

/**
 * The sharing panel of the meet screen (SharingFragment): what it asks of the screen that shows
 * the shared content, and what the screen may ask of it.
 */
public interface SharingPresenter {

    /**
     * The shared page on screen, and the annotation steps the panel starts and ends.
     */
    interface PageCallback {
        Page getCurrentPage();

        void onSnapClick();

        void onAnnotationEnded();

        void onAnnotationStarted();

        void onEditStarted();
    }

    /**
     * The meet screen around the panel: its controls and the end of the share.
     */
    interface ViewListener {
        boolean isControlsVisible();

        void onToggleControls();

        void onSharingEnded();
    }

    /**
     * True while files picked for the share are still being imported.
     */
    boolean isImportingFiles();
}
