package com.belrazo.binder.config;

/**
 * A host hook BinderSettings keeps; nothing in the app sets or calls it.
 */
public interface Helper {
}
