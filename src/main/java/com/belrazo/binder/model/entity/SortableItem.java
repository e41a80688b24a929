/*
 * Entity exposing a name and an order number, with Float.MAX_VALUE passed as the order fallback.
 */
package com.belrazo.binder.model.entity;

public class SortableItem extends EntityBase {
    public String getName() {
        return super.getStringProperty("name");
    }

    public float getOrderNumber() {
        return super.getFloatProperty("order_number", Float.MAX_VALUE);
    }
}
