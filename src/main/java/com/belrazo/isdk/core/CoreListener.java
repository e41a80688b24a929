package com.belrazo.isdk.core;

/**
 * A listener the host hands to the core through ApiClient.setCoreListener; the core keeps it.
 */
public interface CoreListener {
}
