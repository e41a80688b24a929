package com.belrazo.binder.model.vo;

/**
 * What the members of one role in a binder may do, as a bit mask of privileges.
 */
public class BoardPrivileges {
    private final long mask;

    public BoardPrivileges(long mask) {
        this.mask = mask;
    }

    public boolean has(long privilege) {
        return (mask & privilege) == privilege;
    }
}
