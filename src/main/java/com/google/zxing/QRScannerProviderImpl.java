package com.google.zxing;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrazo.spi.module.Module;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;

/**
 * The QR scanner module ("QRScanner"): scanning opens QRScanActivity for the fragment, whose
 * onActivityResult gets the checked link in the "result" extra. Found by java.util.ServiceLoader
 * through META-INF/services/com.belrazo.spi.provider.QRScannerProvider.
 */
public class QRScannerProviderImpl implements QRScannerProvider, QRScannerModule {

    @Override
    public Module create() {
        return this;
    }

    @Override
    public void scan(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), QRScanActivity.class), requestCode);
    }
}
