package com.belrazo.spi.module;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

/**
 * The QR scanner feature module: scans a code for a fragment, which gets the scanned text back in
 * onActivityResult (extra "result") under the request code; or draws a text as a QR code image.
 */
public interface QRScannerModule extends Module {
    void scan(Fragment fragment, int requestCode);

    /**
     * The text as a black-on-white QR code of size x size pixels.
     */
    Bitmap generate(String content, int size) throws Exception;
}
