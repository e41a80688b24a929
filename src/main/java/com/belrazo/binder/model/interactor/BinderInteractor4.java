package com.belrazo.binder.model.interactor;

import android.net.Uri;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.NamedEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;

import java.util.List;

/**
 * The low level interactor interface used to handle all binder related content
 */
public interface BinderInteractor4 {
    /**
     * The listener interface used to receive binder template events
     */
    interface TemplateListener {
        /**
         * Called when binder templates loading started
         */
        void onLoadStarted();

        /**
         * Called when all binder templates loaded
         */
        void onLoadFinished();

        /**
         * Called when failed to load binder templates
         */
        void onLoadFailed();

        /**
         * Called when new binder templates added or loaded
         *
         * @param added the array list of binder templates added
         */
        void onTemplatesAdded(List<FileReferences> added);

        /**
         * Called when binder templates updated
         *
         * @param updated the array list of binder templates update
         */
        void onTemplatesUpdated(List<FileReferences> updated);

        /**
         * Called when binder templates removed
         *
         * @param removed the array list of binder templates removed
         */
        void onTemplatesRemoved(List<FileReferences> removed);
    }

    /**
     * The listener interface used to handle binder files and their events
     */
    interface BinderFileEventListener {
        /**
         * Called when new binder files loaded
         *
         * @param added the array list of binder files
         */
        void onBindersLoaded2(List<Feed> added);

        /**
         * Called when new binder files added
         *
         * @param added the array list of binder files
         */
        void onBindersAdded(List<Feed> added);

        /**
         * Called when existing binder files changed
         *
         * @param changed the array list of binder files
         */
        void onBindersChanged(List<Feed> changed);
    }

    /**
     * The listener interface used to handle binder list and its event
     */
    interface BinderListListener {
        /**
         * Called when binders loaded
         *
         * @param binders the array list of binders
         */
        void onBindersLoaded(List<NamedEntity> binders);

        /**
         * Called when binders updated
         *
         * @param added the array list of binders
         */
        void onBindersUpdated(List<NamedEntity> added);

        /**
         * Called when binders removed
         *
         * @param removed the array list of binders
         */
        void onBindersRemoved(List<NamedEntity> removed);
    }

    /**
     * The listener interface used to handle all binder member related events
     */
    interface MemberListener {
        /**
         * Called when binder members added
         *
         * @param members the array list of members
         */
        void onMembersAdded(List<Task> members);

        /**
         * Called when binder members updated
         *
         * @param members the array list of members
         */
        void onMembersUpdated(List<Task> members);

        /**
         * Called when binder members removed
         *
         * @param members the array list of members
         */
        void onMembersRemoved(List<Task> members);
    }

    /**
     * Cleanup and clear all internal variables and states
     */
    void cleanup();

    /**
     * Fetches list of binders
     *
     * @param callback the callback interface to receive data
     */
    void fetchBinders(final ResultCallback<List<Feed>> callback);

    /**
     * Creates binder with title
     *
     * @param title    the binder title
     * @param emails   the array list of member emails
     * @param message  the message string
     * @param notify   the notify flag
     * @param callback the callback interface to receive data
     */
    void createBinder(String title, List<String> emails, String message, boolean notify,
                      ResultCallback<Void> callback);

    /**
     * Updates binder with user
     *
     * @param user     the user object
     * @param callback the callback interface to receive data
     */
    void updateBinder(User2 user, ResultCallback<Void> callback);

    /**
     * Deletes binder with binder id
     *
     * @param binderId the binder id
     * @param callback the callback interface to receive data
     */
    void deleteBinderById(long binderId, ResultCallback<Void> callback);

    /**
     * Archives binder with binder id
     *
     * @param binderId the binder id
     * @param callback the callback interface to receive data
     */
    void archiveBinder(long binderId, ResultCallback<Void> callback);

    /**
     * Clears all binders from user
     *
     * @param callback the callback interface to receive data
     */
    void clearBinders(ResultCallback<Void> callback);

    /**
     * Loads binder's details
     *
     * @param binderFile         the binder flow
     * @param listener           the template listener
     * @param eventListener      the binder file listener
     * @param binderListListener the binder list listener
     * @param memberListener     the member listener
     */
    void loadBinderDetails(BinderFlow binderFile,
                           TemplateListener listener,
                           BinderFileEventListener eventListener,
                           BinderListListener binderListListener,
                           MemberListener memberListener);

