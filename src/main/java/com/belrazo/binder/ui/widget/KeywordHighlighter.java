/*
 * Setters store the colours, content and keyword, and applyTo builds a fresh spannable from them
 * on each call, so the setters may run in any order before it. Matches come from a linear
 * case-insensitive scan that resumes after each match, so marks never overlap.
 */
package com.belrazo.binder.ui.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Marks every case-insensitive occurrence of a search keyword in a text with the highlight colours,
 * and puts the result into a TextView.
 */
public class KeywordHighlighter {
    private int highlightColor = 0xFFFFEB3B;
    private int highlightTextColor = 0xFF000000;
    private String content;
    private String keyword;

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public void setHighlightTextColor(int color) {
        highlightTextColor = color;
    }

    public void setContent(String content, String keyword) {
        this.content = content;
        this.keyword = keyword;
    }

    public void applyTo(TextView view) {
        if (view == null) {
            return;
        }
        // Null content shows as empty text, and a null or empty keyword adds no spans.
        String text = content == null ? "" : content;
        SpannableString spannable = new SpannableString(text);
        if (!TextUtils.isEmpty(keyword)) {
            String key = keyword;
            int from = indexOfIgnoreCase(text, key, 0);
            while (from >= 0) {
                int to = from + key.length();
                spannable.setSpan(new BackgroundColorSpan(highlightColor), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(highlightTextColor), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resuming at the match end means "aa" in "aaa" is marked once, from 0 to 2.
                from = indexOfIgnoreCase(text, key, to);
            }
        }
        view.setText(spannable);
    }

    private static int indexOfIgnoreCase(String text, String key, int start) {
        // The loop stops where fewer than key.length() chars remain, so every match lies fully
        // inside the text.
        for (int i = start; i + key.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, key, 0, key.length())) {
                return i;
            }
        }
        return -1;
    }
}
