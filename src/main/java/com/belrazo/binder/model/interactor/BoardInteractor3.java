package com.belrazo.binder.model.interactor;

import com.belrazo.binder.common.BinderLoadResult;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

/**
 * The low level interactor interface used to handle all conversation/binder related content
 */
public interface BoardInteractor3 {
    /**
     * The listener interface used to receive change events
     */
    interface ChangeListener {
    }

    /**
     * The listener interface used to receive status events
     */
    interface StateListener {
        /**
         *  Called with the members who left the conversation/binder
         *
         * @param items  the members who left
         */
        void onItemsLoaded(List<Member> items);

        /**
         * Called when new conversation/binder items added
         *
         * @param items the list of items were added
         */
        void onItemsAdded(List<Member> items);

        /**
         * Called when new conversation/binder items removed
         *
         * @param items the list of items were removed
         */
        void onItemsRemoved(List<Member> items);

        /**
         * Called when conversation/binder item updated
         *
         * @param item the conversation/binder item
         */
        void onMemberUpdated(Member item, long timestamp);

        /**
         * Called when conversation/binder item changed
         *
         * @param imEntry the conversation/binder item entry
         */
        void onMemberChanged(MemberEntry imEntry);

        /**
         * Called when all loading/computing progress is done
         */
        void onFinished2();

        /**
         * Called when loading/computing progress is started
         */
        void onStarted();

        /**
         * Called when all loading/computing progress is updated
         *
         * @param progress  the percentage progress of the process
         * @param info      the informative text of the process
         */
        void onProgress(int progress, String info);

        /**
         * Called when in-memory cache is cleared
         */
        void onCleared();

        /**
         * Called when cache loading is paused
         */
        void onPaused();

        /**
         * Called when cache loading is resumed
         */
        void onResumed();

        /**
         * Called when any thing goes wrong
         *
         * @param code      the error code
         * @param message   the error message
         */
        void onError2(int code, String message);

        /**
         * Called when any unexpected things happened
         *
         * @param code      the warning code
         * @param message   the warning message
         */
        void onWarning(int code, String message);

        /**
         * Called when the online/offline changed
         *
         * @param isOnline true for online and false for offline
         */
        void onOnlineChanged(boolean isOnline);

    }

    /**
     * Mutable holder with public fields, passed to onMemberChanged and returned by
     * fetchMemberStatuses. Unset fields keep Java defaults: pinned false, member null, timestamp
     * 0.
     */
    class MemberEntry {
        public boolean pinned;
        public Member member;
        public long timestamp;
    }

    /**
     * The listener interface to the message related events
     */
    interface MessageListener {
        /**
         * Messages arrive as RosterParticipant items.
         */
        void onMessagesLoaded(List<RosterParticipant> messages);

        void onMessagesAdded(List<RosterParticipant> messages);

        void onMessagesRemoved(List<RosterParticipant> messages);
    }

    /**
     * The listener interface to the user related events
     */
    interface UserListener {
        /**
         * Users arrive as WorkflowTask items, the same type fetchUsers returns. The parameters
         * keep the name messages.
         */
        void onUsersLoaded(List<WorkflowTask> messages);

        void onUsersAdded(List<WorkflowTask> messages);

        void onUsersRemoved(List<WorkflowTask> messages);
    }

    /**
     * A partial no-op implementation of {@link StateListener}
     */
    abstract class DefaultStateListener implements StateListener {
        /**
         * DefaultStateListener leaves onError2, onWarning and onOnlineChanged abstract, so every
         * subclass must handle errors, warnings and online changes itself.
         */
        @Override
        public void onCleared() {
        }

        @Override
        public void onProgress(int done, String message) {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onFinished2() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onResumed() {
        }

        /**
         * Load, add and remove events are ignored unless overridden. A subclass that tracks the
         * member list must override all three.
         */
        @Override
        public void onItemsLoaded(List<Member> items) {
        }

        @Override
        public void onItemsAdded(List<Member> items) {
        }

        @Override
        public void onItemsRemoved(List<Member> items) {
        }

        @Override
        public void onMemberUpdated(Member item, long timestamp) {
        }

        @Override
        public void onMemberChanged(MemberEntry imEntry) {
        }
    }

    /**
     * A partial no-op implementation of {@link StateListener}
     */
    abstract class NoOpStateListener implements StateListener {
        /**
         * NoOpStateListener matches DefaultStateListener except that onError2 is also a no-op.
         * Only onWarning and onOnlineChanged remain abstract.
         */
        @Override
        public void onCleared() {
        }

