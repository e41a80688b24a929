/*
 * Exposes a tag's key and value, read as string properties of the underlying entity.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

public class TagEntry extends EntityBase {
    public String getKey() {
        return getStringProperty("key");
    }

    public String getValue() {
        return getStringProperty("value");
    }
}
