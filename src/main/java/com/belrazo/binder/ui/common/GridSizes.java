package com.belrazo.binder.ui.common;

/**
 * Cell sizes of the file grids in dp, {width, height}, for phones and tablets.
 */
public final class GridSizes {
    public static final float[] phone = {120f, 120f};
    public static final float[] tablet = {160f, 160f};

    private GridSizes() {
    }
}