        @Override
        public void onProgress(int done, String message) {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onFinished2() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onResumed() {
        }

        @Override
        public void onItemsLoaded(List<Member> items) {
        }

        /**
         * Errors are dropped silently unless a subclass overrides this. This is the one difference
         * from DefaultStateListener.
         */
        @Override
        public void onError2(int code, String message) {
        }

        @Override
        public void onItemsAdded(List<Member> items) {
        }

        @Override
        public void onItemsRemoved(List<Member> items) {
        }

        @Override
        public void onMemberUpdated(Member item, long timestamp) {
        }

        @Override
        public void onMemberChanged(MemberEntry imEntry) {
        }
    }

    /**
     * Registers the state listener to receive item list changed events
     *
     * @param stateListener the state listener
     */
    void registerStateListener(StateListener stateListener);

    /**
     * Registers the listeners to receive events
     *
     * @param stateListener  the state listener
     * @param changeListener the change listener
     */
    void registerListeners(StateListener stateListener, ChangeListener changeListener);

    /**
     * Registers the user listener to receive user events
     *
     * @param userListener the user listener
     */
    void registerUserListener(UserListener userListener);

    /**
     * Sets the debug mode that enables log for debugging
     *
     * @param enabled the flag that indicates if the debug mode is enabled
     */
    void setDebugMode(boolean enabled);

    /**
     * Returns the current user
     *
     * @return the current user
     */
    Board getCurrentUser();

    /**
     * Returns the current conversation/binder
     *
     * @return the current conversation/binder
     */
    UserBinder getCurrentBinder();

    /**
     * Returns true if current user is logged in successfully. Otherwise, false will be
     * returned
     *
     * @return true if current user is logged in successfully. Otherwise, false will be
     * returned
     */
    boolean isLoggedIn();

    /**
     * Returns the session token after user logged in
     *
     * @return the session token
     */
    String getSessionToken();

    /**
     * Clears all caches and states of session
     *
     * @param callback the callback
     */
    void clearCache(ResultCallback<Void> callback);

    /**
     * Refreshes all contents and states of session
     *
     * @param callback the callback
     */
    void refreshAll(ResultCallback<Void> callback);

    /**
     * Resets password given user id
     *
     * @param user     the user object which the password need to be reset
     * @param callback the callback interface to receive data
     */
    public void resetPassword(String user, ResultCallback<Void> callback);

    /**
     * Fetches recent contacts.
     *
     * @param callback the callback
     */
    void fetchRecentContacts(ResultCallback<List<Member>> callback);

    /**
     * Fetches contacts
     *
     * @param isRecent flag that indicates if only the recent contacts are retrieved
     * @param callback the callback
     */
    void fetchContacts(boolean isRecent, ResultCallback<List<Member>> callback);

    /**
     * Fetches contacts
     *
     * @param callback the callback
     */
    void fetchAllContacts(ResultCallback<List<Member>> callback);

    /**
     * Results come as WorkflowTask items, the same type UserListener carries.
     */
    void fetchUsers(ResultCallback<List<WorkflowTask>> callback);

    /**
     * Results come as Bot items.
     */
    void fetchFolders(ResultCallback<List<Bot>> callback);

    /**
     * Fetches user's profile
     *
     * @param userId   the user id
     * @param callback the callback
     */
    void fetchUserProfile(String userId, ResultCallback<BinderLoadResult> callback);


    /**
     * Updates user's profile
     *
     * @param info     the map of the profile information
     * @param callback the callback
     */
    void updateProfile(Map<String, String> info, ResultCallback<Void> callback);

    /**
     * Updates user's password
     *
     * @param oldPwd   the old password
     * @param newPwd   the new password
     * @param callback the callback
     */
    void changePassword(String oldPwd, String newPwd,
                        ResultCallback<Void> callback);

    /**
     * Deletes contact
     *
     * @param contact  the contact to be deleted
     * @param callback the callback
     */
    void deleteContact(Member contact, ResultCallback<Void> callback);

    /**
     * Removes contact
     *
     * @param contact  the contact to be removed
     * @param callback the callback
     */
    void removeContact(Member contact, ResultCallback<Void> callback);


    /**
     * Finds binder interactor by id
     *
     * @param binderId the binder root id
     * @return the binder interactor
     */
    PageResource findBinderById(long binderId);

    /**
     * Creates binder by given member list.
     *
     * @param emails       the member emails
     * @param phoneNumbers the member phone numbers
     * @param usrIds       the member user ids
     * @param teamIds      the team id's
     * @param keyedUsers   the keyed users
     * @param mode         the mode
     * @param title        the binder title
     * @param isActivity   if create a circle
     * @param isPublic     if public
     * @param isFeed       create feed
     * @param callback     the callback
     */
    void createBinderWithOptions(List<String> emails,
                                 List<String> phoneNumbers,
                                 List<String> usrIds,
                                 List<String> teamIds,
                                 List<Map<String, Object>> keyedUsers,
                                 int mode, String title,
                                 boolean isActivity, boolean isPublic,
                                 boolean isFeed,
                                 ResultCallback<Void> callback);

