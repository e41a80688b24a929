package com.belrazo.binder.common.pages.image;

import android.graphics.Bitmap;

/**
 * A page view that shows an image page: its image as a bitmap.
 */
public interface ImagePageView {
    Bitmap getBitmap();
}
