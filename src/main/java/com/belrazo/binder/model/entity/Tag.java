/*
 * Key and value pair read from a tag record's key and value properties.
 */
package com.belrazo.binder.model.entity;

public class Tag extends EntityBase {

    public String getName() {
        return getStringProperty("key");
    }

    public String getValue() {
        return getStringProperty("value");
    }
}
