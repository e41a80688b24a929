package com.belrazo.binder.core.base;

/**
 * A screen that sets up the host's action bar. The host asks for the config whenever the screen
 * comes to the top; topLevel tells whether it is the first screen of the stack.
 */
public interface ActionBarProvider {
    ActionBarConfig getActionBarConfig(boolean topLevel);

    default ActionBarConfig createActionBarConfig(boolean topLevel) {
        return getActionBarConfig(topLevel);
    }

    default ActionBarConfig createActionBarCallback(boolean topLevel) {
        return getActionBarConfig(topLevel);
    }

    default ActionBarConfig getActionBarStyler(boolean topLevel) {
        return getActionBarConfig(topLevel);
    }
}
