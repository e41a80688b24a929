/*
 * Adds a name accessor over EntityBase that reads the name property on every call.
 */
package com.belrazo.binder.model.entity;

public class NamedEntity extends EntityBase {
    public String getName() {
        return super.getStringProperty("name");
    }
}
