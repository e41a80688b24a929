package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.PostEntity;

/**
 * Facts about a message (a comment post).
 */
public class MessageUtils {

    /**
     * True when there is no message, or it has neither text nor media.
     */
    public static boolean isEmptyContent(PostEntity post) {
        return post == null || (TextUtils.isEmpty(CommentUtils.getCommentText(post)) && !post.getHasMedia());
    }
}
