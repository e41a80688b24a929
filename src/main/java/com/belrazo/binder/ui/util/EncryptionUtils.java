package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.PostEntity;

/**
 * End-to-end encrypted messages: their text can't be copied or edited in the app.
 */
public final class EncryptionUtils {
    private EncryptionUtils() {
    }

    /**
     * True for an encrypted comment; false for none.
     */
    public static boolean isEncrypted(PostEntity post) {
        return post != null && post.isEncrypted();
    }
}
