/*
 * Opens Quick Connect from alice's Account tab and reads the bitmap behind its QR image. ZXing
 * then decodes that bitmap, and the test checks the text is a link under the business server's
 * base URL. The link must carry the qr_invite action with the signed-in user's own QR token.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.PaidHome;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * D8: Quick Connect on the Account tab (a screen titled so) shows a QR code of the user's own
 * invite link (action qr_invite with the user's QR token), which another device scans to connect.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickConnectTest {
    /**
     * PaidHome signs in as alice and provides the device that drives the screens.
     */
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void theScreenShowsTheQrCodeOfTheUsersInviteLink() throws Exception {
        Device device = home.device;
        device.tap("Account");
        device.tap("Quick Connect");
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Quick Connect\""));
        ImageView image = (ImageView) device.top().findViewById(R.id.quick_connect_qr_code_image);
        // Both the view and its drawable must exist; the next line also assumes the drawable is a
        // BitmapDrawable, and the cast throws otherwise.
        assertTrue(device.screen(), image != null && image.getDrawable() != null);

        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // One ARGB int per pixel, so a 300 × 300 code needs 90,000 entries; a stride equal to the
        // width packs the rows back to back.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The PURE_BARCODE hint tells the reader the image holds only the code, unrotated and
        // without a surrounding scene. HybridBinarizer turns luminance into black and white, and
        // decode throws if no code is found.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        String token = SessionManager.getInstance().getCurrentUser().getQrToken();
        // A null or empty token fails here; an empty one would also let the final contains check
        // match any link ending in "token=".
        assertFalse(token == null || token.isEmpty());
        String server = BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl();
        // Requiring server + "/" as the prefix keeps the link under the configured base URL and
        // not merely on a host that shares its start.
        assertTrue(link, link.startsWith(server + "/") && link.contains("groupjoin?action=qr_invite&token=" + token));
    }
}
