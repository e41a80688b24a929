package com.belrazo.binder.ui.bbcode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The text emoticons a message may contain and the emoji they stand for; messages are sent with
 * the emoticons replaced. The keys are patterns (the callers replace with String.replaceAll).
 */
public final class EmojiCodes {
    private static final Map<String, String> REPLACEMENTS = new LinkedHashMap<>();

    static {
        REPLACEMENTS.put(Pattern.quote(":-)"), "\uD83D\uDE42");
        REPLACEMENTS.put(Pattern.quote(":)"), "\uD83D\uDE42");
        REPLACEMENTS.put(Pattern.quote(":-("), "\uD83D\uDE41");
        REPLACEMENTS.put(Pattern.quote(":("), "\uD83D\uDE41");
        REPLACEMENTS.put(Pattern.quote(":-D"), "\uD83D\uDE03");
        REPLACEMENTS.put(Pattern.quote(":D"), "\uD83D\uDE03");
        REPLACEMENTS.put(Pattern.quote(";-)"), "\uD83D\uDE09");
        REPLACEMENTS.put(Pattern.quote(";)"), "\uD83D\uDE09");
        REPLACEMENTS.put(Pattern.quote(":-P"), "\uD83D\uDE1B");
        REPLACEMENTS.put(Pattern.quote(":P"), "\uD83D\uDE1B");
        REPLACEMENTS.put(Pattern.quote("<3"), "\u2764");
    }

    private EmojiCodes() {
    }

    /**
     * Emoticon pattern to emoji, longest emoticons first.
     */
    public static Map<String, String> getReplacements() {
        return REPLACEMENTS;
    }
}
