/*
 * Callback that is told when sign mode turns on or off.
 */
package com.belrazo.binder.ui.pageview;

public interface ToolbarCallback {
    void onSignModeChanged(boolean signMode);
}
