package com.belrazo.binder.model.entity;

import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter relies on the id, objectId and client fields and the property readers inherited
 * from EntityBase. The cached fields below only mirror property ids and may be replaced on any
 * getter call.
 */
public class Feed extends EntityBase {

    private final static String TAG = Feed.class.getSimpleName();

    /**
     * Cached actor. Online, getActor2 rebuilds it from the actor property whenever the id changes.
     * Offline, it holds whatever setActor stored.
     */
    private Member actor;
    private PageResource resource;
    private Member ownerDelegate;
    private TodoItem2 todo;
    private PostEntity todoComment;
    private BinderFile file;
    private List<PageResource> emailAttachments;
    private WorkflowTask transaction;
    /**
     * Set only through setSignatureStatus and read by getSignProgress. It is never read from the
     * feed's properties, so it starts at 0 for every new feed.
     */
    private int signatureStatus = 0;
    /**
     * Raw progress exactly as passed to setProgress. getSignProgress scales it by 100 only while
     * signatureStatus is 10, so a stored 0.4 reads back as 40.
     */
    private float progress;
    private PostEntity boardComment;
    private BinderFolder folder;
    private Board viewer;
    private TodoItem2 activityTodo;
    private PostEntity flowComment;
    private PostEntity pageComment;
    private CommentPosition pagePositionComment;
    private UserBinder meet;
    private Page firstPage;
    private UserBinder userboard;
    private BinderFlow feedActivityFlow;
    private SignatureFile feedSignatureFile;
    private SignatureFile feedOriginalSignatureFile;
    private SignatureSigner feedSignatureSignee;
    private PageResource originalResource;

    /**
     * Fixed at construction or changed by setOffline. When true, several getters skip the property
     * store and return locally held fields.
     */
    private boolean offline;
    /**
     * Online, each getCreatedTime call overwrites this from created_time. Offline, only
     * setCreatedTime changes it.
     */
    private long createdTime;

    /**
     * Memo for the type property, where 0 means not yet read. A feed whose type really is 0
     * therefore re-reads the property on every getType call.
     */
    private int cachedType = 0;
    /**
     * Type reported while offline. setOfflineType sets it, and it defaults to 0.
     */
    private int offlineType;

    public Feed() {
        this(false);
    }

    /**
     * Passing true allows the offline-only setters further down. Passing false makes them throw
     * UnsupportedOperationException.
     */
    public Feed(boolean offline) {
        this.offline = offline;
    }

    /**
     * Builds an online feed addressed by the id and object id pair, so its getters read that
     * pair's properties from the client.
     */
    public static Feed createFeed(String id, String objectId) {
        Feed feed = new Feed();
        feed.setId(id);
        feed.setObjectId(objectId);
        return feed;
    }

    public String getPlaceholder() {
        return null;
    }

    /**
     * Null when the resource property is empty. Otherwise it is the name reported by the cached
     * PageResource from getResource.
     */
    public String getResourceName() {
        PageResource res = getResource();
        return (res != null) ? res.getName() : null;
    }

    public List<EntityBase> getReferences() {
        List<EntityBase> refs;
        if (getType() == 606) {
            refs = null;
            ReferencingFile todoRef = getTodoReference();
            if (todoRef != null) {
                refs = todoRef.retrieveReferences();
            }
        } else {
            refs = null;
            FileReferences flowRef = getFlowReference();
            if (flowRef != null) {
                refs = flowRef.getReferenceFiles();
            }
        }
        return refs;
    }

    public String getFileName() {
        return getStringProperty("file_name");
    }

    public String getTitle() {
        return getStringProperty("title");
    }

    /**
     * Offline feeds report offlineType. Online, the first nonzero type read is kept for the life
     * of the object, so a later change to the type property is not seen.
     */
    public int getType() {
        if (offline) {
            return offlineType;
        }

        if(cachedType == 0) {
            cachedType = getIntProperty("type");
        }
        return cachedType;
    }

