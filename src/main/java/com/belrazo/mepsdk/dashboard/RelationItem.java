package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

/**
 * A row of the dashboard's team: a relation (a contact of the user) with its default conversation,
 * or a relation conversation without a known relation.
 */
public class RelationItem {
    private UserRelation relation;
    private UserBinder binder;

    public UserRelation getRelation() {
        return relation;
    }

    public void setRelation(UserRelation relation) {
        this.relation = relation;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }
}
