package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.core.CoreSdk;

/**
 * Finds the signed-in user's binder entries.
 */
public final class UserBinderUtils {

    private UserBinderUtils() {
    }

    /**
     * The user's binder entry of the board with that id (CoreSdk's user binder cache), or null.
     */
    public static UserBinder getUserBinder(String boardId) {
        if (boardId == null) {
            return null;
        }
        for (UserBinder binder : CoreSdk.getInstance().getUserBinderCache().getEntities()) {
            if (boardId.equals(binder.getBoardId())) {
                return binder;
            }
        }
        return null;
    }
}
