package com.belrazo.binder.config;

/**
 * The host's handler of errors the app does not show itself.
 */
public interface ErrorListener {
    void onError(int errorCode, String message);
}
