package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.common.UploadCallback;
import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Board reads its values from named properties. Members, the owner, the last feed and the user
 * board are built as light references from stored ids.
 */
public class Board extends EntityBase {

    private String coverPathId;
    private UserBinder userBoard;
    private Feed lastFeed;
    private Member owner;
    private Member selfMember;
    private Member selfBoardUser;
    private boolean meetEnded;

    public Board() {
    }

    public Board(String id) {
        super(id);
    }

    /**
     * Linear scan. Returns the first member whose id passes StringUtils.equals against userId. Returns null for
     * a null or empty list, or when nothing matches.
     */
    private Member findUserById(List<Member> users, String userId) {
        if (users != null && !users.isEmpty()) {
            for (Member item : users) {
                if (StringUtils.equals(item.getId(), userId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Get board access type.
     *
     * @return Return access type
     */
    public int getAccessType() {
        return super.getIntProperty("access_type");
    }

    /**
     * Get todo count assigned to me
     *
     * @return todo count
     */
    public int getAssignToMeTodoCount() {
        // The long property is narrowed to int, so values outside the int range wrap.
        return (int) super.getLongProperty("assign_to_me_todo_count");
    }

    /**
     * Gets the deleted members of the board, in reverse order of the stored list.
     * Users who are still members are left out.
     *
     * @return The deleted members. This should never be <code>null</code>.
     */
    public List<Member> getDeletedMembers() {
        // Always returns a new list. It is empty when deleted_users is null or empty.
        List<Member> deletedMembers = new ArrayList<>();
        ArrayList<String> userIds = getStringListProperty("deleted_users");
        if (!CollectionUtils.isEmpty(userIds)) {
            // The current members are loaded once for the whole loop, not once per id.
            List<Member> members = getMembers();
            // Reverses the list from getStringListProperty in place, then walks it. Ids still
            // among the current members are dropped, and only the first occurrence of each
            // remaining id is kept; both checks use List.contains and so Member equality. Example:
            // deleted_users [a, b, a, c], with b a current member, gives [c, a].
            Collections.reverse(userIds);
            for (String id : userIds) {
                Member member = new Member(objectId, id);
                if (!members.contains(member) && !deletedMembers.contains(member)) {
                    deletedMembers.add(member);
                }
            }
        }
        return deletedMembers;
    }

    /**
     * Gets the deleted members of the board which are restorable
     *
     * @return The restorable deleted members
     */
    public List<Member> getRestorableMembers() {
        // Filters the fresh list from getDeletedMembers in place, so the reversed order is kept.
        List<Member> deletedMembers = getDeletedMembers();
        Iterator<Member> it = deletedMembers.iterator();
        while (it.hasNext()) {
            if (!(it.next().isRestorable()))
                it.remove();
        }
        return deletedMembers;
    }

    /**
     * <p>This will return the deleted users which are removable.
     */
    public List<Member> getRemovableMembers() {
        // Same in-place filter as getRestorableMembers, keeping only removable members in reversed
        // order.
        List<Member> deletedMembers = getDeletedMembers();
        Iterator<Member> it = deletedMembers.iterator();
        while (it.hasNext()) {
            if (!(it.next().isRemovable()))
                it.remove();
        }
        return deletedMembers;
    }

    /**
     * Gets the board description.
     *
     * @return The board description, or <code>null</code> if not available
     */
    public String getDescription() {
        return super.getStringProperty("description");
    }

    /**
     * Get the email address for this board.
     *
     * @return The email address for this board
     */
    public String getEmailAddress() {
        return super.getStringProperty("email_address");
    }

    /**
     * Get the inactive time of this board.
     *
     * @return The inactive time of this board
     */
    public long getInactiveTime() {
        return super.getLongProperty("inactive_time");
    }

    /**
     * Get last feed
     *
     * @return latest feed or empty feed if not exist
     */
    public Feed getLastFeed() {
        String id = super.getStringProperty("last_feed");
        if (!StringUtils.isEmpty(id)) {
            // Reuses the cached Feed unless its id fails StringUtils.equals against last_feed. When StringUtils.isEmpty(id)
            // holds, a fresh empty Feed is returned, so the result is never null.
            if (lastFeed == null || !StringUtils.equals(lastFeed.getId(), id)) {
                lastFeed = new Feed();
                lastFeed.setId(id);
                lastFeed.setObjectId(objectId);
            }
        } else {
            lastFeed = new Feed();
        }
        return lastFeed;
    }

    public String getPassword() {
        return super.getStringProperty("password");
    }

    /**
     * Get the members count of the board.
     *
     * @return The board members count.
     */
    public int getMembersCount() {
        return (int) super.getLongProperty("members_count");
    }

    /**
     * Gets the current members of the board.
     *
     * @return The current members. This should never be <code>null</code>.
     */
    public List<Member> getMembers() {
        return loadMembers(false);
    }

    /**
     * Get board name
     *
     * @return The board name.
     */
    public String getName() {
        return super.getStringProperty("name");
    }

    /**
     * Return this board is locked or not.
     *
     * @return {@code true} this board is locked, otherwise return {@code false}
     */
    public boolean isLocked() {
        return getBooleanProperty("is_locked");
    }

    /**
     * check if board is password protected
     *
     * @return {@code true} this board is password protected, otherwise return {@code false}
     */
    public boolean isPasswordProtected() {
        return getBooleanProperty("is_password_protected");
    }

    /**
     * Loads the current members of the board.
     *
     * @param excludeBlocked  Leave out the members of type 100.
     * @return the loaded members
     */
    public List<Member> loadMembers(final boolean excludeBlocked) {
        // The returned list is the same object the response callback fills. It holds only what the
        // callback added, and stays empty when the status is not SUCCESS or the users child is
        // null.
        final List<Member> result = new ArrayList<Member>();
        Request req = new Request("RETRIEVE_LIST");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setTargetId(objectId);
        req.addParam("property","users");
        client.sendSyncRequest(req, new com.belrazo.isdk.ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response resp, String reqid) {
                if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    List<ResponseData> users = data.getChildren("users");
                    if (users != null) {
                        for (ResponseData user : users) {
                            String userId = user.getString("id");
                            // Users are de-duplicated by id through findUserById, so the first
                            // entry for an id wins. For users [a, b, a] the result is [a, b].
                            if (findUserById(result, userId) == null) {
                                Member mem = new Member();
                                mem.setId(userId);
                                mem.setObjectId(objectId);
                                // The type check runs after id and objectId are set, so it is
                                // asked of the member as it would be returned. Type 100 members
                                // are left out only when excludeBlocked is true.
                                if (excludeBlocked && mem.getMemberType() == 100) {
                                    continue;
                                }
                                result.add(mem);
                            }
                        }
                    }
                }
            }
        });
        return result;
    }

    /**
     * Is it auto recording feature enabled
     *
     * @return true if auto recording is enabled. false otherwise.
     */
    public boolean isAutoRecording() {
        return getBooleanProperty("auto_recording");
    }

    /**
     * Indicate this board is a local object or not.
     *
     * @return {@code true} if it's local object {@code false} if it's server object.
     */
    public boolean isLocal() {
        return super.getBooleanProperty("is_local");
    }

    /**
     * Board doesn't keep an updated time.
     *
     * @return always 0
     */
    public long getUpdatedTime() {
        return 0;
    }

    /**
     * Return inactive flag
     *
     * @return {@code true} if the inactive flag is set or this is a conversation with a single member
     */
    public boolean isInactive() {
        // A conversation with exactly one member counts as inactive even when is_inactive is
        // false. A normal board depends only on the flag.
        return getBooleanProperty("is_inactive") || (isConversation() && getMembersCount() == 1);
    }

    /**
     * Return true if this is a conversation board, or false otherwise.
     *
     * @return {@code true} it's a conversation. {@code false} it is a normal board
     */
    public boolean isConversation() {
        return super.getBooleanProperty("isconversation");
    }

    /**
     * Gets the social type of this board.
     *
     * @return int
     */
    public int getSocialType() {
        return getIntProperty("social_type");
    }

    /**
     * Gets the total size.
     *
     * @return The total size.
     */
    public long getTotalSize() {
        return super.getLongProperty("total_size");
    }

    /**
     * Check this object's is acd or not
     *
     * @return {@code true} this object is acd. {@code false} isn't acd
     */
    public boolean isAcd() {
        return getBooleanProperty("is_acd");
    }

    /**
     * Get the ACD SR status of this object
     *
     * @return the ACD SR status
     */
    public long getAcdSrStatus() {
        return getLongProperty("acd_sr_status");
    }

    /**
     * @return the number of pending delegate feeds
     */
    public int getPendingDelegateFeedCount() {
        return (int) super.getLongProperty("pending_delegate_feed_count");
    }

    /**
     * Gets the user board.
     *
     * @return The user board, or an empty one if not available.
     */
    public UserBinder getUserBoard() {
        String id = super.getStringProperty("user_board");
        if (!StringUtils.isEmpty(id)) {
            if (userBoard == null || !StringUtils.equals(userBoard.getId(), id)) {
                userBoard = new UserBinder();
                userBoard.setId(id);
                // Takes objectId from client.getUserId(), not from this board's objectId.
                userBoard.setObjectId(client.getUserId());
            }
        } else {
            userBoard = new UserBinder();
        }
        return userBoard;
    }

    /**
     * Check the board is SR or not.
     *
     * @return true if is_sr is true.
     */
    public boolean isSr() {
        return getBooleanProperty("is_sr");
    }

    /**
     * Check the board is personal room or not
     *
     * @return true only if board is a personal room
     */
    public boolean isPersonalRoom() {
        return super.getBooleanProperty("is_personal_room");
    }

    /**
     * Check the board is owner delegate enabled or not
     *
     * @return true only if is_owner_delegate_enabled is true
     */
    public boolean isOwnerDelegateEnabled() {
        return super.getBooleanProperty("is_owner_delegate_enabled");
    }

    public boolean isAnonymousBoard() {
        return super.getBooleanProperty("is_anonymous_board");
    }

    /**
     * Gets the current member of you.
     *
     * @return The current member of you, or <code>null</code> if not available.
     */
    public Member getSelfMember() {
        String id = super.getStringProperty("self_member");
        if (!StringUtils.isEmpty(id)) {
            if (selfMember == null || !StringUtils.equals(selfMember.getId(), id)) {
                selfMember = new Member();
                selfMember.setId(id);
                selfMember.setObjectId(objectId);
            }
        } else {
            // Unlike getLastFeed and getUserBoard, this returns null rather than an empty object
            // when StringUtils.isEmpty(id) holds.
            selfMember = null;
        }
        return selfMember;
    }

    /**
     * Gets the owner user instance.
     *
     * @return The owner user instance; without an owner, the last restorable member or an empty member
     */
    public Member getOwner() {
        String id = super.getStringProperty("owner");
        if (!StringUtils.isEmpty(id)) {
            // The cached owner is reused only while its id passes StringUtils.equals against the stored owner
            // id. Otherwise a new Member is built.
            if (owner == null || !StringUtils.equals(owner.getId(), id)) {
                owner = new Member();
                owner.setId(id);
                owner.setObjectId(objectId);
            }
        } else {
            // With no owner id, falls back to the last restorable deleted member. After the
            // reversal in getDeletedMembers, that is the earliest restorable id in deleted_users.
            // Example: deleted_users [a, b, c], all restorable and none current, gives owner a.
            // This fallback replaces the cached owner on every call.
            List<Member> members = getRestorableMembers();
            int size = members.size();
            if (size == 0) {
                owner = new Member();
            } else {
                owner = members.get(size - 1);
            }
        }
        return owner;
    }

    /**
     * Check board has cover or not
     *
     * @return {@code true} if board has cover. {@code false} of board without cover
     */
    public boolean hasCover() {
        return getBooleanProperty("has_cover");
    }

    /**
     * check if this binder has file
     *
     * @return true if this binder has file
     */
    public boolean hasFile() {
        return getBooleanProperty("has_file");
    }

    /**
     * Gets the related member of you.
     *
     * @return The related member of you, or <code>null</code> if not available.
     */
    public Member getSelfBoardUser() {
        String id = super.getStringProperty("self_board_user");
        if (!StringUtils.isEmpty(id)) {
            if (selfBoardUser == null || !StringUtils.equals(selfBoardUser.getId(), id)) {
                selfBoardUser = new Member();
                selfBoardUser.setId(id);
                selfBoardUser.setObjectId(objectId);
            }
        } else {
            // Same null rule as getSelfMember when StringUtils.isEmpty(id) holds.
            selfBoardUser = null;
        }
        return selfBoardUser;
    }

    /**
     * Check if board is subscription.
     *
     * @return if {@code is_subscription} is {@code true}.
     */
    public boolean isSubscription() {
        return getBooleanProperty("is_subscription");
    }

    /**
     * Check if board is relation.
     *
     * @return if {@code is_relation} is {@code true}.
     */
    public boolean isRelation() {
        return getBooleanProperty("is_relation");
    }

    /**
     * @return List of todo assigned for me
     */
    public List<TodoItem> getAssignToMeTodos() {
        List<TodoItem> assigned_to_me_todo = new ArrayList<>();
        List<String> list_ids = super.getStringListProperty("assign_to_me_todo");
        if (list_ids != null) {
            for (String id : list_ids) {
                TodoItem2 todo = new TodoItem2();
                todo.setId(id);
                todo.setObjectId(objectId);
                assigned_to_me_todo.add(todo);
            }
        }
        return assigned_to_me_todo;
    }

    // True when at least two members are not removable.
    public boolean hasEnoughMembers() {

        // Counts members that are not removable; none or one gives false. Each call sends a new
        // member list request through getMembers.
        List<Member> members = getMembers();
        int count = 0;
        if (members != null) {
            for (Member member : members) {
                if (!member.isRemovable())
                    count++;
            }
        }
        return (count >= 2);
    }

    /**
     * get tags of board
     *
     * @return list of {@link Tag}
     */
    public List<Tag> loadTags() {
        // As in loadMembers, the returned list is filled only by the callback. A failed response,
        // null data or a missing tags child leaves it empty. Tags are not de-duplicated.
        final List<Tag> tags = new ArrayList<>();
        Request req = new Request("RETRIEVE_LIST");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setTargetId(objectId);
        req.addParam("property", "tags");
        client.sendSyncRequest(req, new com.belrazo.isdk.ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response resp, String requestId) {
                if (resp.isSuccess()) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        List<ResponseData> tagPv = data.getChildren("tags");
                        if (tagPv != null) {
                            for (ResponseData tagData : tagPv) {
                                Tag tag = new Tag();
                                tag.setId(tagData.getString("id"));
                                tag.setObjectId(objectId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    /**
     * Gets the cover path.
     *
     * @return The cover path
     */
    public String getCoverPath() {
        return super.getStringProperty("cover_path");
    }

    /**
     * Requests the cover path; does nothing while a request is still pending.
     *
     * @param listener
     */
    public void uploadCover(EntityListener listener) {
        // coverPathId marks a pending request. While it is non-empty, calls return at once and the
        // listener is not used. It is cleared only on a completed response, so a response that
        // never completes leaves later calls ignored.
        if (!(TextUtils.isEmpty(coverPathId))) {
            return;
        }
        // Set before fetchProperty and passed to it as the request id. A call arriving while this
        // request is outstanding is then ignored.
        coverPathId = UUID.randomUUID().toString();
        super.fetchProperty("cover_path", coverPathId, new UploadCallback("cover_path", listener) {
            @Override
            public void onResponse(Response resp, String id) {
                // The UploadCallback handling runs first. The guard is released afterwards, and
                // only when resp.isCompleted() is true.
                super.onResponse(resp, id);
                if (resp.isCompleted()) {
                    coverPathId = null;
                }
            }
        });
    }

    public Member getOwnerDelegate() {
        return memberOf("owner_delegate");
    }

    public Member getSelfTeamUser() {
        return memberOf("self_team_user");
    }

    private Member memberOf(String key) {
        String id = getStringProperty(key);
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        Member member = new Member();
        member.setId(id);
        member.setObjectId(objectId);
        return member;
    }

    /**
     * A board without any feed yet.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(getStringProperty("last_feed"));
    }

    public boolean isCallBinder() {
        return getBooleanProperty("is_call_binder");
    }

    public boolean isExpired() {
        return getBooleanProperty("is_expired");
    }

    public boolean isLockEnabled() {
        return getBooleanProperty("is_lock_enabled");
    }

    public boolean isPrivateConversation() {
        return getBooleanProperty("is_private_conversation");
    }

    public boolean isRecordingDisabled() {
        return getBooleanProperty("is_recording_disabled");
    }

    /**
     * Marks the meet of this board as ended, as a meet session reports it.
     */
    public void setMeetEnded(boolean meetEnded) {
        this.meetEnded = meetEnded;
    }
}
