/*
 * Declares the binder operations the app relies on: removing, creating and deleting binders,
 * managing members, settings, pins, favorites, roles and notifications, syncing and retrieving
 * lists. Every method except registerListener and cleanup takes a ResultCallback for its outcome,
 * and a Void callback signals completion only. BinderListener is the push side, delivering member,
 * attachment, binder and sync changes.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface EntityInteractor {

    void removeBinder(PostEntity binder, ResultCallback<Void> callback);

    void updateUser(User2 user2, ResultCallback<Void> callback);

    void registerListener(TodoItem2 todo, BinderListener listener);

    void syncAll(ResultCallback<Void> callback);

    /**
     * Create a new binder with members.
     *
     * @param name          binder name.
     * @param ids           member ids.
     * @param welcomeMsg    welcome message.
     * @param folderId      folder id.
     * @param postEntityResultCallback receives the created binder.
     */
    void createBinder(String name, List<String> ids, String welcomeMsg, long folderId, ResultCallback<PostEntity> postEntityResultCallback);

    void addMembers(PostEntity binder, String message, List<String> ids, ResultCallback<Void> callback);

    void updateMember(ReferencingFile member, ResultCallback<Void> callback);

    void addBinders(List<EntityBase> entities, ResultCallback<Void> callback);

    /**
     * Binder ids are long here and in setFavorite but String in deleteBinderById and setPinned, so
     * callers must pass the form each method declares.
     */
    void leaveBinder(long binderId, ResultCallback<Void> callback);

    void deleteBinderById(String binderId, ResultCallback<Void> callback);

    void deleteItem(long itemId, ResultCallback<Void> callback);

    void updateSettings(UserBinder userBinder, ResultCallback<Void> callback);

    void setPinned(String binderId, boolean pinned, ResultCallback<Void> callback);

    /**
     * The callback receives binders as Feed entries, the same type the listener reports.
     */
    void retrieveBinders(ResultCallback<List<Feed>> callback);

    void retrieveMembers(ResultCallback<List<ReferencingFile>> callback);

    void setFavorite(long binderId, boolean favorite, ResultCallback<Void> callback);

    void setRole(User2 user, boolean isAdmin, ResultCallback<Void> callback);

    void setNotifications(boolean enabled, ResultCallback<Void> callback);

    void setAllNotifications(boolean enabled, ResultCallback<Void> callback);

    void removeByKey(String key, ResultCallback<Void> callback);

    void cleanup();

    /**
     * Sync progress arrives as three separate calls, one each for start, finish and failure.
     */
    interface BinderListener {
        void onMembersUpdated2(List<ReferencingFile> users);

        void onMembersRemoved2(List<ReferencingFile> users);

        void onAttachmentsUpdated(List<ReferencingFile> users);

        void onBindersAdded(List<Feed> binders);

        void onBindersChanged(List<Feed> binders);

        void onBindersLoaded2(List<Feed> binders);

        void onSyncStarted();

        void onSyncFinished();

        void onSyncFailed();
    }
}
