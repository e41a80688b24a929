/*
 * create hands back the object itself, so provider and module are one instance. scan starts the
 * scanner screen under the caller's request code, and generate encodes the content with ZXing's
 * QRCodeWriter into a size-by-size bit matrix, then paints that matrix onto a bitmap one pixel at
 * a time.
 */
package com.google.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;

import com.belrazo.spi.module.Module;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The QR scanner module ("QRScanner"): scanning opens QRScanActivity for the fragment, whose
 * onActivityResult gets the checked link in the "result" extra. Found by java.util.ServiceLoader
 * through META-INF/services/com.belrazo.spi.provider.QRScannerProvider.
 */
public class QRScannerProviderImpl implements QRScannerProvider, QRScannerModule {

    @Override
    public Module create() {
        // Each create call returns this same object rather than a new module.
        return this;
    }

    @Override
    public void scan(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), QRScanActivity.class), requestCode);
    }

    @Override
    public Bitmap generate(String content, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        // RGB_565 has no alpha channel, which is enough for a two-colour image.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // A set matrix bit becomes a black pixel and a clear bit a white one.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
