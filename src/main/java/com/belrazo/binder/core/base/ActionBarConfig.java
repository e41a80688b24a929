package com.belrazo.binder.core.base;

import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Sets up the shared action bar for the screen that provides it.
 */
public interface ActionBarConfig {
    void configure(ActionBarView actionBarView);

    default void apply(ActionBarView actionBarView) {
        configure(actionBarView);
    }
}
