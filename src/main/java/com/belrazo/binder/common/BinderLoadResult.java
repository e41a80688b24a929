package com.belrazo.binder.common;

/**
 * The outcome of loading a binder or a user profile: its callbacks only learn that loading finished.
 */
public final class BinderLoadResult {
}
