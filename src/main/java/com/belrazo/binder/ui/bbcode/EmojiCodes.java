package com.belrazo.binder.ui.bbcode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The text emoticons a message may contain and the emoji they stand for; messages are sent with
 * the emoticons replaced.
 */
public final class EmojiCodes {
    private static final Map<String, String> REPLACEMENTS = new LinkedHashMap<>();

    static {
        REPLACEMENTS.put(":-)", "\uD83D\uDE42");
        REPLACEMENTS.put(":)", "\uD83D\uDE42");
        REPLACEMENTS.put(":-(", "\uD83D\uDE41");
        REPLACEMENTS.put(":(", "\uD83D\uDE41");
        REPLACEMENTS.put(":-D", "\uD83D\uDE03");
        REPLACEMENTS.put(":D", "\uD83D\uDE03");
        REPLACEMENTS.put(";-)", "\uD83D\uDE09");
        REPLACEMENTS.put(";)", "\uD83D\uDE09");
        REPLACEMENTS.put(":-P", "\uD83D\uDE1B");
        REPLACEMENTS.put(":P", "\uD83D\uDE1B");
        REPLACEMENTS.put("<3", "\u2764");
    }

    private EmojiCodes() {
    }

    /**
     * Emoticon to emoji, longest emoticons first.
     */
    public static Map<String, String> getReplacements() {
        return REPLACEMENTS;
    }
}
