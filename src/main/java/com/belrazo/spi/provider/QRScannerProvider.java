package com.belrazo.spi.provider;

/**
 * Provider interface of the QR scanner module (module name "QRScanner"); its implementation is
 * listed under META-INF/services for java.util.ServiceLoader.
 */
public interface QRScannerProvider extends Provider {
}
