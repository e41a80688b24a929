package com.belrazo.core;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;

import java.util.List;

/**
 * The signed-in user's relations (RelationSync keeps them).
 */
public interface RelationStore {
    /**
     * True if the user is one of the relations.
     */
    boolean contains(User2 user);

    List<UserRelation> getEntities();

    default List<UserRelation> getRelations() {
        return getEntities();
    }

    void addCollectionListener(CollectionListener<UserRelation> listener);

    default void addListener(CollectionListener<UserRelation> listener) {
        addCollectionListener(listener);
    }

    void removeCollectionListener(CollectionListener<UserRelation> listener);

    default void removeListener(CollectionListener<UserRelation> listener) {
        removeCollectionListener(listener);
    }
}
