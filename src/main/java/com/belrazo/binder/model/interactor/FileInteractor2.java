/*
 * Keeps one binder loaded and live, and sends single requests about it, its members, files, flows
 * and resources. fetchUserProfile, or fetchBinderDetails on its behalf, replaces the board when
 * the id differs, clears both caches and opens the board subscription. After the first up-to-date
 * state it opens the member subscription, whose changes go to the state listener as onItemsAdded,
 * onItemsRemoved and onItemsLoaded. registerUserListener adds a transactions subscription for the
 * board already bound. Most other calls check for a bound board, build one request and hand it to
 * send, sometimes with a parser. cleanup closes every subscription and drops the listeners and
 * caches.
 */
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
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One binder (board) and what it holds: fetchUserProfile / fetchBinderDetails load it through a
 * SUBSCRIBE_BOARD subscription, the state listener hears the load (onStarted, onOnlineChanged(true)
 * and onFinished2 once the board is up to date, onError2 on failure) and the member list's
 * changes, the user listener the changes of its transactions. The other calls send one request
 * about the binder, its members, files and resources.
 */
public class FileInteractor2 extends RequestInteractor implements BoardInteractor3 {
    /**
     * Log tag used by the load-failure warning and the settings error log.
     */
    private static final String TAG = "FileInteractor2";

    /**
     * The bound binder; null until a constructor or fetchUserProfile sets it. Every call guarded
     * by unbound stops while it is null.
     */
    private Board board;
    /**
     * The user's entry last passed to fetchBinderDetails; it is kept even if that load then fails.
     */
    private UserBinder userBinder;
    private StateListener stateListener;
    private UserListener userListener;
    /**
     * Id of the SUBSCRIBE_BOARD subscription; it is unsubscribed before each new load and in
     * cleanup.
     */
    private String boardRequestId;
    /**
     * Id of the member-list subscription opened by subscribeMembers after the first up-to-date
     * state.
     */
    private String membersRequestId;
    /**
     * Id of the transactions subscription opened by registerUserListener, despite its name.
     */
    private String usersRequestId;
    /**
     * Member cache handed to entities and sortRows; it is cleared when a different binder is
     * loaded and in cleanup.
     */
    private final Map<String, Member> members = new HashMap<>();
    /**
     * Transaction cache, shared by fetchUsers and the transactions subscription; it is cleared
     * like the members map.
     */
    private final Map<String, WorkflowTask> transactions = new HashMap<>();

    /**
     * Builds a Member for an id under the bound board. It reads board at call time, so it may only
     * run after a board is set.
     */
    private final Maker<Member> memberMaker = new Maker<Member>() {
        @Override
        public Member make(String id) {
            return entity(new Member(), board.getObjectId(), id);
        }
    };

    /**
     * Same as memberMaker, for the transactions (WorkflowTask) of the bound board.
     */
    private final Maker<WorkflowTask> transactionMaker = new Maker<WorkflowTask>() {
        @Override
        public WorkflowTask make(String id) {
            return entity(new WorkflowTask(), board.getObjectId(), id);
        }
    };

    /**
     * Leaves board null; board-bound calls do nothing useful until fetchUserProfile binds one.
     */
    public FileInteractor2() {
    }

    /**
     * Binds the board at once, so board-bound calls work without loading it first, though the
     * caches start empty.
     */
    public FileInteractor2(Board board) {
        this.board = board;
    }

    /**
     * Null-safe board id; every request about the bound binder is addressed with it.
     */
    private String boardId() {
        return board == null ? null : board.getObjectId();
    }

    /**
     * Returns what missing returns for the board id, so callers stop when no board is bound. The
     * callback handling is left to missing.
     */
    private boolean unbound(ResultCallback<?> callback) {
        return missing(boardId(), "board", callback);
    }

    /**
     * Only stores the listener. The subscription callbacks read the field each time, so a new
     * listener takes effect on the next event.
     */
    @Override
    public void registerStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * The change listener is not used; only the state listener is kept.
     */
    @Override
    public void registerListeners(StateListener stateListener, ChangeListener changeListener) {
        registerStateListener(stateListener);
    }

