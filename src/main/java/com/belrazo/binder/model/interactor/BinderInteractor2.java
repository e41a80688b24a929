package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

/**
 * The interactor to process the binder related operations.
 *
 */
public interface BinderInteractor2 {

    /**
     * Each callback carries the whole batch of binders that changed together, as a list.
     */
    interface BinderListener {

        void onBindersAdded(List<UserBinder> binder);

        void onBindersRemoved(List<UserBinder> binder);

        void onBindersUpdated(List<UserBinder> binder);
    }

    /**
     * Set binder listener instance.
     *
     * @param listener the binder listener instance.
     */
    void setListener(BinderListener listener);

    /**
     * Cleanup binder objects.
     */
    void cleanup();

    /**
     * Release the binder interactor.
     */
    void release();

    /**
     * List all binders with the filter.
     *
     * @param hidden the flag to fetch all binders including or except the hidden binders.
     * @param callback the callback to return fetched binder(s).
     */
    void listBinders(boolean hidden, final ResultCallback<Collection<UserBinder>> callback);

    /**
     * List all binders for the current users.
     *
     * @param hidden   the flag to fetch all binders including or except the hidden binders.
     * @param callback the callback to return fetched binder(s).
     */
    void listUserBinders(boolean hidden, final ResultCallback<Collection<UserBinder>> callback);


    /**
     * Set binder level notification.
     *
     * @param binder   the corresponding binder instance.
     * @param enabled  the flag to indicate it should be enabled or not.
     * @param callback the result callback to return success or failure.
     */
    void setNotification(UserBinder binder, boolean enabled, final ResultCallback<Void> callback);

    /**
     * Create a new binder with the invitees and team flag.
     *
     * @param invitees the invite user/team/email vo object.
     * @param toTeams  the flag to indicate it is team or user chat.
     * @param callback the result callback to return success or failure.
     */
    void createBinder(InviteesVO invitees, boolean toTeams, ResultCallback<UserBinder> callback);
    /**
     * Creates a service request: title, description and the sequence of its request channel,
     * plus explicit public and hidden flags.
     */
    void createBinderWithOptions(String title, String recipientId, long pageId, boolean isPublic, boolean isHidden, ResultCallback<UserBinder> callback);

    /**
     * Find binder by id
     *
     * @param teamId   the team identifier.
     * @param boardId  the binder identifier.
     * @param callback the result callback to return success or failure.
     */
    void findBinder(String teamId, String boardId, ResultCallback<UserBinder> callback);

    /**
     * Find binder by name
     *
     * @param teamId   the team identifier.
     * @param name  the binder name.
     * @param callback the result callback to return success or failure.
     */
    void findBinderByName(String teamId, String name, ResultCallback<UserBinder> callback);

    /**
     * Sits alongside getBinderById, which reads the cache, and fetchBinder, which reads the cloud.
     * The interface does not fix which source this one uses.
     */
    void getBinder(String id, ResultCallback<UserBinder> callback);

    /**
     * Get binder from cache with binder id.
     *
     * @param id the binder id.
     * @param callback the result call back for the operation.
     */
    void getBinderById(String id, ResultCallback<UserBinder> callback);

    /**
     * Fetch binder from cloud with binder id.
     *
     * @param id the binder id.
     * @param callback the result call back for the operation.
     */
    void fetchBinder(String id, ResultCallback<UserBinder> callback);

    /**
     * Search all binders with the invitees.
     *
     * @param invitees the invitees to search the binders with.
     * @param callback the callback to return fetched binder(s).
     */
    void searchBinders(InviteesVO invitees, ResultCallback<List<UserBinder>> callback);

    /**
     * Set binder hidden or not.
     *
     * @param binder   the corresponding binder instance.
     * @param hidden   the flag to indicate it should be hide or not.
     * @param callback the result callback to return success or failure.
     */
    void setBinderHidden(UserBinder binder, boolean hidden, final ResultCallback<Void> callback);

    /**
     * To set the binder title
     *
     * @param binder   the binder object.
     * @param title    the new binder title to update.
     * @param callback the result callback to return success or failure.
     */
    void setBinderTitle(final UserBinder binder, String title, final ResultCallback<UserBinder> callback);

    /**
     * Remove current user from binder
     *
     * @param binder   the binder object.
     * @param callback the result callback to return success or failure.
     */
    void leaveBinder(UserBinder binder, final ResultCallback<Void> callback);

    /**
     * Dismiss the binder.
     *
     * @param binder   the binder object.
     * @param callback the result callback to return success or failure.
     */
    void dismissBinder(UserBinder binder, final ResultCallback<Void> callback);

    /**
     * Invite list of users/emails/phone numbers to the binder as collaborator or viewer.
     *
     * @param binder  the binder object
     * @param invitees  the invited list of users/team/emails/numbers/contacts
     * @param role  the collaboration role for
     * @param message  the optional message
     * @param sms SMS indicator.
     * @param email email indicator
     * @param callback the result callback to return success or failure.
     */
    void inviteMembers(UserBinder binder, InviteesVO invitees, int role, String message, boolean sms, boolean email, final ResultCallback<Void> callback);

    /**
     * Unsubscribe from the binder.
     *
     * @param binder the binder object.
     * @param callback the result callback to return success or failure.
     */
    void unsubscribeBinder(UserBinder binder, final ResultCallback<Void> callback);

    /**
     * Delete the binder.
     *
     * @param binder the binder object.
     * @param callback the result callback to return success or failure.
     */
    void deleteBinder(UserBinder binder, ResultCallback<Void> callback);

    /**
     * Set the member role of the binder.
     *
     * @param binder the binder object.
     * @param role the new user role for the binder.
     * @param callback the callback to return the success or failure.
     */
    void setMemberRole(UserBinder binder, int role, final ResultCallback<Void> callback);

    /**
     * Create a new binder with only a title; the current user is its only member.
     */
    void createBinder(String name, ResultCallback<UserBinder> callback);

    /**
     * Accept the invitation to a binder or meet.
     */
    void acceptMeetInvitation(UserBinder binder, ResultCallback<Void> callback);

    /**
     * Clear the unread badge of the binder.
     */
    void markAsRead(UserBinder binder, ResultCallback<Void> callback);

    /**
     * Star or unstar the binder for the current user.
     */
    void setStarred(UserBinder binder, boolean starred, ResultCallback<Void> callback);

    /**
     * Set the push notification level of the binder for the current user.
     */
    void updateNotificationLevel(UserBinder binder, int level, ResultCallback<Void> callback);

    /**
     * Find the current user's binder of the meet with the meet key (session key).
     */
    void queryMeet(String meetKey, ResultCallback<UserBinder> callback);
}
