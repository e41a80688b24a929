package com.cpiz.android.bubbleview;

/**
 * Stand-in for bubbleview's RelativePos (com.cpiz.android:bubbleview, not served by the
 * registry): where a popup stands against its anchor, horizontally and vertically.
 */
public class RelativePos {
    public static final int CENTER = 0;
    public static final int TO_LEFT = 1;
    public static final int TO_RIGHT = 2;
    public static final int ALIGN_LEFT = 3;
    public static final int ALIGN_RIGHT = 4;
    public static final int ABOVE = 1;
    public static final int BELOW = 2;
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_BOTTOM = 4;

    private final int xRelative;
    private final int yRelative;

    public RelativePos(int xRelative, int yRelative) {
        this.xRelative = xRelative;
        this.yRelative = yRelative;
    }

    public int getXRelative() {
        return xRelative;
    }

    public int getYRelative() {
        return yRelative;
    }
}
