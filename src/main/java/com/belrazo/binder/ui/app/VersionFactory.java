package com.belrazo.binder.ui.app;

/**
 * Marks the version source the SDK facade hands to BinderAppManager; nothing calls a method on it.
 */
public interface VersionFactory {
}
