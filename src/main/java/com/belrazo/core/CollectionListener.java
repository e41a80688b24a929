package com.belrazo.core;

import java.util.Collection;

/**
 * Told which items of a synchronized collection were added, updated or deleted.
 */
public interface CollectionListener<T> {
    void onAdded(Collection<T> added);

    void onUpdated(Collection<T> updated);

    void onDeleted(Collection<T> deleted);
}
