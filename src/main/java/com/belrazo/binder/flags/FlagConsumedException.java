package com.belrazo.binder.flags;

/**
 * Thrown when a flag that may not be consumed is consumed.
 */
public class FlagConsumedException extends RuntimeException {
    public FlagConsumedException(int flagValueId) {
        super("flag " + flagValueId + " can not be consumed");
    }
}
