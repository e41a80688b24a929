package com.belrazo.binder.ui.annotation.model;

/**
 * Style of a text annotation as the text style popup edits it: font, size, colours and weight.
 * The fields are public; the popup and the drawers read and write them directly.
 */
public class TextTagData {
    public String text;
    public String fontFamily;
    public String fontStyle;
    public float fontSize = 24;
    public float lineHeight;
    public int fontColor = 0xff000000;
    public Integer strokeColor;
    public Integer backgroundColor;
    public boolean bold;
    public boolean italic;

    public TextTagData() {
    }

    @Override
    public String toString() {
        return "TextTagData{text=" + text + ", fontFamily=" + fontFamily + ", fontSize=" + fontSize + "}";
    }
}
