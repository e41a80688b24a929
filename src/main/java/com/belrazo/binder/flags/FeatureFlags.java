/*
 * Reads boolean resource flags through a lazily created process-wide singleton and caches each
 * flag's FlagState on its first read. From then on the cached state, not the resource, answers
 * isEnabled, so consumeOnce turning a flag off lasts for the life of the process. setContext must
 * run before any uncached flag is read, because getFlagState takes resources from that context.
 */
package com.belrazo.binder.flags;

import android.content.Context;
import android.util.SparseArray;

import com.belrazo.binder.flags.state.FlagState;

/**
 * Feature flags backed by boolean resources of the app.
 *
 * Notice: you must call {@link #setContext(Context)} before you use this.
 */
public final class FeatureFlags {

    private volatile static FeatureFlags instance;

    private Context context;

    /**
     * Keyed by boolean resource id. Entries are never removed.
     */
    private SparseArray<FlagState> flagCache = new SparseArray<>();

    private FeatureFlags() {

    }

    private FlagState getFlagState(final int flagValueId) {
        FlagState flagState = flagCache.get(flagValueId);
        if (flagState != null) {
            return flagState;
        }

        boolean state = context.getResources().getBoolean(flagValueId);

        flagState = new FlagState(state, true);

        flagCache.put(flagValueId, flagState);

        return flagState;
    }

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static FeatureFlags getInstance() {
        if (instance == null) {
            synchronized (FeatureFlags.class) {
                if (instance == null) {
                    instance = new FeatureFlags();
                }
            }
        }
        return instance;

    }

    /**
     * Throws FlagConsumedException for a non-consumable state. Otherwise it disables the cached
     * state, so isEnabled returns false afterward.
     */
    public void consumeOnce(final int flagValueId) {
        if (!getFlagState(flagValueId).isConsumable()) {
            throw new FlagConsumedException(flagValueId);
        }
        getFlagState(flagValueId).setEnabled(false);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isEnabled(final int flagValueId) {
        return getFlagState(flagValueId).isEnabled();
    }
}
