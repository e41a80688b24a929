package com.belrazo.binder.ui.util;

import android.text.Html;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.PostEntity;

/**
 * The text of a comment: its plain text, else its rich text without markup.
 */
public class CommentUtils {

    public static String getCommentText(PostEntity comment) {
        if (comment == null) {
            return "";
        }
        String text = comment.getText();
        if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(comment.getRichText())) {
            text = Html.fromHtml(comment.getRichText()).toString().trim();
        }
        return text == null ? "" : text;
    }
}
