/*
 * Keeps the signed-in user's relations in step with the server through the shared EntitySync base,
 * which is built with the "relations" name. It also answers RelationStore membership queries from
 * the cached entities. A full retrieve becomes UserRelation objects in parseBoards. Incremental
 * changes are merged into entities by applyBoardChanges, and each changed relation is sorted into
 * the created, updated or deleted collection the caller supplies.
 */
package com.belrazo.core;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;

final class RelationSync extends EntitySync<UserRelation> implements RelationStore {
    private static final String TAG = "RelationSync";

    RelationSync(ApiClient client) {
        super(client, client.getUserId(), "relations");
    }

    @Override
    public boolean contains(User2 user) {
        // Compares each relation's getUserId with the given user's, not the relation id;
        // TextUtils.equals counts two nulls as equal, and an empty cache gives false.
        for (UserRelation relation : entities) {
            if (TextUtils.equals(relation.getUserId(), user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Collection<UserRelation> parseBoards(@NonNull Collection<ResponseData> array) {
        // Returns a new list without changing entities; null or empty ids are skipped with a
        // warning, so the result may hold fewer relations than the input has entries.
        Collection<UserRelation> result = new ArrayList<>(array.size());

        for (ResponseData current : array) {
            String relationId = current.getString("id");
            if (TextUtils.isEmpty(relationId)) {
                Log.w(TAG, "parse retrieve response error: empty id.");
                continue;
            }

            UserRelation relation = new UserRelation(userId, relationId);
            result.add(relation);
        }

        return result;
    }

    @Override
    protected void applyBoardChanges(@NonNull Collection<ResponseData> array, @NonNull Collection<UserRelation> created, @NonNull Collection<UserRelation> updated, @NonNull Collection<UserRelation> deleted) {
        for (ResponseData current : array) {
            String relationId = current.getString("id");
            if (TextUtils.isEmpty(relationId)) {
                Log.w(TAG, "parse subscribe response error: empty id.");
                continue;
            }

            UserRelation relation = null;
            // Linear scan of the cached relations for one whose id matches the change's id.
            for (UserRelation rel : entities) {
                if (relationId.equals(rel.getId())) {
                    relation = rel;
                    break;
                }
            }

            String operation = current.getString("operation");
            // ADD and UPDATE behave the same: a cached relation is reported as updated, while an
            // unknown id, even for an UPDATE, is created, cached and reported as created.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (relation != null) {
                    updated.add(relation);
                } else {
                    relation = new UserRelation(userId, relationId);
                    entities.add(relation);
                    created.add(relation);
                }
            } else if ("DELETE".equals(operation) && relation != null) {
                entities.remove(relation);
                deleted.add(relation);
            }
        }
    }
}
