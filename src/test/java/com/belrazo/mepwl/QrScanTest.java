package com.belrazo.mepwl;

import com.belrazo.console.Device;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.spi.provider.QRScannerProvider;
import com.google.zxing.QRScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.host.module.ModuleInstaller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Scanning a QR code from the welcome page (A17) through the scanner module the app installs on
 * demand (A22: ModuleInstaller, the Application's ServiceLoader lookup).
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    @Test
    public void scanOpensTheScannerThroughItsModule() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.tap("Scan QR Code");
            assertNotNull(ModuleInstaller.getModule(QRScannerProvider.class));
            String screen = device.screen();
            assertTrue(screen, device.top() instanceof QRScanActivity && screen.contains("scanner_view"));
            device.back();
            assertTrue(device.screen(), device.top() instanceof OnBoardingActivity);
        }
    }
}
