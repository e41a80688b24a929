package com.belrazo.binder.core.sign.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * The element types of sign fields and the names used around signature files. Sign field types:
 * 60 signature, 70 initials, 80 date, 90 text, 100 check box.
 */
public final class SignTypeUtils {

    private SignTypeUtils() {
    }

    public static boolean isSignType(int type) {
        return type == 60 || type == 70 || type == 80 || type == 90 || type == 100;
    }

    public static boolean isSignTag(int type) {
        return isSignType(type);
    }

    public static boolean isSignatureType(int type) {
        return isSignType(type);
    }

    /**
     * The resource name of a signature image file: its file name, with ".png" added when it has no
     * extension.
     */
    public static String getTypeName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        return fileName.lastIndexOf('.') > 0 ? fileName : fileName + ".png";
    }

    /**
     * The name of the signature file a feed is about, or "" when it has none.
     */
    public static String getSignFileName(Feed feed) {
        SignatureFile file = feed == null ? null : feed.getFeedSignatureFile();
        String name = file == null ? null : file.getName();
        return name == null ? "" : name;
    }
}
