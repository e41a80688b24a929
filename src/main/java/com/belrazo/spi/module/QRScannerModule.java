package com.belrazo.spi.module;

import android.support.v4.app.Fragment;

/**
 * The QR scanner feature module: scans a code for a fragment, which gets the scanned text back in
 * onActivityResult (extra "result") under the request code.
 */
public interface QRScannerModule extends Module {
    void scan(Fragment fragment, int requestCode);
}
