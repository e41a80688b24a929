package com.belrazo.binder.ui.util;

import android.webkit.MimeTypeMap;

/**
 * The MIME type of a file path or URL, from its extension; null when the extension is unknown.
 */
public class MimeTypeUtils {

    public static String getMimeType(String path) {
        String ext = FileTypeUtils.getExtension(path);
        if (ext.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