    /**
     * Reorders items.
     *
     * @param parts    the parts needs to be reordered
     * @param pages    the pages needs to be reordered
     * @param callback the callback interface to receive data
     */
    void reorderItems(List<BinderFile> parts,
                      List<Page> pages, ResultCallback<Void> callback);

    /**
     * Shares binder
     *
     * @param binder      the binder object which will be shared
     * @param title       the binder title
     * @param message     the message be sent as conversation message
     * @param emails      the email list
     * @param callback    the callback interface to receive data
     */
    void shareBinder(PostEntity binder,
                     String title, String message, List<String> emails,
                     ResultCallback<Void> callback);

    /**
     * Adds members to binder
     *
     * @param group    the binder group
     * @param title    the title
     * @param emails   the array list of member emails
     * @param callback the callback interface to receive data
     */
    void inviteMembers(NamedEntity group, String title, List<String> emails, ResultCallback<Void> callback);

    /**
     * Fetches member of binder
     *
     * @param group    the binder group
     * @param callback the callback interface to receive data
     */
    void fetchMembers(NamedEntity group, ResultCallback<List<Task>> callback);

    /**
     * Removes member from binder
     *
     * @param group    the binder
     * @param callback the callback interface to receive data
     */
    void removeBinderMember(NamedEntity group, ResultCallback<Void> callback);

    /**
     * Adds members to binder
     *
     * @param group    the binder group
     * @param title    the title
     * @param emails   the array list of member emails
     * @param callback the callback interface to receive data
     */
    void addMembers(NamedEntity group, String title, List<String> emails, ResultCallback<Void> callback);

    /**
     * Sets member role of binder
     *
     * @param group    the binder group
     * @param task     the member object
     * @param callback the callback interface to receive data
     */
    void setMemberRole(NamedEntity group, Task task, ResultCallback<Void> callback);

    /**
     * Fetches Templates
     *
     * @param callback the callback interface to receive data
     */
    void fetchTemplates(final ResultCallback<List<FileReferences>> callback);

    /**
     * Deletes Template
     *
     * @param template the template object
     * @param callback the callback interface to receive data
     */
    void deleteTemplate(FileReferences template, ResultCallback<Void> callback);

    /**
     * Uploads file to binder as cover.
     *
     * @param binderFolder the binder object
     * @param fileUri       the file uri to be uploaded
     * @param fileName      the file name
     * @param message       the message string
     * @param notify        the notify flag
     * @param callback      the callback interface to receive data
     */
    void uploadBinderCover(BinderFolder binderFolder, Uri fileUri, String fileName, String message, boolean notify, ResultCallback<ReferencingFile> callback);

    /**
     * Fetches my binder
     *
     * @param callback the callback interface to receive data
     */
    void fetchMyBinders(ResultCallback<List<NamedEntity>> callback);

    /**
     * Fetches to-do requests which been assigned to current user
     *
     * @param callback the callback interface to receive data
     */
    void fetchPendingRequests(ResultCallback<List<com.belrazo.binder.model.entity.Checklist>> callback);

    /**
     * Creates binder with title and members
     *
     * @param title    the binder title
     * @param emails   the array list of member emails
     * @param callback the callback interface to receive data
     */
    void createBinderWithMembers(String title, List<String> emails,
                                 ResultCallback<NamedEntity> callback);

    /**
     * Sets the info of the given binder. Success or failure is reported only through the callback.
     */
    void setBinderInfo(PostEntity binder, ResultCallback<Void> callback);

    /**
     * This setter and the three below take no binder argument, so the caller does not pick the
     * target binder through these calls. Each one reports its result through the callback.
     */
    void setLocked(boolean locked, ResultCallback<Void> callback);
    void setVisibility(boolean visible, ResultCallback<Void> callback);
    void setNotifications(boolean enabled, ResultCallback<Void> callback);
    /**
     * The enabled flag turns access control on or off. The role and the team member roles are
     * given as plain strings.
     */
    void setAccessControl(boolean enabled, String role, List<String> teamMemberRoles,
                          ResultCallback<Void> callback);

    /**
     * The invited user is passed as a Task, the same type the MemberListener callbacks carry. The
     * notify flag works like the notify flags elsewhere in this interface.
     */
    void inviteUser(Task user, String message, List<String> messageTags, boolean notify,
                    ResultCallback<Void> callback);

    /**
     * Add show in screen tags.
     *
     * @param binderId  the binder id, not null.
     * @param tags      the tags array to be added, not null.
     * @param callback  the callback interface to receive data
     */
    @Deprecated
    void addTags(final String binderId, final String[] tags,
                 final ResultCallback<Void> callback);
}
