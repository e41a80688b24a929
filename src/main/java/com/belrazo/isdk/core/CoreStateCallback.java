package com.belrazo.isdk.core;

/**
 * A callback the host hands to the core through ApiClient.setCoreStateCallback; the core keeps it.
 */
public interface CoreStateCallback {
}
