/*
 * User2 subclass that adds nothing beyond the two constructors it forwards.
 */
package com.belrazo.binder.model.entity;

public class SimpleUser extends User2 {

    public SimpleUser(String userId, String binderId) {
        super(userId, binderId);
    }

    public SimpleUser() {
    }

}
