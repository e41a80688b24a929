package com.belrazo.spi.module;

/**
 * A feature module of the app (such as the QR scanner), created by its Provider.
 */
public interface Module {
}
