/*
 * Mutable holder for one flag's enabled value and whether it may be consumed. No setter exists for
 * consumable, so only enabled changes through public methods.
 */
package com.belrazo.binder.flags.state;

/**
 * Flag state container
 *
 */
public class FlagState {
    protected boolean enabled = false;

    /**
     * false means consuming the flag is not allowed.
     */
    protected boolean consumable = true;

    public FlagState(boolean enabled, boolean consumable) {
        this.enabled = enabled;
        this.consumable = consumable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
}