    public BinderFile getFile() {
        String id = getStringProperty("file");
        if (!StringUtils.isEmpty(id)) {
            // The cached file is kept while StringUtils.equals matches its id to the property. A different id
            // replaces it, and an id that fails StringUtils.isEmpty's check clears it.
            if (file == null || !StringUtils.equals(file.getId(), id)) {
                file = new BinderFile();
                file.setId(id);
                file.setObjectId(objectId);
            }
        } else {
            file = null;
        }

        return file;
    }

    /**
     * Uses the referenced file's name and falls back to the file_name property only when the file
     * property is empty. The two getFile calls return the same cached instance while the id is
     * unchanged.
     */
    public String getFileDisplayName() {
        String displayName;
        if (getFile() != null) {
            displayName = getFile().getName();
        } else {
            displayName =  getStringProperty("file_name");
        }

        return displayName;
    }

    public boolean isMeetFeed() {
        return getBooleanProperty("is_meet_feed");
    }

    public int getMeetLastStatus() {
        return getIntProperty("meet_last_status");
    }

    public String getMeetTopic() {
        return getStringProperty("meet_topic");
    }

    /**
     * Builds a fresh list of new BinderFile objects on every call, one per id in the files
     * property and in its order, keeping duplicate ids. An absent property gives an empty list,
     * not null.
     */
    public List<BinderFile> getFiles() {
        List<BinderFile> ret = new ArrayList<>();
        List<String> files = super.getStringListProperty("files");
        if (files != null) {
            for(String id : files) {
                BinderFile file = new BinderFile();
                file.setId(id);
                file.setObjectId(objectId);
                ret.add(file);
            }
        }
        return ret;
    }

    /**
     * Null only when getActor2 returns null. A blank online actor gives whatever id a new Member
     * holds.
     */
    public String getActorId()
    {
        Member actor = getActor2();
        return (actor != null) ? actor.getId() : null;
    }

