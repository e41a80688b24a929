/*
 * Reads a task's name and completion flag from the inherited property store by key.
 */
package com.belrazo.binder.model.entity;

public class Task extends EntityBase {

    public Task() {}

    public String getName() {
        return super.getStringProperty("name");
    }

    public boolean isCompleted() {
        return super.getBooleanProperty("is_completed");
    }

}
