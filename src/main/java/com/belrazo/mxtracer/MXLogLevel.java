package com.belrazo.mxtracer;

/**
 * Levels of the tracer, most detailed first.
 */
public enum MXLogLevel {
    Debug, Info, Warning, Error
}
