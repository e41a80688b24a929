package com.belrazo.binder.ui.util;

import com.belrazo.binder.ui.app.BinderAppManager;

import java.io.File;

/**
 * New image file names in the app's storage folder.
 */
public class ImageFileUtils {

    /**
     * A not yet existing JPEG file, named by the current time.
     */
    public static File createImageFile() {
        return new File(BinderAppManager.getStorageDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
    }
}
