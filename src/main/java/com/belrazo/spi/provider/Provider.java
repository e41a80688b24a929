package com.belrazo.spi.provider;

import com.belrazo.spi.module.Module;

/**
 * Creates a feature module; implementations are found with java.util.ServiceLoader under the
 * provider interface of their module.
 */
public interface Provider {
    Module create();
}
