package com.belrazo.core;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This synchronizes the "sr_boards" set of boards (or another list of the user's boards).
 */
@SuppressWarnings("WeakerAccess")
public class BoardSyncer extends EntitySync<UserBinder> {

    public BoardSyncer(ApiClient apiClient) {
        super(apiClient, apiClient.getUserId(), "sr_boards");
    }

    /**
     * Synchronizes the user's list of boards under property (e.g. "boards": all the user's binders).
     */
    public BoardSyncer(ApiClient apiClient, String property) {
        super(apiClient, apiClient.getUserId(), property);
    }

    /**
     * The user's existing one-to-one (direct) chat with the user of that id, among the user's boards, or null.
     */
    public UserBinder findByUserId(String userId) {
        return CoreSdk.getInstance().getConversationManager().findPrivateConversation(userId);
    }

    /**
     * The same lookup as findByUserId: the user's existing private chat with that user, or null.
     */
    public UserBinder findBinderByUserId(String userId) {
        return findByUserId(userId);
    }

    /**
     * The user's one-to-one board with the user of that id (as findByUserId), or null.
     */
    public UserBinder getBoardById(String userId) {
        return findByUserId(userId);
    }

    @Override
    protected Collection<UserBinder> parseBoards(Collection<ResponseData> responses) {
        final Collection<UserBinder> newEntities = new ArrayList<>();
        for (ResponseData response : responses) {
            final String id = response.getString("id");
            final UserBinder newBinder = new UserBinder(objectId, id);
            newEntities.add(newBinder);
        }

        return newEntities;
    }

    @Override
    protected void applyBoardChanges(final Collection<ResponseData> responses,
            final Collection<UserBinder> added,
            final Collection<UserBinder> updated,
            final Collection<UserBinder> deleted) {
        for (ResponseData response : responses) {
            final String id = response.getString("id");
            final UserBinder newBinder = new UserBinder(objectId, id);
            final String operation = response.getString("operation");

            // ADD and UPDATE are handled alike. A binder already present is reported as updated,
            // otherwise it is added, so a repeated ADD becomes an update.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (entities.contains(newBinder)) {
                    // The fresh binder is reported while the stored instance stays in entities.
                    updated.add(newBinder);
                } else {
                    entities.add(newBinder);
                    added.add(newBinder);
                }
            } else if ("DELETE".equals(operation)) {
                // DELETE removes every equal entry and reports the stored instances. Unknown ids
                // and other operations change nothing.
                final Iterator<UserBinder> iterator = entities.iterator();
                while (iterator.hasNext()) {
                    UserBinder binder = iterator.next();
                    if (newBinder.equals(binder)) {
                        iterator.remove();
                        deleted.add(binder);
                    }
                }
            }
        }
    }
}
