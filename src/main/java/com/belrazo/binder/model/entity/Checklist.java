/*
 * Reads a checklist's name and its task strings from the inherited property store by key.
 */
package com.belrazo.binder.model.entity;

import java.util.List;

public class Checklist extends EntityBase {

    public String getName() {
        return super.getStringProperty("name");
    }

    public List<String> getTasks() {
        return super.getStringListProperty("tasks");
    }
}
