package com.belrazo.binder.model.interactor;

import java.util.List;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRole;

import org.json.JSONObject;

/**
 * Contract for one binder session: load and upgrade state, listener registration, and asynchronous
 * operations reporting through ResultCallback.
 */
public interface BinderSessionInteractor {

    /**
     * States returned by getLoadState.
     */
    enum LoadState {
        LOADING,
        LOAD_COMPLETE
    }

    /**
     * States returned by getUpgradeState.
     */
    enum UpgradeState {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    /**
     * Receives binder changes plus paired start and finish events for load, sync and upgrade.
     */
    interface BinderEventListener {
        void onBinderChanged(Board obj);

        void onLoadStarted();

        void onLoadFinished();

        void onSyncStarted();

        void onSyncFinished();

        void onErrorReported();

        void onUpgradeStarted();

        void onUpgradeFinished();

        void onUpdated();
    }

    /**
     * Receives the user's role once loading completes.
     */
    interface BinderObserver {
        void onLoaded(UserRole role);
    }

    /**
     * Each call carries the single tag entry that was added, updated or removed.
     */
    interface TagListener {
        void onTagAdded(TagEntry entry);

        void onTagUpdated(TagEntry entry);

        void onTagRemoved(TagEntry entry);
    }


    String getId();

    boolean isLoaded();

    LoadState getLoadState();

    UpgradeState getUpgradeState();

    String getOrgId();

    JSONObject toJson();

    void release();

    void setBinder(Board binder);

    boolean isAvailable();

    String getBinderId();

    String getLabel();

    String getUrl();

    String getTitle();

    UserRole getRole();

    /**
     * Paired with removeObserver, which takes the same BinderObserver type.
     */
    void setLoadListener(BinderObserver listener);

    void removeObserver(BinderObserver observer);

    /**
     * Load the binder
     */
    void load();

    void setActiveId(String newID);

    boolean isReady();

    boolean isActive();

    /**
     * Paired with removeBinderListener; remove what was added to stop receiving events.
     */
    void addBinderListener(BinderEventListener listener);

    void removeBinderListener(BinderEventListener listener);

    /**
     * Paired with removeStatus, both taking an EntityBase.EntityListener.
     */
    void setStatus(EntityBase.EntityListener listener);

    void removeStatus(EntityBase.EntityListener listener);

    void save(ResultCallback<Void> callback);

    void refresh(ResultCallback<Void> callback);

    OrgMember getSettings();

    UserBinder getCurrentUser();

    void fetchAvatar(String userId, ResultCallback<String> callback);

    void fetchThumbnail(ResultCallback<String> callback);

    List<TagEntry> getTags();

    void fetchBinder(String url, ResultCallback<Board> callback);

    void fetchPage(String url, ResultCallback<Board> callback);

    void fetchDetails(String token, ResultCallback<OrgEntity> callback);

    void fetchShareLink(ResultCallback<String> callback);

    void updateBinderInfo(String orgId, String token, String role, String firstName, String lastName, ResultCallback<Void> callback);

    void updateName(String userId, ResultCallback<Void> callback);

    void fetchInviteCode(ResultCallback<String> callback);

    void requestToken(String userId, ResultCallback<String> callback);

    void removeMember(String userId, ResultCallback<Void> callback);

    void moveItem(String BoardId, String text, ResultCallback<Void> callback);

    void deleteNote(String orgId, String token, ResultCallback<Void> callback);

    void createNote(String orgId, String title, String emptyNoteBinderId, ResultCallback<Void> callback);

    void updateNote(String orgId, String token, ResultCallback<Void> callback);

    void renamePage(String orgId, ResultCallback<Void> callback);

    void deleteTag(String tagId, ResultCallback<Void> callback);

    void deleteSelf(ResultCallback<Void> callback);

    void updateMember(String userId, String text, String role, ResultCallback<Void> callback);

    void updateTag(TagEntry tag, String text, ResultCallback<Void> callback);

    void updateProfile(String orgId, String text, String role, String text1, ResultCallback<Void> callback);

    /**
     * Returns an int immediately, while the outcome arrives later through the callback.
     */
    int syncUnreadCount(ResultCallback<Void> callback);

    int syncPages(ResultCallback<Void> callback);

    /**
     * Paired with removeTagListener.
     */
    void addTagListener(TagListener listener);

    void removeTagListener(TagListener listener);
}