    /**
     * Subscribes to the transactions of the loaded binder; the listener hears them loaded, added
     * and removed.
     */
    @Override
    public void registerUserListener(UserListener userListener) {
        // The field is set before the checks, so passing null silences the running subscription
        // through the null checks below.
        this.userListener = userListener;
        // Needs a bound board. fetchUserProfile does not call this, so it must run after the board
        // is set to get a subscription.
        if (userListener == null || boardId() == null) {
            return;
        }
        // Drops a previous transactions subscription so that only one is live.
        unsubscribe(usersRequestId);
        usersRequestId = subscribe(listRequest(boardId(), null, "transactions"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // The first result is reported as a whole list, and the cache is filled through
                // entities.
                if (response.isSuccess() && FileInteractor2.this.userListener != null) {
                    FileInteractor2.this.userListener.onUsersLoaded(
                            entities(rows(response.getData(), "transactions"), transactions, transactionMaker));
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                // Read once into a local so that all notifications of this response reach the same
                // listener, even if the field changes meanwhile.
                UserListener l = FileInteractor2.this.userListener;
                if (!response.isSuccess() || l == null) {
                    return;
                }
                List<WorkflowTask> added = new ArrayList<>();
                List<WorkflowTask> removed = new ArrayList<>();
                // sortRows compares the rows with the cache and fills the lists; the same list is
                // passed for the added and updated slots.
                sortRows(rows(response.getData(), "transactions"), transactions, transactionMaker, added, added, removed);
                if (!added.isEmpty()) {
                    l.onUsersAdded(added);
                }
                if (!removed.isEmpty()) {
                    l.onUsersRemoved(removed);
                }
            }
        });
    }

    /**
     * Debug mode logs everything (verbose), else from info up.
     */
    @Override
    public void setDebugMode(boolean enabled) {
        // Only these two levels are ever set; the flag picks one.
        Log.setLogLevel(enabled ? 600 : 400);
    }

    @Override
    public Board getCurrentUser() {
        // Returns the bound Board, or null, whatever the method name says.
        return board;
    }

    @Override
    public UserBinder getCurrentBinder() {
        return userBinder;
    }

    /**
     * Whether the loaded binder records its meets automatically.
     */
    @Override
    public boolean isLoggedIn() {
        // False while no board is bound, so a null board never throws here.
        return board != null && board.isAutoRecording();
    }

    @Override
    public String getSessionToken() {
        // Reads the stored string "token" under the current user's id from the client's local
        // values; it makes no network call.
        return client.getStringValue(client.getUserId(), "", "token");
    }

    /**
     * Leaves the binder: the current user is removed from it.
     */
    @Override
    public void clearCache(ResultCallback<Void> callback) {
        // Needs a bound board. The board id is both the request target and the "id" data item.
        if (unbound(callback)) {
            return;
        }
        Request req = newRequest("LEAVE_BOARD", boardId(), null);
        req.addDataItem("id", boardId());
        send(req, callback);
    }

