package com.belrazo.binder.common.pages.snapshot;

import android.graphics.Bitmap;

/**
 * A page view that can give a picture of what it shows now (the page with its annotations).
 */
public interface SnapshotPageView {
    Bitmap getSnapshot();
}
