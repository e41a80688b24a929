package com.belrazo.binder.ui.bbcode;

/**
 * One BBCode element of a rich text: its tag ("url", "b", "mention"...), the tag's value (the
 * part after '=') and the text it wraps.
 */
public class BbcodeNode {
    private final String tag;
    private final String value;
    private final String text;

    public BbcodeNode(String tag, String value, String text) {
        this.tag = tag;
        this.value = value;
        this.text = text;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