    /**
     * Fetches binder's information
     *
     * @param binderId the binder id
     * @param type     the type of binder
     * @param callback the callback
     */
    void fetchBinderInfo(final String binderId, long type,
                         ResultCallback<EntityBase> callback);

    /**
     * Fetches binder by its id
     *
     * @param binderId the binder id
     * @param callback the callback
     */
    void fetchBinderById(String binderId, ResultCallback<UserBinder> callback);

    /**
     * Fetches binder detail
     *
     * @param binder   the binder interactor
     * @param callback the callback
     */
    void fetchBinderDetails(UserBinder binder,
                            ResultCallback<BinderLoadResult> callback);


    /**
     * Fetches binder item detail
     *
     * @param binder     the binder item
     * @param callback   the callback
     */
    void fetchItemDetail(EntityBase binder, ResultCallback<BinderFlow> callback);

    /**
     * Takes a BinderFlow, the type fetchItemDetail delivers. The result is only success or
     * failure.
     */
    void removeItemDetail(BinderFlow part, ResultCallback<Void> callback);

    /**
     * Attaches item to binder
     *
     * @param item       the item
     * @param binderId   the binder
     * @param callback   the callback
     */
    void attachItem(BinderFlow item, UserBinder binderId, ResultCallback<Void> callback);

    /**
     * Removes binder item by its id
     *
     * @param binderSpaceId     the binder item space id
     * @param callback   the callback
     */
    void removeItem(String binderSpaceId, ResultCallback<Void> callback);

    /**
     * Gets the cached users
     *
     * @return the cached users
     */
    List<Member> getCachedUsers();

    /**
     * Opens binder
     *
     * @param binder     the binder
     * @param callback   the callback
     */
    void openBinder(PageResource binder, PreviewCallback callback);

    /**
     * get a list of binders
     */
    List<PageResource> getBinders();

    /**
     * add a signing item to binder
     *
     * @param pageId   the page id
     */
    void signDocument(BinderFile pageId, boolean needNotify, String message, ResultCallback<SignatureFile> callback);

    /**
     * Sends binder invitation message to emails and phone numbers
     *
     * @param invitees       the binder invitees
     * @param mode           the binder mode
     * @param callback       the callback
     */
    void inviteUsersWithOptions(InviteesVO invitees,
                                int mode,
                                String message,
                                boolean isActivity,
                                boolean needNotify,
                                ResultCallback<Void> callback);

    /**
     * Sends binder invitation message to emails and phone numbers
     *
     * @param invitees       the binder invitees
     * @param mode           the binder mode
     * @param callback       the callback
     */
    void inviteUsers(InviteesVO invitees,
                     int mode,
                     String message,
                     boolean isActivity,
                     ResultCallback<Void> callback);

    /**
     * add item to a binder
     *
     * @param callback the callback
     */
    void addBinderItem(PageResource pid,
                            UserBinder part, BinderFolder binder,
                            ResultCallback<Void> callback);

    /**
     * share item to users
     *
     * @param callback the callback
     */
    void shareBinderItem(PageResource pid, List<String> emails, String message, ResultCallback<Void> callback);

    /**
     * update settings
     *
     * @param callback the callback
     */
    void updateSettings(Map<String, String> devModes, ResultCallback<Void> callback);

    /**
     * fetch settings
     *
     * @param callback the callback
     */
    void fetchSettings(ResultCallback<Map<String, Object>> callback);

    /**
     * quit binder which current logged in user in
     *
     * @param part     the part
     * @param callback the callback
     */
    void leaveBinder(BinderFile part, ResultCallback<Void> callback);

    /**
     * fresh binder member info
     *
     * @param part     the part
     * @param callback the callback
     */
    void updateMemberStatus(BinderFile part,
                            ResultCallback<Void> callback);

    /**
     * fetch binder member statuses
     *
     * @param flow        the feed
     * @param callback    the callback
     */
    void fetchMemberStatuses(Feed flow,
                             ResultCallback<List<MemberEntry>> callback);

    /**
     * check & modify viewing participant permission in workflow
     *
     * @param callback the callback
     */
    void setPermission(int perm, String userType, String userId, ResultCallback<Void> callback);

    /**
     * set the role of a contact
     *
     * @param callback the callback
     */
    void setContactRole(Member user, int role, ResultCallback<Void> callback);

    /**
     * rename a person's name in binder
     *
     * @param newName   the new name of the part
     * @param callback  the callback
     */
    void renameMember(BinderFile pid,
                      String newName,
                      ResultCallback<Void> callback);

    /**
     * remove a member from binder
     *
     * @param callback  the callback
     */
    void removeMember(BinderFile pid, ResultCallback<Void> callback);

    /**
     * Cleanup and clear all internal variables and states
     */
    void cleanup();
}