    /**
     * Loads the binder again.
     */
    @Override
    public void refreshAll(final ResultCallback<Void> callback) {
        // Stops when no board is bound. Otherwise it reloads the same id through fetchUserProfile,
        // so the state listener hears onStarted and the rest again and the board subscription is
        // replaced.
        if (unbound(callback)) {
            return;
        }
        fetchUserProfile(boardId(), new ResultCallback<BinderLoadResult>() {
            @Override
            public void onCompleted(BinderLoadResult result) {
                // The load result is dropped; the caller only learns that the reload finished.
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Renames the binder.
     */
    @Override
    public void resetPassword(String name, ResultCallback<Void> callback) {
        // Both the bound board and a non-missing name are needed before UPDATE_BOARD is sent.
        if (unbound(callback) || missing(name, "name", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_BOARD", boardId(), null);
        req.addDataItem("name", name);
        send(req, callback);
    }

    /**
     * Shared by the three contact loaders. recentFirst decides only the order of the list, not its
     * content.
     */
    private void loadMembers(final ResultCallback<List<Member>> callback, final boolean recentFirst) {
        if (unbound(callback)) {
            return;
        }
        send(listRequest(boardId(), null, "users"), callback, new Parser<List<Member>>() {
            @Override
            public List<Member> parse(ResponseData data) {
                // Rows go through entities, which works with the member cache, so this also
                // touches what getCachedUsers returns.
                List<Member> list = entities(rows(data, "users"), members, memberMaker);
                if (recentFirst) {
                    Collections.sort(list, new Comparator<Member>() {
                        @Override
                        public int compare(Member lhs, Member rhs) {
                            // Descending access time. With rhs=500 and lhs=300, Long.compare(500,
                            // 300) is positive, so the 500 member comes first. Long.compare does
                            // not overflow as a subtraction could.
                            return Long.compare(rhs.getAccessedTime(), lhs.getAccessedTime());
                        }
                    });
                }
                return list;
            }
        });
    }

    @Override
    public void fetchRecentContacts(ResultCallback<List<Member>> callback) {
        // Always sorted, most recently accessed member first.
        loadMembers(callback, true);
    }

    @Override
    public void fetchContacts(boolean isRecent, ResultCallback<List<Member>> callback) {
        // isRecent is passed through as the sort flag.
        loadMembers(callback, isRecent);
    }

    @Override
    public void fetchAllContacts(ResultCallback<List<Member>> callback) {
        // No sort; the order is whatever entities returns.
        loadMembers(callback, false);
    }

    /**
     * The transactions of the binder.
     */
    @Override
    public void fetchUsers(ResultCallback<List<WorkflowTask>> callback) {
        if (unbound(callback)) {
            return;
        }
        // One-shot list of the bound board's transactions. Unlike the subscription, it goes
        // through the transaction cache without change events.
        send(listRequest(boardId(), null, "transactions"), callback, new Parser<List<WorkflowTask>>() {
            @Override
            public List<WorkflowTask> parse(ResponseData data) {
                return entities(rows(data, "transactions"), transactions, transactionMaker);
            }
        });
    }

    /**
     * The bots of the binder.
     */
    @Override
    public void fetchFolders(ResultCallback<List<Bot>> callback) {
        if (unbound(callback)) {
            return;
        }
        send(listRequest(boardId(), null, "bots"), callback, new Parser<List<Bot>>() {
            @Override
            public List<Bot> parse(ResponseData data) {
                List<Bot> bots = new ArrayList<>();
                for (ResponseData row : rows(data, "bots")) {
                    // Each bot is built from its row's id under the bound board; other row fields
                    // are not read.
                    bots.add(entity(new Bot(), boardId(), row.getString("id")));
                }
                return bots;
            }
        });
    }

    /**
     * Loads the binder: the state listener hears onStarted, then onOnlineChanged(true) and
     * onFinished2 when it is up to date (the callback completes then), or onError2.
     */
    @Override
    public void fetchUserProfile(String userId, final ResultCallback<BinderLoadResult> callback) {
        // userId is the binder id here; a missing id stops the load before any state event.
        if (missing(userId, "binderId", callback)) {
            return;
        }
        // Keeps the current board and caches when the same id is reloaded. A different id starts a
        // fresh Board and empties both caches, so old entities do not mix in.
        if (board == null || !userId.equals(board.getObjectId())) {
            board = new Board(userId);
            members.clear();
            transactions.clear();
        }
        // Only one board subscription at a time. The old one is closed before onStarted is
        // reported.
        unsubscribe(boardRequestId);
        if (stateListener != null) {
            stateListener.onStarted();
        }
        Request req = newRequest("SUBSCRIBE_BOARD", userId, null);
        boardRequestId = subscribe(req, new ApiClient.SubscribeListener() {
            // Per subscription, so each load reports completion at most once. Later up-to-date
            // responses on the same subscription are ignored.
            private boolean loaded;

            @Override
            public void onExecute(Response response, String requestId) {
                // The first result only signals failures (error or not found); success waits for
                // the up-to-date state in onResponse.
                if (response.isError() || response.isNotFound()) {
                    failed(response);
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                // Any failed push, even after the load completed, reports onError2 and the
                // callback's onError again.
                if (!response.isSuccess()) {
                    failed(response);
                    return;
                }
                ResponseData data = response.getData();
                String state = data == null ? null : data.getString("state");
                // Other states, such as a load still in progress, pass silently. Only the first
                // BOARD_STATE_UPTODATE finishes the load.
                if (!loaded && "BOARD_STATE_UPTODATE".equals(state)) {
                    loaded = true;
                    // The member subscription starts only once the board is up to date, so member
                    // events never arrive before onOnlineChanged.
                    subscribeMembers();
                    if (stateListener != null) {
                        stateListener.onOnlineChanged(true);
                    }
                    // the listener may have let the interactor go when told it is online
                    if (stateListener != null) {
                        stateListener.onFinished2();
                    }
                    if (callback != null) {
                        // The callback gets null, not a BinderLoadResult.
                        callback.onCompleted(null);
                    }
                }
            }

            // Logs, then reports the same error code and message to the state listener and to the
            // callback, each if present.
            private void failed(Response response) {
                Log.w(TAG, "load failed, response={}", response);
                if (stateListener != null) {
                    stateListener.onError2(response.getErrorCode(), response.getErrorMessage());
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Replaces any earlier member subscription, so reloading a binder does not leave two running.
     */
    private void subscribeMembers() {
        unsubscribe(membersRequestId);
        membersRequestId = subscribe(listRequest(boardId(), null, "users"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // The binder's loaded state is onOnlineChanged; the members are kept for the changes.
                if (response.isSuccess()) {
                    // Fills the member cache so that later pushes can be sorted into added,
                    // changed and removed; nothing is reported to the listener.
                    entities(rows(response.getData(), "users"), members, memberMaker);
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                // Without a state listener the push is dropped and the cache is not updated, so
                // later diffs compare against older cached members.
                if (!response.isSuccess() || stateListener == null) {
                    return;
                }
                List<Member> added = new ArrayList<>();
                List<Member> updated = new ArrayList<>();
                List<Member> removed = new ArrayList<>();
                // Example: cache {a, b}, push rows {a with a new owner flag, c}. Assuming sortRows
                // diffs that way, c is added, a is updated and b is removed.
                sortRows(rows(response.getData(), "users"), members, memberMaker, added, updated, removed);
                if (!added.isEmpty()) {
                    stateListener.onItemsAdded(added);
                }
                // Members whose fields changed (access, owner) are reported through onItemsRemoved, on
                // which the listeners reload their member lists.
                if (!updated.isEmpty()) {
                    stateListener.onItemsRemoved(updated);
                }
                // Members who left are reported through onItemsLoaded, as the chat settings read it
                // (the screen closes when the signed-in user is among them).
                if (!removed.isEmpty()) {
                    stateListener.onItemsLoaded(removed);
                }
            }
        });
    }

    /**
     * A user's profile fields.
     */
    @Override
    public void updateProfile(Map<String, String> info, ResultCallback<Void> callback) {
        // Needs no bound board; the profile fields go to the current user's id.
        if (missing(info, "info", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_USER", client.getUserId(), null);
        // Each map entry becomes one data item with the same key; an empty map sends an update
        // with no fields.
        for (Map.Entry<String, String> e : info.entrySet()) {
            req.addDataItem(e.getKey(), e.getValue());
        }
        send(req, callback);
    }

    @Override
    public void changePassword(String oldPwd, String newPwd, ResultCallback<Void> callback) {
        // Only the new password is checked; oldPwd may be null and is sent as is.
        if (missing(newPwd, "newPwd", callback)) {
            return;
        }
        Request req = newRequest("CHANGE_PASSWORD", client.getUserId(), null);
        req.addDataItem("old_password", oldPwd);
        req.addDataItem("new_password", newPwd);
        send(req, callback);
    }

    /**
     * delete is sent as is_delete; the only caller passes false.
     */
    private void removeMember(Member contact, boolean delete, ResultCallback<Void> callback) {
        if (unbound(callback) || missing(contact, "contact", callback)) {
            return;
        }
        // The member's id is the item id of the request, the board id its target.
        Request req = newRequest("REMOVE_BOARD_USER", boardId(), contact.getId());
        req.addDataItem("is_delete", delete);
        send(req, callback);
    }

    /**
     * Makes the member the binder's owner (the chat settings' and members list's Make Owner).
     */
    @Override
    public void deleteContact(Member contact, ResultCallback<Void> callback) {
        if (unbound(callback) || missing(contact, "contact", callback)) {
            return;
        }
        // Needs a bound board and a member; the member's id goes as the item id of
        // UPDATE_BOARD_OWNER.
        send(newRequest("UPDATE_BOARD_OWNER", boardId(), contact.getId()), callback);
    }

    @Override
    public void removeContact(Member contact, ResultCallback<Void> callback) {
        removeMember(contact, false, callback);
    }

    /**
     * The meet record resource of the binders list with that sequence, or null.
     */
    @Override
    public PageResource findBinderById(long binderId) {
        // Linear scan. getBinders builds fresh entities on each call, so the match is a new
        // object, not one held here.
        for (PageResource resource : getBinders()) {
            // Compares the resource sequence with the given long; the first match wins.
            if (resource.getSequence() == binderId) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public void createBinderWithOptions(List<String> emails, List<String> phoneNumbers, List<String> usrIds,
                                        List<String> teamIds, List<Map<String, Object>> keyedUsers, int mode,
                                        String title, boolean isActivity, boolean isPublic, boolean isFeed,
                                        ResultCallback<Void> callback) {
        // Needs no bound board; the board is created for the current user. Lists that are null are
        // passed on as they are.
        Request req = newRequest("CREATE_BOARD", client.getUserId(), null);
        // A null title is sent as an empty name.
        req.addDataItem("name", title == null ? "" : title);
        req.addDataItem("emails", emails);
        req.addDataItem("phone_numbers", phoneNumbers);
        req.addDataItem("user_ids", usrIds);
        req.addDataItem("team_ids", teamIds);
        if (keyedUsers != null) {
            // org.json turns the maps into JSON objects inside the array; without keyed users the
            // field is left out.
            req.addDataItem("keyed_users", new JSONArray(keyedUsers));
        }
        req.addDataItem("type", mode);
        req.addDataItem("is_activity", isActivity);
        req.addDataItem("is_public", isPublic);
        req.addDataItem("is_feed", isFeed);
        send(req, callback);
    }

    @Override
    public void fetchBinderInfo(final String binderId, long type, ResultCallback<EntityBase> callback) {
        // Works on any binder id, not only the bound one; only "name" is asked for.
        if (missing(binderId, "binderId", callback)) {
            return;
        }
        Request req = newRequest("RETRIEVE_PROPERTY", binderId, null);
        List<String> names = new ArrayList<>();
        names.add("name");
        req.addDataItem("properties", names);
        req.addDataItem("type", type);
        send(req, callback, new Parser<EntityBase>() {
            @Override
            public EntityBase parse(ResponseData data) {
                return new Board(binderId);
            }
        });
    }

    @Override
    public void fetchBinderById(String binderId, ResultCallback<UserBinder> callback) {
        // Delegates to a fresh BinderInteractorImpl on each call; nothing here is updated.
        new BinderInteractorImpl().fetchBinder(binderId, callback);
    }

    /**
     * Loads the binder of the user's entry, as fetchUserProfile does.
     */
    @Override
    public void fetchBinderDetails(UserBinder binder, ResultCallback<BinderLoadResult> callback) {
        if (missing(binder, "binder", callback)) {
            return;
        }
        // Stored before the load, so getCurrentBinder returns this entry even while the load runs
        // or after it fails.
        userBinder = binder;
        fetchUserProfile(binder.getBoardId(), callback);
    }

    /**
     * The flow behind the item (a workflow, transaction or feed): its "flow" property, else the
     * item itself.
     */
    @Override
    public void fetchItemDetail(final EntityBase item, ResultCallback<BinderFlow> callback) {
        if (missing(item, "item", callback)) {
            return;
        }
        // The item's object id and id address the request, so it may target a binder other than
        // the bound one.
        Request req = newRequest("RETRIEVE_PROPERTY", item.getObjectId(), item.getId());
        List<String> names = new ArrayList<>();
        names.add("flow");
        req.addDataItem("properties", names);
        send(req, callback, new Parser<BinderFlow>() {
            @Override
            public BinderFlow parse(ResponseData data) {
                String flowId = data == null ? null : data.getString("flow");
                // Example: a missing or empty "flow" gives a flow with the item's own id. A "flow"
                // of f9 gives flow f9 under the item's binder.
                return entity(new BinderFlow(), item.getObjectId(), flowId == null || flowId.isEmpty() ? item.getId() : flowId);
            }
        });
    }

    @Override
    public void removeItemDetail(BinderFlow part, ResultCallback<Void> callback) {
        if (missing(part, "flow", callback)) {
            return;
        }
        // Deletes by the flow's own object id and id; it needs no bound board.
        send(newRequest("DELETE_TODO", part.getObjectId(), part.getId()), callback);
    }

    /**
     * Copies the flow into the binder of the user's entry.
     */
    @Override
    public void attachItem(BinderFlow item, UserBinder binder, ResultCallback<Void> callback) {
        if (missing(item, "item", callback) || missing(binder, "binder", callback)) {
            return;
        }
        // The source is the item's own binder; the target is the board id of the user's entry.
        Request req = newRequest("COPY_FEED", item.getObjectId(), item.getId());
        req.addDataItem("to_board_id", binder.getBoardId());
        send(req, callback);
    }

    @Override
    public void removeItem(String itemId, ResultCallback<Void> callback) {
        // Needs a bound board; the feed is deleted from it by id.
        if (unbound(callback) || missing(itemId, "itemId", callback)) {
            return;
        }
        send(newRequest("DELETE_FEED", boardId(), itemId), callback);
    }

    @Override
    public List<Member> getCachedUsers() {
        // A copy, so callers may change the list freely. The order comes from the HashMap and is
        // not defined.
        return new ArrayList<>(members.values());
    }

    /**
     * The view, picture and download URLs of the resource.
     */
    @Override
    public void openBinder(PageResource resource, final PreviewCallback callback) {
        // A null resource fails with 400 without a request; with a null callback nothing is
        // reported.
        if (resource == null) {
            if (callback != null) {
                callback.onError(400, "<resource> must not be empty");
            }
            return;
        }
        // Sent straight to the client, not through send, because the result is three strings for a
        // PreviewCallback.
        client.sendRequest(newRequest("GET_RESOURCE_URL", resource.getObjectId(), resource.getId()),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(Response response, String requestId) {
                        // The request is still sent with a null callback; only its answer is
                        // dropped.
                        if (callback == null) {
                            return;
                        }
                        ResponseData data = response.getData();
                        // A success without data counts as an error and passes on the response's
                        // code and message.
                        if (response.isSuccess() && data != null) {
                            callback.onSuccess(data.getString("url"), data.getString("picture_url"),
                                    data.getString("download_url"));
                        } else {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                });
    }

    /**
     * The resources (meet records) of the loaded binder, as the local store lists them.
     */
    @Override
    public List<PageResource> getBinders() {
        List<PageResource> resources = new ArrayList<>();
        // The ids come from the client's local store under the bound board; no board, or no stored
        // list, gives an empty list.
        List<String> ids = boardId() == null ? null : client.getStringList(boardId(), "", "resources");
        if (ids != null) {
            for (String id : ids) {
                resources.add(entity(new PageResource(), boardId(), id));
            }
        }
        return resources;
    }

    /**
     * Makes a signature file from the file; needNotify sends the signers a notification.
     */
    @Override
    public void signDocument(BinderFile file, boolean needNotify, String name, ResultCallback<SignatureFile> callback) {
        if (missing(file, "file", callback)) {
            return;
        }
        // Captured once so that the parser builds the signature file under the source file's
        // binder.
        final String boardId = file.getObjectId();
        Request req = newRequest("CREATE_SIGNATURE_FILE", boardId, file.getId());
        req.addDataItem("is_notify", needNotify);
        if (name != null) {
            req.addDataItem("name", name);
        }
        send(req, callback, new Parser<SignatureFile>() {
            @Override
            public SignatureFile parse(ResponseData data) {
                // firstId looks up signature_file_id; when it yields null the parser returns null
                // instead of an entity.
                String id = firstId(data, "signature_file_id");
                return id == null ? null : entity(new SignatureFile(), boardId, id);
            }
        });
    }

    /**
     * Shared by both invite calls. It needs a bound board and invitees; every invitee list is sent
     * as the VO returns it.
     */
    private void invite(InviteesVO invitees, int mode, String message, boolean isActivity, boolean notify,
                        ResultCallback<Void> callback) {
        if (unbound(callback) || missing(invitees, "invitees", callback)) {
            return;
        }
        Request req = newRequest("INVITE_BOARD_MEMBERS", boardId(), null);
        req.addDataItem("user_ids", invitees.getUserIds());
        req.addDataItem("emails", invitees.getEmails());
        req.addDataItem("phone_numbers", invitees.getPhoneNumbers());
        req.addDataItem("team_ids", invitees.getTeamIds());
        req.addDataItem("unique_ids", invitees.getUniqueIds());
        req.addDataItem("type", mode);
        if (message != null) {
            req.addDataItem("message", message);
        }
        req.addDataItem("is_activity", isActivity);
        // Inverted on purpose: notify=true sends email_off=false.
        req.addDataItem("email_off", !notify);
        send(req, callback);
    }

    @Override
    public void inviteUsersWithOptions(InviteesVO invitees, int mode, String message, boolean isActivity,
                                       boolean needNotify, ResultCallback<Void> callback) {
        invite(invitees, mode, message, isActivity, needNotify, callback);
    }

    @Override
    public void inviteUsers(InviteesVO invitees, int mode, String message, boolean isActivity,
                            ResultCallback<Void> callback) {
        // Always notifies, the same as inviteUsersWithOptions with needNotify true.
        invite(invitees, mode, message, isActivity, true, callback);
    }

    /**
     * Saves the resource (a meet record) into the folder of the meet's binder.
     */
    @Override
    public void addBinderItem(PageResource resource, UserBinder meet, BinderFolder folder, ResultCallback<Void> callback) {
        if (missing(resource, "resource", callback) || missing(meet, "meet", callback)) {
            return;
        }
        // Copies from the resource's own binder to the board of the meet entry; it needs no bound
        // board.
        Request req = newRequest("COPY_RESOURCE", resource.getObjectId(), resource.getId());
        req.addDataItem("to_board_id", meet.getBoardId());
        if (folder != null) {
            // Without a folder the request carries none, and the copy's place is left to the
            // server.
            req.setFolderId(folder.getId());
        }
        send(req, callback);
    }

    /**
     * Emails a link of the resource.
     */
    @Override
    public void shareBinderItem(PageResource resource, List<String> emails, String message, ResultCallback<Void> callback) {
        // The list is checked with missing; a null message is left out of the request.
        if (missing(resource, "resource", callback) || missing(emails, "emails", callback)) {
            return;
        }
        Request req = newRequest("EMAIL_PUBLIC_VIEW_URL", resource.getObjectId(), resource.getId());
        req.addDataItem("emails", emails);
        if (message != null) {
            req.addDataItem("message", message);
        }
        send(req, callback);
    }

    /**
     * Writes binder tags (meet and call settings).
     */
    @Override
    public void updateSettings(Map<String, String> settings, ResultCallback<Void> callback) {
        if (unbound(callback) || missing(settings, "settings", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_BOARD_TAGS", boardId(), null);
        // Each setting becomes an object with "name" and "string_value", the shape fetchSettings
        // reads back.
        JSONArray tags = new JSONArray();
        try {
            for (Map.Entry<String, String> e : settings.entrySet()) {
                tags.put(new JSONObject().put("name", e.getKey()).put("string_value", e.getValue()));
            }
        } catch (JSONException e) {
            // A JSONException ends the loop; the tags built so far are still sent.
            Log.e(TAG, "updateSettings", e);
        }
        req.addDataItem("tags", tags);
        send(req, callback);
    }

    /**
     * has_board_owner_delegate and the binder tags ("tags", name to value).
     */
    @Override
    public void fetchSettings(ResultCallback<Map<String, Object>> callback) {
        if (unbound(callback)) {
            return;
        }
        // Lists the bound board's tags, asking only for the two fields that the parser reads.
        Request req = listRequest(boardId(), null, "tags");
        List<String> names = new ArrayList<>();
        names.add("name");
        names.add("string_value");
        req.addDataItem("properties", names);
        send(req, callback, new Parser<Map<String, Object>>() {
            @Override
            public Map<String, Object> parse(ResponseData data) {
                Map<String, String> tags = new HashMap<>();
                for (ResponseData row : rows(data, "tags")) {
                    // A repeated tag name keeps the value of the last row.
                    tags.put(row.getString("name"), row.getString("string_value"));
                }
                Map<String, Object> settings = new HashMap<>();
                // Safe to read here, since unbound has already stopped the call when no board is
                // bound.
                settings.put("has_board_owner_delegate", board.isOwnerDelegateEnabled());
                settings.put("tags", tags);
                return settings;
            }
        });
    }

    /**
     * Leaves the signature file's signing: marks it finished for the current signer.
     */
    @Override
    public void leaveBinder(BinderFile signatureFile, ResultCallback<Void> callback) {
        if (missing(signatureFile, "file", callback)) {
            return;
        }
        // Addressed by the file's own binder and id; it needs no bound board.
        send(newRequest("FINALIZE_SIGNATURE_FILE", signatureFile.getObjectId(), signatureFile.getId()), callback);
    }

    /**
     * Submits the current signer's signature of the file.
     */
    @Override
    public void updateMemberStatus(BinderFile signatureFile, ResultCallback<Void> callback) {
        if (missing(signatureFile, "file", callback)) {
            return;
        }
        // Like leaveBinder, addressed by the file's own binder and id.
        send(newRequest("SUBMIT_SIGNATURE", signatureFile.getObjectId(), signatureFile.getId()), callback);
    }

    /**
     * The members and whether they have read the feed (pinned): the read ones carry their last
     * read time, the others timestamp 0.
     */
    @Override
    public void fetchMemberStatuses(final Feed flow, ResultCallback<List<MemberEntry>> callback) {
        if (unbound(callback) || missing(flow, "feed", callback)) {
            return;
        }
        send(listRequest(boardId(), null, "users"), callback, new Parser<List<MemberEntry>>() {
            @Override
            public List<MemberEntry> parse(ResponseData data) {
                List<MemberEntry> entries = new ArrayList<>();
                // Example: feed created at 1000. A member accessed at 1500 is pinned with
                // timestamp 1500, one accessed at 900 is not pinned with timestamp 0, and an
                // access at exactly 1000 counts as read.
                long created = flow.getCreatedTime();
                // Members go through the member cache like loadMembers, so the cache is refreshed
                // too.
                for (Member member : entities(rows(data, "users"), members, memberMaker)) {
                    MemberEntry entry = new MemberEntry();
                    entry.member = member;
                    long accessed = member.getAccessedTime();
                    entry.pinned = accessed >= created;
                    entry.timestamp = entry.pinned ? accessed : 0;
                    entries.add(entry);
                }
                return entries;
            }
        });
    }

    /**
     * Sets the status of the binder as a request (acd_sr_status: 10 open, 30 closed, 40 completed),
     * with its name and description.
     */
    @Override
    public void setPermission(int perm, String name, String description, ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = newRequest("UPDATE_BOARD", boardId(), null);
        // perm is sent unchecked; the other values are left to the server.
        req.addDataItem("acd_sr_status", perm);
        if (name != null) {
            req.addDataItem("name", name);
        }
        if (description != null) {
            req.addDataItem("description", description);
        }
        send(req, callback);
    }

    @Override
    public void setContactRole(Member user, int role, ResultCallback<Void> callback) {
        if (unbound(callback) || missing(user, "user", callback)) {
            return;
        }
        // The role is sent as the member's "type"; its range is not checked here.
        Request req = newRequest("UPDATE_BOARD_USER", boardId(), user.getId());
        req.addDataItem("type", role);
        send(req, callback);
    }

    /**
     * Declines signing the file, with the reason.
     */
    @Override
    public void renameMember(BinderFile signatureFile, String reason, ResultCallback<Void> callback) {
        if (missing(signatureFile, "file", callback)) {
            return;
        }
        // Addressed by the file's binder and id; a null reason sends no message.
        Request req = newRequest("DECLINE_SIGNATURE", signatureFile.getObjectId(), signatureFile.getId());
        if (reason != null) {
            req.addDataItem("message", reason);
        }
        send(req, callback);
    }

    /**
     * Deletes the file.
     */
    @Override
    public void removeMember(BinderFile file, ResultCallback<Void> callback) {
        if (missing(file, "file", callback)) {
            return;
        }
        // Only the board is the target; the file goes by id in a one-element "files" list.
        Request req = newRequest("DELETE_FILE", file.getObjectId(), null);
        List<String> ids = new ArrayList<>();
        ids.add(file.getId());
        req.addDataItem("files", ids);
        send(req, callback);
    }

    @Override
    public void cleanup() {
        // Closes all three subscriptions, then clears the ids so that a later load or listener
        // registration opens fresh ones.
        unsubscribe(boardRequestId);
        unsubscribe(membersRequestId);
        unsubscribe(usersRequestId);
        boardRequestId = null;
        membersRequestId = null;
        usersRequestId = null;
        // board and userBinder stay set. A later fetchUserProfile with the same id reuses the
        // board, but no state events arrive until a listener is registered again.
        stateListener = null;
        userListener = null;
        members.clear();
        transactions.clear();
    }
}