    public Member getActor2() {
        // For a completed signature feed whose file is signed, the file's creator is the actor
        if (getType() == 1200) {
            SignatureFile file = getFeedSignatureFile();
            if (file != null && file.getStatus() == 30) {
                return file.getCreator();
            }
        }

        // Stays null offline, so the warnings below then log a null id.
        String id = null;
        if (!offline) {
            id = getStringProperty("actor");
            if (!StringUtils.isEmpty(id)) {
                if (actor == null || !StringUtils.equals(actor.getId(), id)) {
                    actor = new Member();
                    actor.setId(id);
                    actor.setObjectId(objectId);
                }
            } else {
                // Online, an empty actor id yields a blank Member rather than null, so the online
                // path never returns null.
                actor = new Member();
            }
        }

        // Reachable only offline when setActor has not stored an actor, because both online
        // branches assign a Member.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", id);
            Log.w(TAG, "getActor(), mIsOffline={}", offline);
            Log.w(TAG, "getActor(), feed type={}", Integer.valueOf(getType()));
        }
        return actor;
    }

    public String getSenderEmail() {
        return getStringProperty("sender_email");
    }

    /**
     * Sends the request through sendSyncRequest and returns the list the callback filled. The list
     * is final so the anonymous callback can add to it. A non-success status or a missing
     * effected_users list leaves the result empty, never null.
     */
    public List<Member> getEffectedUsers() {
        final List<Member> members = new ArrayList<Member>();
        // Each call tags its request with a fresh UUID. The callback below does not compare the id
        // it receives.
        String requestId = UUID.randomUUID().toString();

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setId(this.id);
        request.addParameter("property", "effected_users");

        client.sendSyncRequest(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<ResponseData> list = data.getList("effected_users");
                    if (list != null) {
                        for(ResponseData item : list) {
                            Member user = new Member();
                            user.setId(item.getString("id"));
                            // Only the item's id is taken from the response. The member is
                            // addressed under this feed's object id.
                            user.setObjectId(objectId);
                            members.add(user);
                        }
                    }
                }
            }
        });
        return members;
    }

    /**
     * Cached like the other related entities, but built through WorkflowTask.create from the
     * object id and the transaction id.
     */
    public WorkflowTask getTransaction() {
        String id = getStringProperty("transaction");
        if (!StringUtils.isEmpty(id)) {
            if (transaction == null || !StringUtils.equals(transaction.getId(), id)) {
                transaction = WorkflowTask.create(objectId, id);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }

    /**
     * Returns null, not an empty list, when the property is absent or holds no ids. The list is
     * created on the first id, so at least one step is present whenever it is non-null.
     */
    public List<WorkflowTask.TaskStep> getTransactionSteps() {
        List<WorkflowTask.TaskStep> ret = null;
        List<String> steps = super.getStringListProperty("transaction_steps");
        if (steps != null) {
            for(String id : steps) {
                WorkflowTask.TaskStep step = new WorkflowTask.TaskStep(objectId, id);
                if (ret == null)
                    ret = new ArrayList<>();
                ret.add(step);
            }
        }
        return ret;
    }

    /**
     * Follows the same null-when-empty rule as getTransactionSteps, applied to
     * transaction_step_logs.
     */
    public List<WorkflowTask.ActionLog> getTransactionStepLogs() {
        List<WorkflowTask.ActionLog> ret = null;
        List<String> steps = super.getStringListProperty("transaction_step_logs");
        if (steps != null) {
            for(String id : steps) {
                WorkflowTask.ActionLog step = new WorkflowTask.ActionLog(objectId, id);
                if (ret == null)
                    ret = new ArrayList<>();
                ret.add(step);
            }
        }
        return ret;
    }

    public String getEmailSubject() {
        return getStringProperty("email_subject");
    }


    /**
     * Refills one shared list on every call. The list is cleared, then the callback appends a
     * PageResource for each id not already present, so a duplicate id in the response appears
     * once. A caller holding the list from an earlier call sees it emptied and refilled, and it
     * stays empty when the request fails.
     */
    public List<PageResource> getEmailAttachments() {
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<>();
        }

        // Clearing before the request means findEmailAttachment only removes duplicates within the
        // current response, not against earlier calls.
        emailAttachments.clear();
        String requestId = UUID.randomUUID().toString();

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setId(this.id);
        request.setObjectId(objectId);
        request.addParameter("property", "email_attachment_files");

        client.sendSyncRequest(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<ResponseData> list = data.getList("email_attachment_files");
                    if (list != null) {
                        for (ResponseData item : list) {
                            String id = item.getString("id");
                            if (findEmailAttachment(id) == null) {
                                PageResource res = new PageResource();
                                res.setObjectId(objectId);
                                res.setId(id);
                                emailAttachments.add(res);
                            }
                        }
                    }
                }
            }
        });
        return emailAttachments;
    }

    /**
     * Shares the list and the network request of getEmailAttachments, so it has the same refill
     * behaviour.
     */
    public List<PageResource> getPageResources() {
        return getEmailAttachments();
    }

    public long getTimestamp() {
        return getLongProperty("timestamp");
    }

    public long getFlowDueDate() {
        return getLongProperty("flow_due_date");
    }

    public long getTodoDueDate() {
        return getLongProperty("todo_due_date");
    }

    public boolean isTodoAttachmentDeleted() {
        return getBooleanProperty("todo_attachment_is_deleted");
    }

    public int getStatus() {
        return getIntProperty("status");
    }

    public boolean isFlowAttachmentDeleted() {
        return getBooleanProperty("flow_attachment_is_deleted");
    }

    /**
     * Online, the value is re-read on every call and also written into the field. Offline, the
     * value set earlier through setCreatedTime is returned.
     */
    public long getCreatedTime() {
        if(!offline)
            createdTime = getLongProperty("created_time");
        return createdTime;
    }

    public long getMeetStartedTime() {
        return getLongProperty("meet_started_time");
    }

    public long getMeetEndedTime() {
        return getLongProperty("meet_ended_time");
    }

    public long getMeetScheduleStartTime() {
        return getLongProperty("meet_schedule_start_time");
    }

    public long getMeetScheduleEndTime() {
        return getLongProperty("meet_schedule_end_time");
    }

    public boolean isMeetDeleted() {
        return getBooleanProperty("is_meet_deleted");
    }

    /**
     * Unlike the other related entities, the meet binder takes the current user's id from the
     * client as its object id rather than this feed's object id.
     */
    public UserBinder getMeet() {
        String id = getStringProperty("meet");
        if (!StringUtils.isEmpty(id)) {
            if (meet == null || !StringUtils.equals(meet.getId(), id)) {
                meet = new UserBinder();
                meet.setId(id);
                meet.setObjectId(client.getUserId());
            }
        } else {
            meet = null;
        }
        return meet;
    }

    public String getBoardId() {
        return getStringProperty("board_id");
    }

    public String getBoardName() {
        return getStringProperty("board_name");
    }

    public long getFeedSequence() {
        return getLongProperty("feed_sequence");
    }

    /**
     * The viewer board is reused while its object id matches this feed's object id. If the object
     * id fails StringUtils.isEmpty's check, a fresh empty Board is built on every call.
     */
    public Board getViewer() {
        // The viewer board is keyed by this feed's object id
        String viewerId = getObjectId();
        if (!StringUtils.isEmpty(viewerId)) {
            if (viewer != null && StringUtils.equals(viewerId, viewer.getObjectId())) {
                return viewer;
            } else {
                viewer = new Board();
                viewer.setObjectId(viewerId);
            }
        } else {
            viewer = new Board();
        }
        return viewer;
    }

    public PageResource getResource() {
        String id = getStringProperty("resource");
        if (!StringUtils.isEmpty(id)) {
            if (resource == null || !StringUtils.equals(resource.getId(), id)) {
                resource = new PageResource();
                resource.setId(id);
                resource.setObjectId(objectId);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    /**
     * Mirrors getActor2 without the type 1200 signature case. Online it never returns null and
     * gives a blank Member when owner_delegate is empty. Offline it returns whatever the field
     * kept from the last online call, and it logs warnings when that is null.
     */
    public Member getDelegate2() {
        String id = null;
        if (!offline) {
            id = getStringProperty("owner_delegate");
            if (!StringUtils.isEmpty(id)) {
                if (ownerDelegate == null || !StringUtils.equals(ownerDelegate.getId(), id)) {
                    ownerDelegate = new Member();
                    ownerDelegate.setId(id);
                    ownerDelegate.setObjectId(objectId);
                }
            } else {
                ownerDelegate = new Member();
            }
        }

        if (ownerDelegate == null) {
            Log.w(TAG, "getDelegate(), id={}", id);
            Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(TAG, "getDelegate(), feed type={}", Integer.valueOf(getType()));
        }

        return ownerDelegate;
    }

    /**
     * False both when getActor2 gives null and when the actor reports it is not the current user.
     */
    public boolean isActorMyself() {
        Member actor = getActor2();
        if (actor == null) {
            return false;
        }
        return actor.isMyself();
    }

    public TodoItem2 getTodo() {
        String id = getStringProperty("todo");
        if (!StringUtils.isEmpty(id)) {
            if (todo == null || !StringUtils.equals(todo.getId(), id)) {
                todo = new TodoItem2();
                todo.setId(id);
                todo.setObjectId(objectId);
            }
        } else {
            todo = null;
        }
        return todo;
    }

    public TodoItem2 getTodoItem() {
        return getTodo();
    }

    public boolean isFeedSelfSign() {
        return getBooleanProperty("feed_is_self_sign");
    }

    public String getCurrentUserId() {
        return getStringProperty("current_user_id");
    }

    /**
     * Alias of getCurrentUserId.
     */
    public String getCookieUser() {
        return getCurrentUserId();
    }

    public String getCurrentUserToken() {
        return getStringProperty("current_user_token");
    }

    /**
     * Alias of getCurrentUserToken.
     */
    public String getCookieToken() {
        return getCurrentUserToken();
    }

    public int getTransactionStatus() {
        return getIntProperty("transaction_status");
    }

    /**
     * The value is read as a long and narrowed by the cast, so a count above Integer.MAX_VALUE
     * would wrap to a different int.
     */
    public int getFilesCount() {
        long ret = getLongProperty("files_count");
        return (int) ret;
    }

    public int getPagesCount() {
        return getIntProperty("pages_count");
    }

    /**
     * Uses the same synchronous RETRIEVE_LIST pattern as getEffectedUsers, applied to the pages
     * property. Each call returns a new list, which is empty on any non-success status.
     */
    public List<Page> getPages() {
        final List<Page> pages = new ArrayList<Page>();

        String requestId = UUID.randomUUID().toString();

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setId(this.id);
        request.setObjectId(objectId);
        request.addParameter("property", "pages");

        client.sendSyncRequest(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<ResponseData> list = data.getList("pages");
                    if (list != null) {
                        for(ResponseData item : list) {
                            String id = item.getString("id");
                            Page page = new Page();
                            page.setId(id);
                            page.setObjectId(objectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });
        return pages;
    }

    public String getSignatureName() {
        return getStringProperty("signature_name");
    }

    public int getSignatureStatus() {
        return signatureStatus;
    }

    public void setSignatureStatus(int signatureStatus) {
        this.signatureStatus = signatureStatus;
    }

    /**
     * Status 30 yields 100 and status 10 scales the stored progress by 100, so 0.25 becomes 25.
     * Every other status, including the initial 0, yields 0.
     */
    public float getSignProgress() {
        float progress = this.progress;
        switch (signatureStatus) {
            case 30:
                progress = 100.0f;
                break;
            case 10:
                progress *= 100.0f;
                break;
            default:
                progress = 0.0f;
                break;
        }
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Runs the full effected-users request and takes the first member. Returns null when the
     * request yields no users.
     */
    public Member getFirstEffectedUser() {
        List<Member> members = getEffectedUsers();
        if (members != null && !members.isEmpty()) {
            return members.get(0);
        }
        return null;
    }

    public boolean isServerFeed() {
        return getBooleanProperty("is_server_feed");
    }


    /**
     * getActor2 reads this for type 1200 feeds, where a status of 30 makes the file's creator the
     * actor.
     */
    public SignatureFile getFeedSignatureFile() {
        String id = getStringProperty("feed_signature_file");
        if (!StringUtils.isEmpty(id)) {
            if (feedSignatureFile == null || !StringUtils.equals(feedSignatureFile.getId(), id)) {
                feedSignatureFile = new SignatureFile();
                feedSignatureFile.setId(id);
                feedSignatureFile.setObjectId(objectId);
            }
        } else {
            feedSignatureFile = null;
        }
        return feedSignatureFile;
    }

    public SignatureFile getFeedOriginalSignatureFile() {
        String id = getStringProperty("feed_original_signature_file");
        if (!StringUtils.isEmpty(id)) {
            if (feedOriginalSignatureFile == null || !StringUtils.equals(feedOriginalSignatureFile.getId(), id)) {
                feedOriginalSignatureFile = new SignatureFile();
                feedOriginalSignatureFile.setId(id);
                feedOriginalSignatureFile.setObjectId(objectId);
            }
        } else {
            feedOriginalSignatureFile = null;
        }
        return feedOriginalSignatureFile;
    }

    public BinderFolder getFolder() {
        String id = getStringProperty("folder");
        if (!StringUtils.isEmpty(id)) {
            if (folder == null || !StringUtils.equals(folder.getId(), id)) {
                folder = new BinderFolder();
                folder.setId(id);
                folder.setObjectId(objectId);
            }
        } else {
            folder = null;
        }
        return folder;
    }

    /**
     * Uses the folder entity's own name. The folder_name property is consulted only when the
     * folder property is empty.
     */
    public String getFolderName() {
        BinderFolder folder = getFolder();
        if (folder != null) {
            return folder.getName();
        }
        return getStringProperty("folder_name");
    }

    /**
     * Not cached: each call with a non-empty flow id builds a new BinderFlow, so two calls return
     * distinct objects.
     */
    public BinderFlow getFlow() {
        String id = getStringProperty("flow");
        BinderFlow flow= null;
        if (!StringUtils.isEmpty(id)) {
            flow = new BinderFlow();
            flow.setId(id);
            flow.setObjectId(objectId);
        }
        return flow;
    }

    /**
     * Offline, returns the comment stored by setBoardComment unchanged. Online, it follows the
     * board_comment property and returns null when that property is empty.
     */
    public PostEntity getBoardComment() {
        String id=null;
        if(!offline) {
            id = getStringProperty("board_comment");
            if (!StringUtils.isEmpty(id)) {
                if (boardComment == null || !StringUtils.equals(boardComment.getId(), id)) {
                    boardComment = new PostEntity();
                    boardComment.setId(id);
                    boardComment.setObjectId(objectId);
                }
            } else {
                boardComment = null;
            }
        }
        return boardComment;
    }

    public PostEntity getTodoComment() {
        String id = getStringProperty("todo_comment");
        if (!StringUtils.isEmpty(id)) {
            if (todoComment == null || !StringUtils.equals(todoComment.getId(), id)) {
                todoComment = new PostEntity();
                todoComment.setId(id);
                todoComment.setObjectId(objectId);
            }
        } else {
            todoComment = null;
        }
        return todoComment;
    }

    /**
     * Built fresh on each call, like getFlow. getReferences uses it for type 606 feeds.
     */
    public ReferencingFile getTodoReference() {
        String id = getStringProperty("todo_reference");
        ReferencingFile todoReference;
        if (!StringUtils.isEmpty(id)) {
            todoReference = new ReferencingFile();
            todoReference.setId(id);
            todoReference.setObjectId(objectId);
        } else {
            todoReference = null;
        }
        return todoReference;
    }

    /**
     * Offline, keeps whatever the field already holds, which is the comment from the last online
     * call, if any. Online, it tracks flow_comment the same way getBoardComment tracks
     * board_comment.
     */
    public PostEntity getFlowComment() {
        String id=null;
        if(!offline) {
            id = getStringProperty("flow_comment");
            if (!StringUtils.isEmpty(id)) {
                if (flowComment == null || !StringUtils.equals(flowComment.getId(), id)) {
                    flowComment = new PostEntity();
                    flowComment.setId(id);
                    flowComment.setObjectId(objectId);
                }
            } else {
                flowComment = null;
            }
        }
        return flowComment;
    }

    /**
     * Built fresh on each call. getReferences uses it for every type except 606.
     */
    public FileReferences getFlowReference() {
        String id = getStringProperty("flow_reference");
        FileReferences flowReference;
        if (!StringUtils.isEmpty(id)) {
            flowReference = new FileReferences();
            flowReference.setId(id);
            flowReference.setObjectId(objectId);
        } else {
            flowReference = null;
        }
        return flowReference;
    }

    public boolean isFlowReply() {
        return getBooleanProperty("is_flow_reply");
    }

    public long getFavoriteTimestamp() {
        return getLongProperty("favorite_timestamp");
    }

    public boolean isFavorite() {
        return getBooleanProperty("is_favorite");
    }

    /**
     * Never null. An empty property and text that JSONObject cannot parse both yield an empty
     * JSONObject, and the parse error is only printed.
     */
    public JSONObject getDisplayStatus() {
        String strExt = super.getStringProperty("display_status");
        try
        {
            if (!StringUtils.isEmpty(strExt))
                return new JSONObject(strExt);
        }
        catch(JSONException exception)
        {
            exception.printStackTrace();
        }
        return new JSONObject();
    }

    public boolean isEmptyDisplayStatus() {
        // True only for type 1222 feeds whose display status has no keys. Unparseable JSON counts
        // as having no keys, because getDisplayStatus returns an empty object for it.
        return getType() == 1222 && getDisplayStatus().length() == 0;
    }

    public boolean isTransactionCompleted() {
        // Requires both type 1222 and a transaction_status of 10.
        return getType() == 1222 && getTransactionStatus() == 10;
    }

    public String getSessionRecordingName() {
        return getStringProperty("session_recording_name");
    }

    public long getSessionRecordingSequence() {
        return getLongProperty("session_recording_sequence");
    }

    public String getSessionRecordingUrl() {
        return getStringProperty("session_recording_url");
    }

    /**
     * Never returns null. The user binder is built under the current user's object id rather than
     * this feed's, and otherwise a blank Board is returned.
     */
    public Board getUserboard() {
        Board ret = new Board();
        String id = getStringProperty("userboard");
        if (!StringUtils.isEmpty(id)) {
            // Builds a temporary UserBinder and returns its inner board. The userboard field is
            // compared here but not assigned, so while it stays null every call builds a new
            // binder.
            if (userboard == null || !StringUtils.equals(id, userboard.getId())) {
                UserBinder tmpUserboard = new UserBinder();
                tmpUserboard.setObjectId(client.getUserId());
                tmpUserboard.setId(id);
                ret = tmpUserboard.getInnerBoard();
            }
        }
        return ret;
    }

    public boolean isTodoFeed() {
        return getBooleanProperty("is_todo_feed");
    }

    public TodoItem2 getActivityTodo() {
        String id = getStringProperty("activity_todo");
        if (!StringUtils.isEmpty(id)) {
            if (activityTodo == null || !StringUtils.equals(activityTodo.getId(), id)) {
                activityTodo = new TodoItem2();
                activityTodo.setId(id);
                activityTodo.setObjectId(objectId);
            }
        } else {
            activityTodo = null;
        }
        return activityTodo;
    }

    public boolean isPositionComment() {
        return getBooleanProperty("is_position_comment");
    }

    public boolean isPositionCommentReply() {
        return getBooleanProperty("is_position_comment_reply");
    }

    public Page getFirstPage() {
        String id = getStringProperty("first_page");
        if (!StringUtils.isEmpty(id)) {
            if (firstPage == null || !StringUtils.equals(firstPage.getId(), id)) {
                firstPage = new Page();
                firstPage.setId(id);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public String getViewTokensToken() {
        return getStringProperty("view_tokens_token");
    }

    /**
     * Returns a fresh Member on each call, or null when view_token_actor_file_as is empty. The
     * actor field is left untouched.
     */
    public Member getViewTokenActor() {
        String id = getStringProperty("view_token_actor_file_as");
        Member actor = null;
        if (!StringUtils.isEmpty(id)) {
            actor = new Member();
            actor.setId(id);
            actor.setObjectId(objectId);
        }
        return actor;
    }

    public PageResource getOriginalResource() {
        String id = getStringProperty("original_resource");
        if (!StringUtils.isEmpty(id)) {
            if (originalResource == null || !StringUtils.equals(originalResource.getId(), id)) {
                originalResource = new PageResource();
                originalResource.setId(id);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public BinderFlow getFeedActivityFlow() {
        String id = getStringProperty("feed_activity_flow");
        if (!StringUtils.isEmpty(id)) {
            if (feedActivityFlow == null || !StringUtils.equals(feedActivityFlow.getId(), id)) {
                feedActivityFlow = new BinderFlow();
                feedActivityFlow.setId(id);
                feedActivityFlow.setObjectId(objectId);
            }
        } else {
            feedActivityFlow = null;
        }
        return feedActivityFlow;
    }

    public SignatureSigner getFeedSignatureSignee() {
        String id = getStringProperty("feed_signature_signee");
        if (!StringUtils.isEmpty(id)) {
            if (feedSignatureSignee == null || !StringUtils.equals(feedSignatureSignee.getId(), id)) {
                feedSignatureSignee = new SignatureSigner();
                feedSignatureSignee.setId(id);
                feedSignatureSignee.setObjectId(objectId);
            }
        } else {
            feedSignatureSignee = null;
        }
        return feedSignatureSignee;
    }

    /**
     * Matches by id through StringUtils.equals and skips null entries. Returns null when the list is absent,
     * empty or has no match.
     */
    private PageResource findEmailAttachment(String id) {
        if (emailAttachments != null && !emailAttachments.isEmpty()) {
            for (PageResource item : emailAttachments) {
                if (item != null && StringUtils.equals(item.getId(), id)) {
                    return item;
                }
            }
        }

        return null;
    }

    public PostEntity getPageComment() {
        String id = getStringProperty("page_comment");
        if (!StringUtils.isEmpty(id)) {
            if (pageComment == null || !StringUtils.equals(pageComment.getId(), id)) {
                pageComment = new PostEntity();
                pageComment.setId(id);
                pageComment.setObjectId(objectId);
            }
        } else {
            pageComment = null;
        }
        return pageComment;
    }

    public CommentPosition getPagePositionComment() {
        String id = getStringProperty("page_position_comment");
        if (!StringUtils.isEmpty(id)) {
            if (pagePositionComment == null || !StringUtils.equals(pagePositionComment.getId(), id)) {
                pagePositionComment = new CommentPosition();
                pagePositionComment.setId(id);
                pagePositionComment.setObjectId(objectId);
            }
        } else {
            pagePositionComment = null;
        }
        return pagePositionComment;
    }

    public CommentPosition getPagePosition() {
        return getPagePositionComment();
    }

    /**
     * Offline only. getCreatedTime returns this value while the feed stays offline and overwrites
     * it from the property once the feed is online again.
     */
    public void setCreatedTime(long createdTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    /**
     * Throws UnsupportedOperationException unless the feed is offline.
     */
    public void setFeedSequence(long sequence) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /**
     * Offline only. getActor2 then returns this actor, unless the feed is type 1200 with a
     * signature file of status 30, where the file's creator wins.
     */
    public void setActor(Member actor) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.actor = actor;
    }

    /**
     * Offline only. getBoardComment returns this value unchanged for as long as the feed stays
     * offline.
     */
    public void setBoardComment(PostEntity comment) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        boardComment = comment;
    }

    /**
     * Offline only. getType reports this value while offline and leaves cachedType untouched.
     */
    public void setOfflineType(int type) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        offlineType = type;
    }

    /**
     * Must be set before the offline-only setters, which throw otherwise. Switching back online
     * makes getType use cachedType or re-read the property, and the actor, delegate and comment
     * getters resume reading properties.
     */
    public void setOffline(boolean b) {
        if (offline != b)
            offline = b;
    }

    public boolean isOffline() {
        return offline;
    }

    public int getPinnedContentType() {
        return getIntProperty("pinned_content_type");
    }

    /**
     * The bot that posted this feed, or null; its url is the bot's own.
     */
    public Bot getBot() {
        // Built fresh on each call. Its url is read from the client's store under the bot's own
        // id, not this feed's.
        String id = getStringProperty("bot");
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        Bot bot = new Bot();
        bot.setId(id);
        bot.setObjectId(objectId);
        bot.setUrl(client.getStringValue(id, "", "url"));
        return bot;
    }

    public String getPageGroup() {
        return getStringProperty("page_group");
    }

    /**
     * True when the file property is non-empty. The call also refreshes the cached file through
     * getFile.
     */
    public boolean isFileAvailable() {
        return getFile() != null;
    }

    public boolean isPending() {
        return getBooleanProperty("is_pending");
    }

    public boolean isRestricted() {
        return getBooleanProperty("is_restricted");
    }

    public boolean isTextFeed() {
        return getBooleanProperty("is_text_feed");
    }

    /**
     * Of a join request: 10 waiting for approval, 20 approved, 30 rejected.
     */
    public int getApprovalStatus() {
        return getIntProperty("approval_status");
    }
}
