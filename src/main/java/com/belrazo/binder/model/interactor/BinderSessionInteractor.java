/*
 * Declares the contract for one binder session. Callers register BinderEventListener and
 * TagListener instances to hear about loading, syncing, upgrades and tag changes, and can query
 * the load and upgrade state. Asynchronous work such as saving, token requests and note or tag
 * edits reports its outcome through a ResultCallback rather than a return value.
 */
package com.belrazo.binder.model.interactor;

import java.util.List;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgMember;

import org.json.JSONObject;

public interface BinderSessionInteractor {

    /**
     * Returned by getUserLoadState and has only two stages; failures have no value here, and the
     * listener interface carries onErrorReported for them.
     */
    enum LoadState {
        LOADING,
        LOAD_COMPLETE
    }

    enum UpgradeState {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    interface BinderEventListener {
        void onBinderChanged(Board obj);

        void onLoadStarted();

        void onLoadFinished();

        void onSyncStarted();

        void onSyncFinished();

        void onErrorReported();

        /**
         * The last three callbacks have empty default bodies, so a listener overrides only the
         * ones it needs, while the first six must always be implemented.
         */
        default void onUpgradeStarted() {
        }

        default void onUpgradeFinished() {
        }

        default void onUpdated() {
        }
    }

    interface TagListener {
        void onTagAdded(TagEntry entry);

        void onTagUpdated(TagEntry entry);

        void onTagRemoved(TagEntry entry);
    }


    boolean isLoaded();

    LoadState getUserLoadState();

    UpgradeState getUpgradeState();

    String getOrgId();

    JSONObject toJson();

    void release();

    boolean hasSignature();

    String getUrl();

    /**
     * Load the binder
     */
    void notifyOnline(ResultCallback<Void> callback);

    void addBinderListener(BinderEventListener listener);

    void removeBinderListener(BinderEventListener listener);

    /**
     * These take an EntityBase.EntityListener rather than a BinderEventListener, so they form a
     * registration pair separate from addBinderListener and removeBinderListener.
     */
    void setStatus(EntityBase.EntityListener listener);

    void removeStatus(EntityBase.EntityListener listener);

    void save(ResultCallback<Void> callback);

    OrgMember getSettings();

    OrgMember getCurrentUser();

    void fetchThumbnail(ResultCallback<String> callback);

    List<TagEntry> getTags();

    void requestToken(String userId, ResultCallback<String> callback);

    void deleteNote(String orgId, String token, ResultCallback<Void> callback);

    void updateNote(String orgId, String token, ResultCallback<Void> callback);

    void deleteTag(String tagId, ResultCallback<Void> callback);

    void deleteSelf(ResultCallback<Void> callback);

    void updateTag(TagEntry tag, String text, ResultCallback<Void> callback);

    void addTagListener(TagListener listener);

    void removeTagListener(TagListener listener);
}
