package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.common.UploadCallback;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class UserBinder extends EntityBase {
    /**
     * Filled on first read and kept even when cacheEnabled2 is off; resetCache leaves these
     * identifiers and the meet flag alone, and only the setters overwrite them.
     */
    private AtomicReference<String> boardId = new AtomicReference<String>();
    private AtomicReference<String> innerBoardId = new AtomicReference<String>();
    private AtomicReference<Boolean> isMeet = new AtomicReference<Boolean>();
    /**
     * Used by its getter only while cacheEnabled2 is on, though setLastFeedTimestamp writes it
     * either way; with the cache off the stored value is ignored.
     */
    private AtomicReference<Long> lastFeedTimestamp = new AtomicReference<Long>();

    // Following are cached while the cache is enabled
    private AtomicReference<String> meetTopic = new AtomicReference<String>();
    private AtomicReference<Boolean> meetStarted = new AtomicReference<Boolean>();
    private AtomicReference<Boolean> meetEnded = new AtomicReference<Boolean>();
    private AtomicReference<Long> meetStartTime = new AtomicReference<Long>();
    private AtomicReference<Long> meetEndTime = new AtomicReference<Long>();
    private AtomicReference<Long> scheduledStartTime = new AtomicReference<Long>();
    private AtomicReference<Long> scheduledEndTime = new AtomicReference<Long>();
    private AtomicReference<Member> host = new AtomicReference<Member>();
    private AtomicReference<String> meetSessionKey = new AtomicReference<String>();
    private AtomicReference<Integer> totalMembers = new AtomicReference<Integer>();
    /**
     * Holds the inner board's member list as the inner board returned it, handed to every caller
     * while the cache is on.
     */
    private AtomicReference<List<Member>> members = new AtomicReference<List<Member>>();
    /**
     * Off by default, so the holders above are bypassed until it is switched on.
     */
    private boolean cacheEnabled2 = false;

    private Category category;
    /**
     * Read once on first call and not touched by resetCache, unlike the cache holders.
     */
    private Boolean isTransaction;
    private MeetSettingsEntity innerBoard;
    private PageResource meetRecord;
    // Request id of the pending cover path fetch
    private String coverPath;

    public String getBoardId() {
        // A null property leaves the holder null, so the lookup repeats on the next call; once an
        // id is held it is returned even if the property later changes.
        if (boardId.get() == null) {
            boardId.set(super.getStringProperty("board_id"));
        }
        return boardId.get();
    }

    public long getAccessedTime() {
        return super.getLongProperty("accessed_time");
    }

    public long getLastFeedTimestamp() {
        // With the cache on, the first read is held until resetCache or the setter replaces it;
        // with it off, every call reads the property, and the other cached getters below follow
        // the same pattern.
        if (cacheEnabled2) {
            if (lastFeedTimestamp.get() == null) {
                lastFeedTimestamp.set(super.getLongProperty("last_feed_timestamp"));
            }
            return lastFeedTimestamp.get();
        }
        return super.getLongProperty("last_feed_timestamp");
    }

    public void setLastFeedTimestamp(Long timestamp) {
        lastFeedTimestamp.set(timestamp);
    }

    /**
     * @return the category
     */
    public Category getCategory() {
        String categoryId = super.getStringProperty("category");
        if (!StringUtils.isEmpty(categoryId)) {
            // The same Category instance is kept while the id is unchanged; a new id replaces it,
            // and an empty or missing id returns null.
            if (category == null || !StringUtils.equals(category.getId(), categoryId)) {
                category = new Category();
                category.setId(categoryId);
                category.setObjectId(objectId);
            }
        } else {
            category = null;
        }
        return category;
    }

    public String getCoverPath() {
        return super.getStringProperty("cover_path");
    }

    /**
     * coverPath holds the request id of a pending fetch, so a second call returns without sending
     * while one is outstanding. Any completed response clears it.
     */
    public void updateCoverPath(EntityListener listener) {
        if (!StringUtils.isEmpty(coverPath)) {
            return;
        }
        coverPath = UUID.randomUUID().toString();
        super.fetchProperty("cover_path", coverPath, new UploadCallback("cover_path", listener){
            @Override
            public void onResponse(Response response, String requestId) {
                // Let UploadCallback handle the response and notify the listener before
                // the pending marker is cleared.
                super.onResponse(response,requestId);
                if(response.isCompleted()){
                    coverPath = null;
                }
            }
        });
    }

    @Override
    public String toString() {
        // Calls getBoardId, so printing may fill the board id holder as a side effect.
        return "UserBinder{" +
                "mItemId='" + id + '\'' +
                ", mBinderId='" + getBoardId() + '\'' +
                '}';
    }

    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public String getName() {
        // For a meet with a non-empty topic the topic wins; for any other binder, or an empty
        // topic, the stored name is returned, and the topic may come from the cache.
        if (isMeetFlag()) {
            String topic = getMeetTopic();
            if (!TextUtils.isEmpty(topic)) {
                return topic;
            }
        }
        return super.getStringProperty("name");
    }

    public String getExdate() {
        return super.getStringProperty("exdate");
    }

    public boolean isExternal() {
        // The session check runs first and short-circuits, so for a user who is not an org member
        // the stored flag is never read and the result is false.
        return SessionManager.getInstance().isOrgMember() && super.getBooleanProperty("is_external");
    }

    public boolean isFavorite() {
        return super.getBooleanProperty("is_favorite");
    }

    public boolean isLocal() {
        return super.getBooleanProperty("is_local");
    }

    public boolean isHasCover() {
        return super.getBooleanProperty("has_cover");
    }

    public long getAcdSrStatus() {
        return getLongProperty("acd_sr_status");
    }

    public long getRoutingChannel() {
        // Read as an int and widened to long; isRoutingChannel treats any non-zero value as set.
        return getIntProperty("routing_channel");
    }

    public int getTotalOpenTodos() {
        return (int) super.getLongProperty("total_open_todos");
    }

    public int getTotalTodos() {
        return (int) super.getLongProperty("total_todos");
    }

    public long getBoardTotalSignatures() {
        return super.getLongProperty("board_total_signatures");
    }

    public long getUserBoardWaitingSignatures() {
        return super.getLongProperty("user_board_waiting_signatures");
    }


    public int getSocialType() {
        return getIntProperty("social_type");
    }

    public int getAccessType() {
        return super.getIntProperty("access_type");
    }

    public boolean isAcd() {
        return getBooleanProperty("is_acd");
    }

    public boolean isOwner() {
        return super.getBooleanProperty("is_owner");
    }

    /**
     * Whether it is neither a meet nor a relation binder.
     */
    public boolean isStandalone() {
        // Calls isMeetFlag, which caches the meet flag on first read, so a later change to is_meet
        // is not reflected here.
        return !isMeetFlag() && !isRelation();
    }

    public boolean isConversation() {
        return getBooleanProperty("isconversation");
    }


    public String getInnerBoardId() {
        if (innerBoardId.get() == null) {
            innerBoardId.set(super.getStringProperty("inner_board_id"));
        }
        return innerBoardId.get();
    }

    public boolean isTransaction() {
        if (isTransaction == null) {
            isTransaction = getBooleanProperty("is_transaction");
        }
        return isTransaction;
    }

    public List<Transaction> retrieveTransactions() {
        final String TAG = UserBinder.class.getSimpleName();
        // A set, so duplicate entries in the response collapse by Transaction equality, that is
        // task data plus board id, before the list is built.
        final android.support.v4.util.ArraySet<Transaction> transactions = new android.support.v4.util.ArraySet<>();

        final String boardId = getInnerBoardId();
        // The request goes to the inner board, but each parsed transaction is bound back to this
        // binder through the factory.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(boardId);
        request.addParam("property", "transactions");
        Log.d(TAG, "retrieveTransactions, req={}", request);
        // The returned list is built from the set after sendSyncRequest; on a failed response only
        // a warning is logged and the list is empty.
        client.sendSyncRequest(request, new ResponseCallback() {
            private Collection<Transaction> parseTransactions(ResponseData data) {
                Collection<Transaction> result = new ArrayList<>();
                if (data != null) {
                    List<ResponseData> list = data.getList("transactions");
                    if (list != null) {
                        for (ResponseData responseData : list) {
                            String id = responseData.getString("id");
                            result.add(Transaction.create(UserBinder.this, id));
                        }
                    }
                }

                return result;
            }

            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isOk()) {
                    transactions.addAll(parseTransactions(response.getData()));
                    Log.d(TAG, "retrieveTransactions, transactions={}", transactions.toArray());
                } else {
                    Log.w(TAG, "retrieveTransactions failed, code={}, msg={}", response.getStatus(), response.getErrorMessage());
                }
            }
        });

        // A new list whose order follows the set, which need not match the order of the response.
        return new ArrayList<>(transactions);
    }

    public boolean isRecurringMeet() {
        return super.getBooleanProperty("is_recurring_meet");
    }

    public boolean isRecurring() {
        return isRecurringMeet();
    }

    public String getRrule() {
        return super.getStringProperty("rrule");
    }

    public long getScheduledStartTime() {
        if (cacheEnabled2) {
            if (scheduledStartTime.get() == null) {
                scheduledStartTime.set(super.getLongProperty("scheduled_start_time"));
            }
            return scheduledStartTime.get();
        }
        return super.getLongProperty("scheduled_start_time");
    }

    public long getScheduledEndTime() {
        if (cacheEnabled2) {
            if (scheduledEndTime.get() == null) {
                scheduledEndTime.set(super.getLongProperty("scheduled_end_time"));
            }
            return scheduledEndTime.get();
        }
        return super.getLongProperty("scheduled_end_time");
    }

    public long getInactiveTime() {
        return super.getLongProperty("inactive_time");
    }

    public boolean isExceptionMeet() {
        // Only recurring meets can be exceptions; for any other binder the stored flag is ignored
        // and the result is false.
        if (isRecurringMeet()) {
            return super.getBooleanProperty("is_exception_meet");
        }
        return false;
    }

    public UserBinder getOriginalRecurrentMeet() {
        // A new handle is returned on every call, even when the original meet id is empty, so the
        // result is never null.
        UserBinder userBinder = new UserBinder();
        userBinder.setObjectId(getObjectId());
        userBinder.setId(super.getStringProperty("original_recurrent_meet_userboard"));
        return userBinder;
    }

    public boolean isSignatureRequest() {
        return super.getBooleanProperty("is_sr");
    }

    public int getPushNotificationLevel() {
        return getIntProperty("push_notification_level");
    }

    public int getNotificationLevel() {
        return getPushNotificationLevel();
    }

    public int getStatus() {
        return super.getIntProperty("status");
    }

    public int getUnreadFeedCount() {
        // Inactive binders, including single-member conversations, report 0 regardless of the
        // stored count.
        if(isInactive()){
            return 0;
        }
        return (int)super.getLongProperty("feed_unread_count");
    }

    // A conversation with a single member counts as inactive too
    public boolean isInactive() {
        // && binds tighter than ||, so this reads as is_inactive or (conversation and exactly one
        // member); the member count may come from the cache.
        return getBooleanProperty("is_inactive") || isConversation() && getTotalMembers() == 1;
    }

    public boolean isSubscription() {
        return getBooleanProperty("is_subscription");
    }

    public boolean isRelation() {
        return getBooleanProperty("is_relation");
    }

    public MeetSettingsEntity getInnerBoard() {
        // Kept while the inner board id matches; with an empty id a new settings object without an
        // object id is created on each call, so the result is never null.
        String boardId = getInnerBoardId();
        if (StringUtils.isNotEmpty(boardId)) {
            if (innerBoard == null || !StringUtils.equals(innerBoard.getObjectId(), boardId)) {
                innerBoard = new MeetSettingsEntity();
                innerBoard.setObjectId(boardId);
            }
        } else {
            innerBoard = new MeetSettingsEntity();
        }
        return innerBoard;
    }

    public int getInnerBoardStatus() {
        Board board = getInnerBoard();
        if (board != null) {
            return board.getAssignToMeTodoCount();
        }
        return 0;
    }

    public List<Member> getMembers2() {
        // The member list comes from the inner board; with the cache on the first list is kept
        // until resetCache, with it off every call asks the inner board again.
        if (cacheEnabled2) {
            if (members.get() == null) {
                members.set(getInnerBoard().getMembers());
            }
            return members.get();
        }
        return getInnerBoard().getMembers();
    }

    public int getTotalMembers() {
        if (cacheEnabled2) {
            if (totalMembers.get() == null) {
                // Stored as a long and cast to int before it is cached or returned.
                totalMembers.set((int)super.getLongProperty("total_members"));
            }
            return totalMembers.get();
        }
        return (int)super.getLongProperty("total_members");
    }

    public String getMeetOriginalBoardId() {
        return super.getStringProperty("meet_original_board_id");
    }

    public boolean isJbhMeet() {
        return super.getBooleanProperty("is_jbh_meet");
    }

    public String getMeetUrl() {
        return super.getStringProperty("meet_url");
    }

    public String getPassword() {
        return getStringProperty("password");
    }

    public boolean isPasswordProtected() {
        return getBooleanProperty("is_password_protected");
    }

    public boolean hasApiCallFlag() {
        // Each call runs a tag list request; the flag counts when any tag has this exact name,
        // whatever its value.
        List<Tag> tags = getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null && "API_MXCallFlag".equals(tag.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isUCMeet() {
        List<Tag> tags = getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                // Needs both the name and the exact value "true", compared case-sensitively, so
                // "TRUE" or "1" do not count.
                if (tag != null && "API_MXCallFlag".equals(tag.getName())
                        && Boolean.TRUE.toString().equals(tag.getValue())) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<Tag> getTags() {
        final List<Tag> tags = new ArrayList<>();
        // Fetches the inner board's tags; each Tag holds only its id and the inner board as object
        // id, with name and value read later through its own properties, and a failed response
        // yields an empty list.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());

        final String boardId = getInnerBoardId();
        request.setObjectId(boardId);
        request.addParam("property", "tags");
        client.sendSyncRequest(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isOk()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> list = data.getList("tags");
                        if (list != null) {
                            for (ResponseData responseData : list) {
                                Tag tag = new Tag();
                                tag.setId(responseData.getString("id"));
                                tag.setObjectId(boardId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });

        return tags;
    }

    public String getMeetTimezone() {
        return super.getStringProperty("meet_timezone");
    }

    public String getAgenda() {
        return super.getStringProperty("meet_agenda");
    }

    public PageResource getMeetRecord() {
        String boardId = getInnerBoardId();
        // The resource id is read through the client for the inner board, not from this binder's
        // properties; the handle is reused while the id matches and cleared to null when the id is
        // empty.
        String resourceId = client.getStringValue(boardId, "", "meet_record_resource");
        if (!StringUtils.isEmpty(resourceId)) {
            if (meetRecord == null || !StringUtils.equals(meetRecord.getId(), resourceId)) {
                meetRecord = new PageResource();
                meetRecord.setId(resourceId);
                meetRecord.setObjectId(boardId);
            }
        } else {
            meetRecord = null;
        }

        return meetRecord;
    }

    public PageResource getRecording() {
        return getMeetRecord();
    }

    public long getMeetStartTime() {
        if (cacheEnabled2) {
            if (meetStartTime.get() == null) {
                meetStartTime.set(super.getLongProperty("meet_start_time"));
            }
            return meetStartTime.get();
        }
        return super.getLongProperty("meet_start_time");
    }

    public long getStartTime() {
        return getMeetStartTime();
    }

    public long getMeetEndTime() {
        if (cacheEnabled2) {
            if (meetEndTime.get() == null) {
                meetEndTime.set(super.getLongProperty("meet_end_time"));
            }
            return meetEndTime.get();
        }
        return super.getLongProperty("meet_end_time");
    }

    public long getEndTime() {
        return getMeetEndTime();
    }

    public String getMeetSessionKey(){
        if (cacheEnabled2) {
            if (meetSessionKey.get() == null) {
                meetSessionKey.set(super.getStringProperty("meet_session_key"));
            }
            return meetSessionKey.get();
        }
        return super.getStringProperty("meet_session_key");
    }

    public Member getHost() {
        // The cached host is the inner board's owner; a null owner leaves the holder null, so the
        // owner is looked up again on the next call.
        if (cacheEnabled2) {
            if (host.get() == null) {
                host.set(getInnerBoard().getOwner());
            }
            return host.get();
        }
        return getInnerBoard().getOwner();
    }

    public boolean isOrgPublicBoard() {
        return super.getBooleanProperty("is_org_public_board");
    }

    public boolean isMeetFlag() {
        // Cached regardless of cacheEnabled2 and untouched by resetCache; setMeet can replace it,
        // including with null to force a re-read.
        if (isMeet.get() == null) {
            isMeet.set(super.getBooleanProperty("is_meet"));
        }
        return isMeet.get();
    }

    public boolean isMeetStarted() {
        if (cacheEnabled2) {
            if (meetStarted.get() == null) {
                meetStarted.set(super.getBooleanProperty("is_meet_started"));
            }
            return meetStarted.get();
        }
        return super.getBooleanProperty("is_meet_started");
    }

    public boolean isStarted() {
        return isMeetStarted();
    }

    public boolean isMeetEnded() {
        if (cacheEnabled2) {
            if (meetEnded.get() == null) {
                meetEnded.set(super.getBooleanProperty("is_meet_ended"));
            }
            return meetEnded.get();
        }
        return super.getBooleanProperty("is_meet_ended");
    }

    public String getMeetTopic() {
        if (cacheEnabled2) {
            if (meetTopic.get() == null) {
                meetTopic.set(super.getStringProperty("meet_topic"));
            }
            return meetTopic.get();
        }
        return super.getStringProperty("meet_topic");
    }

    public void setBoardId(String boardId) {
        this.boardId.set(boardId);
    }

    public void setInnerBoardId(String innerBoardId) {
        this.innerBoardId.set(innerBoardId);
    }

    public void setMeet(Boolean meet) {
        this.isMeet.set(meet);
    }

    public void setCacheEnabled2(boolean cacheEnabled2) {
        this.cacheEnabled2 = cacheEnabled2;
        // Clearing on every toggle means values read before the switch are never served after it.
        resetCache();
    }

    public void resetCache() {
        // Clears only the cacheEnabled2 group; the board ids, meet flag, transaction flag and
        // entity handles are kept.
        this.lastFeedTimestamp.set(null);
        this.meetTopic.set(null);
        this.meetStarted.set(null);
        this.meetEnded.set(null);
        this.meetStartTime.set(null);
        this.meetEndTime.set(null);
        this.scheduledStartTime.set(null);
        this.scheduledEndTime.set(null);
        this.host.set(null);
        this.meetSessionKey.set(null);
        this.totalMembers.set(null);
        this.members.set(null);
    }

    public UserBinder() {
        super();
    }

    public UserBinder(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Clears the Binder feed unread Badge.
     */
    public void clearUnreadBadge(final ResultCallback<Void> callback) {
        // Org public boards are handed to their own clear path, and this method sends nothing
        // itself.
        if (isOrgPublicBoard()) {
            OrgPublicBoard.fromBinder(this).clearUnreadBadge(callback);
            return;
        }

        // Sent against this binder's object id with the user board id as parameter; the callback,
        // if given, receives completion or the server's error code and message.
        Request req = new Request("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.addParam("userboard_id", this.id);

        client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String id) {
                if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
                    // Success
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * A meet is in progress from its start until it ends.
     */
    public boolean isInProgress() {
        return isMeetStarted() && !isMeetEnded();
    }

    /**
     * The meet took place: it has an actual start time (kept after it ends).
     */
    public boolean hasStarted() {
        return getMeetStartTime() > 0;
    }

    public boolean isScheduled() {
        // Any positive scheduled start time counts; zero or a negative value counts as not
        // scheduled.
        return getScheduledStartTime() > 0;
    }

    /**
     * The current user hosts the meet when the host member is the user; a binder that is no meet has no host.
     */
    public boolean isHost() {
        Member host = getHost();
        // getHost runs before the meet check, so the owner lookup happens even for binders that
        // are not meets.
        return isMeetFlag() && host != null && host.isMyself();
    }

    public boolean isOriginalHost() {
        return getBooleanProperty("is_original_host");
    }

    public int getMeetStatus() {
        return getIntProperty("meet_status");
    }

    public long getLastActivityTime() {
        return getLongProperty("last_activity_time");
    }

    public boolean isRoutingChannel() {
        return getRoutingChannel() != 0;
    }

    /**
     * A viewer (access type 100) can only read the binder.
     */
    public boolean isReadOnly() {
        return getAccessType() == 100;
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    public boolean isRestricted() {
        return getBooleanProperty("is_restricted");
    }

    public boolean isPrivateConversation() {
        return getBooleanProperty("is_private_conversation");
    }

    public boolean isDirect() {
        return getBooleanProperty("is_direct");
    }

    public boolean isSelf() {
        return getBooleanProperty("is_self");
    }

    /**
     * The member who invited the user, a member of the inner board; null when none is stored.
     */
    public Member getInviter() {
        return innerBoardMember("inviter");
    }

    /**
     * The other party of a one-to-one conversation, a member of the inner board.
     */
    public Member getPeer() {
        return innerBoardMember("peer");
    }

    private Member innerBoardMember(String key) {
        // A new member handle keyed by the inner board is built on every call; an empty or missing
        // id gives null.
        String memberId = getStringProperty(key);
        if (StringUtils.isEmpty(memberId)) {
            return null;
        }
        return new Member(getInnerBoardId(), memberId);
    }
}
