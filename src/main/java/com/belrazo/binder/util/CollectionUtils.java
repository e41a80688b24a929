package com.belrazo.binder.util;

import java.util.Collection;

/**
 * Small helpers for collections.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The items' strings separated by ", "; "" for null.
     */
    public static String join(Collection<?> collection) {
        StringBuilder builder = new StringBuilder();
        if (collection != null) {
            for (Object item : collection) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(item);
            }
        }
        return builder.toString();
    }
}
