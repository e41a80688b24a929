/*
 * Carries one bubble's state across a Parcel. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, so the two must change together. prepare() fills in the
 * label and the measured width and height, using the typeface that getPayload builds from fontName
 * and fontStyle.
 */
package com.belrazo.binder.ui.annotation.model;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.common.framework.R;

import java.util.UUID;

/**
 * A text or audio bubble on a page: its text and text style, the recorded audio file, its size
 * and the side its tail points to. It travels as the extra "BubbleTagData" between the page and
 * the bubble editors.
 */
public class BubbleTagData implements Parcelable {
    /**
     * Added on each side of both width and height, so even an empty text gives a box 40 wide.
     */
    private static final int PADDING = 20;

    public boolean audio;
    public String audioPath;
    public long duration;
    public String label;
    public String text;
    public String alignment = "center";
    public String fontName;
    public String fontStyle;
    public float fontSize = 50;
    /**
     * Zero means unset; prepare then spaces lines at 1.2 times fontSize.
     */
    public float lineHeight;
    public int textColor = 0xff000000;
    /**
     * Null means no background colour, which is why the parcel writes a presence byte before it.
     */
    public Integer backgroundColor;
    public int width;
    public int height;
    public boolean isLeft;
    public boolean isRight;
    public boolean hidden;
    public boolean editing;
    public boolean locked;
    /**
     * Drawable of the bubble's icon, drawn as the bubble's background image.
     */
    public int iconRes;

    /**
     * Every bubble built here starts with the play button icon, audio or not; only the Parcel
     * constructor restores another value.
     */
    public BubbleTagData(boolean isLeft) {
        this.isLeft = isLeft;
        this.iconRes = R.drawable.play_button;
    }

    protected BubbleTagData(Parcel in) {
        audio = in.readByte() != 0;
        audioPath = in.readString();
        duration = in.readLong();
        label = in.readString();
        text = in.readString();
        alignment = in.readString();
        fontName = in.readString();
        fontStyle = in.readString();
        fontSize = in.readFloat();
        lineHeight = in.readFloat();
        textColor = in.readInt();
        // The flag byte says whether a colour int follows, so a null colour costs one byte and no
        // int.
        backgroundColor = in.readByte() != 0 ? in.readInt() : null;
        width = in.readInt();
        height = in.readInt();
        isLeft = in.readByte() != 0;
        isRight = in.readByte() != 0;
        hidden = in.readByte() != 0;
        editing = in.readByte() != 0;
        locked = in.readByte() != 0;
        iconRes = in.readInt();
    }

    /**
     * Gives the bubble its svg label (kept once set) and measures the text to size the bubble:
     * the widest line plus padding, and one line height per line.
     */
    public void prepare() {
        // A label that is already set is kept, so calling prepare again leaves the label
        // unchanged.
        if (TextUtils.isEmpty(label)) {
            label = (audio ? "audioBubble_" : "textTag_") + UUID.randomUUID().toString();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setTypeface(getPayload());
        // split drops trailing empty strings, so "a\n\n" counts as one line; an empty or null text
        // counts as one empty line.
        String[] lines = TextUtils.isEmpty(text) ? new String[]{""} : text.split("\n");
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        float lineSpace = lineHeight > 0 ? lineHeight : fontSize * 1.2f;
        width = (int) Math.ceil(widest) + PADDING * 2;
        // Worked example: with fontSize 50 and lineHeight 0 the line space is 60, so two lines
        // give ceil(120)+40 = 160; a widest line of 103.2 gives a width of 104+40 = 144.
        height = (int) Math.ceil(lineSpace * lines.length) + PADDING * 2;
    }

    /**
     * The typeface the bubble text is drawn with, from fontName and fontStyle.
     */
    public Typeface getPayload() {
        int style = Typeface.NORMAL;
        if (fontStyle != null) {
            boolean bold = fontStyle.contains("bold");
            boolean italic = fontStyle.contains("italic");
            // Matching is by case-sensitive substring, so "bold italic" gives BOLD_ITALIC while
            // "Bold" stays NORMAL.
            style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
        }
        return Typeface.create(fontName, style);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reordering, adding or removing a write here breaks the Parcel constructor unless it is
        // changed the same way.
        dest.writeByte((byte) (audio ? 1 : 0));
        dest.writeString(audioPath);
        dest.writeLong(duration);
        dest.writeString(label);
        dest.writeString(text);
        dest.writeString(alignment);
        dest.writeString(fontName);
        dest.writeString(fontStyle);
        dest.writeFloat(fontSize);
        dest.writeFloat(lineHeight);
        dest.writeInt(textColor);
        dest.writeByte((byte) (backgroundColor != null ? 1 : 0));
        if (backgroundColor != null) {
            dest.writeInt(backgroundColor);
        }
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeByte((byte) (isLeft ? 1 : 0));
        dest.writeByte((byte) (isRight ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (editing ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeInt(iconRes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this to rebuild BubbleTagData objects and arrays from a Parcel.
     */
    public static final Creator<BubbleTagData> CREATOR = new Creator<BubbleTagData>() {
        @Override
        public BubbleTagData createFromParcel(Parcel in) {
            return new BubbleTagData(in);
        }

        @Override
        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };

    @Override
    public String toString() {
        // Shows only the label, the audio flag, the text and the size; the style fields are left
        // out.
        return "BubbleTagData{label=" + label + ", audio=" + audio + ", text=" + text + ", width=" + width + ", height=" + height + "}";
    }
}
