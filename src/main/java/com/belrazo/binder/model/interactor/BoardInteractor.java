/*
 * Declares the operations a board implementation offers: member management, page and item changes,
 * item search, binder lifecycle, permission changes and view-time recording. Every method is void.
 * Outcomes that are requested arrive through a ResultCallback parameter, typed to the entity the
 * call yields, or Void when only success or failure matters. Changes the implementation pushes,
 * rather than returns, go to a BoardEventListener registered per Page with registerListener. These
 * cover sync and load phases, item additions, removals and updates, and member changes. start and
 * cleanup take no arguments and no callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.User2;

import java.util.List;

import org.json.JSONArray;

public interface BoardInteractor {
    /**
     * Adds listener for given entity.
     *
     * @param entity   Target entity to listen
     * @param listener Listener to add
     */
    void registerListener(Page entity, BoardEventListener listener);

    /**
     * Delivers a single SvgTag, not a list, for the member identified by commId together with the
     * int type.
     */
    void fetchMember(String commId, int type, ResultCallback<SvgTag> callback);

    void listMembers(final ResultCallback<List<SvgTag>> callback);

    /**
     * Unlike createMemberGroup, this takes an existing SvgTag as the parent and no type. The new
     * member is delivered to callback as an SvgTag.
     */
    void addMember(
            final SvgTag parentMember,
            final String email,
            final List<String> commIds,
            final List<String> user_ids,
            final ResultCallback<SvgTag> callback);

    void createMemberGroup(
            final String email,
            final int type,
            final List<String> commIds,
            final List<String> user_ids,
            final ResultCallback<SvgTag> callback);

    /**
     * dismissMember and removeMember take the same arguments, and both report only success or
     * failure through a Void callback.
     */
    void dismissMember(SvgTag member, final ResultCallback<Void> callback);

    void removeMember(SvgTag member, final ResultCallback<Void> callback);

    /**
     * List form of removeMember. A single Void callback is passed for the whole list.
     */
    void removeMembers(final List<SvgTag> members, final ResultCallback<Void> callback);

    void assignRole(SvgTag member, final User2 newRole, final ResultCallback<Void> callback);

    void updateMember(
            final SvgTag member,
            final String newName,
            final List<String> userIds,
            final List<String> commIds,
            final ResultCallback<Void> callback);

    /**
     * dueAt is a long, like due_at in updateTask. The created page is delivered as a PostEntity.
     */
    void createPage(
            String fileName,
            List<String> userIds,
            String origin,
            long dueAt,
            ResultCallback<PostEntity> callback);

    /**
     * Addresses the item by a numeric postId, while the other page methods take a PostEntity.
     */
    void deleteItem(
            final long postId,
            ResultCallback<Void> callback);

    void updateTask(
            final String todo,
            List<String> assigned_users,
            final String message,
            final long due_at,
            final PostEntity post,
            final ResultCallback<PostEntity> callback);

    void listItems(final ResultCallback<List<CommentPosition>> callback);

    /**
     * Unlike listItems, whose callback receives a List, this callback is typed to a single
     * CommentPosition.
     */
    void searchItems(
            final int limit,
            final int offset,
            final String params,
            final String order,
            final long last,
            final List<String> types,
            final ResultCallback<CommentPosition> callback);

    void setNotification(String immersiveViewID, boolean enabled, ResultCallback<Void> callback);

    void sharePage(final PostEntity post,
                   String comment,
                   List<String> userIds,
                   ResultCallback<Void> callback);

    void savePage(
            final PostEntity post,
            ResultCallback<Void> callback);

    void start();

    void cleanup();

    /**
     * Binder methods use SignatureSigner as the binder type. getBinder and the two create methods
     * deliver a SignatureSigner.
     */
    void getBinder(String binderId, ResultCallback<SignatureSigner> callback);

    void createBinder(final User2 bot, ResultCallback<SignatureSigner> callback);

    /**
     * Same result type as createBinder, but built from an org.json JSONArray instead of a User2.
     */
    void createBinderFromJson(JSONArray jsonArray, ResultCallback<SignatureSigner> callback);

    void setBinderLocked(final SignatureSigner binder, final String claim_id, final boolean locked, final ResultCallback<Void> callback);

    void renameBinder(final SignatureSigner binder, final String title, final String description, final ResultCallback<Void> callback);

    void deleteBinder(final SignatureSigner binder, final ResultCallback<Void> callback);

    void syncBinders(final ResultCallback<Void> callback);

    void deleteBoard(final String board_id, final ResultCallback<Void> callback);

    /**
     * grantPermission, revokePermission and updatePermission share their target and identity
     * parameters. updatePermission adds an enabled flag.
     */
    void grantPermission(final SignatureElement element, final String username, final String email, final String role, final ResultCallback<Void> callback);

    void revokePermission(final SignatureElement element, final String username, final String email, final String role, final ResultCallback<Void> callback);

    void updatePermission(final SignatureElement element, final String username, final String email, final String role, final boolean enabled, final ResultCallback<Void> callback);

    /**
     * Moves a page from fromIndex to toIndex. The username and friends list travel with the call,
     * and only success or failure is reported.
     */
    void reorderPages(final PostEntity page, final int fromIndex, final int toIndex, final String username, final List<String> friends, final ResultCallback<Void> callback);

    void leaveAll(final ResultCallback<Void> callback);

    /**
     * Records that the signer has viewed the signature file now.
     */
    void updateViewTime(SignatureSigner signer, ResultCallback<Void> callback);

    /**
     * Item callbacks carry CommentPosition lists, and member callbacks carry SvgTag lists. Only
     * onSyncStart, onSyncComplete and onLoadStart carry no data.
     */
    interface BoardEventListener {
        void onSyncStart();

        void onSyncComplete();

        void onLoadStart();

        void onItemsAdded(List<CommentPosition> items);

        void onItemsRemoved(List<CommentPosition> items);

        void onItemsUpdated(List<CommentPosition> items);

        /**
         * The parameter is named joined, as in onMembersAdded, although this callback is for
         * changed members.
         */
        void onMembersChanged(List<SvgTag> joined);

        void onMembersAdded(List<SvgTag> joined);

        void onMembersRemoved(List<SvgTag> departed);
    }
}
