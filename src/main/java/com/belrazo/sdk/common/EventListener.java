package com.belrazo.sdk.common;

/**
 * A host-app hook told about an event and its value.
 */
public interface EventListener<T> {
    void onEvent(T data);
}
