/*
 * Wraps one UserBinder given at construction and returns it unchanged through getEntity.
 */
package com.belrazo.binder.activity;

import com.belrazo.binder.model.entity.UserBinder;

public class EntityHolder {

    private UserBinder entity;

    public EntityHolder(UserBinder ub) {
        this.entity = ub;
    }

    public UserBinder getEntity() {
        return entity;
    }
}
