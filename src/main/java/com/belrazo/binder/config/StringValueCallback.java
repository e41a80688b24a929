/*
 * Callback that hands one String to onValueChanged.
 */
package com.belrazo.binder.config;

public interface StringValueCallback {
    void onValueChanged(String value);
}
