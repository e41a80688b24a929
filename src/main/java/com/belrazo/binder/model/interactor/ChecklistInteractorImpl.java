/*
 * Binds one flow and its listeners, then turns caller actions and server pushes into requests and
 * listener calls addressed by the flow's object id and item id. loadBinderDetails only stores the
 * flow and listeners, and the methods that act on the flow check the binding through unbound, so
 * it must run before them. Subscriptions keep the feed, attachment, checklist and task maps
 * current and sort pushed rows into added, updated and removed lists for the matching listener.
 * The update methods build UPDATE_TODO or checklist and task requests and hand them to send, and
 * cleanup drops every subscription and listener.
 */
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
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One flow (a to-do with its activity) bound by loadBinderDetails: clearBinders loads it and keeps
 * the listeners told of its activity feeds and attachments ("references", the templates listener);
 * fetchMyBinders follows its checklists, fetchMembers the tasks of one checklist. The setters
 * update the flow: name, assignees, note and flag (createBinder), due date (deleteBinderById),
 * reminder (archiveBinder), bookmark (setNotifications), completion (setVisibility), flag
 * (setLocked).
 */
public class ChecklistInteractorImpl extends RequestInteractor implements BinderInteractor4 {

    /**
     * The flow set by loadBinderDetails; its object id (boardId) and item id address each
     * flow-level request and each entity the makers build.
     */
    private BinderFlow flow;
    /**
     * The four listeners are stored by loadBinderDetails and set to null by cleanup; each
     * subscription callback checks its listener for null, so pushes arriving after cleanup reach
     * no one.
     */
    private TemplateListener templateListener;
    private BinderFileEventListener feedListener;
    private BinderListListener checklistListener;
    private MemberListener taskListener;
    /**
     * Request ids of the feed and attachment subscriptions made by clearBinders, kept so the next
     * clearBinders or cleanup can unsubscribe both.
     */
    private final List<String> subscriptions = new ArrayList<>();
    /**
     * Kept apart from subscriptions so fetchMyBinders and fetchMembers can each replace their own
     * subscription without touching the flow-level ones.
     */
    private String checklistsRequestId;
    private String tasksRequestId;
    /**
     * Entities by item id for each followed list; the one-shot fetch and the subscription for the
     * same list pass the same map to entities and sortRows.
     */
    private final Map<String, Feed> feeds = new HashMap<>();
    private final Map<String, FileReferences> references = new HashMap<>();
    private final Map<String, NamedEntity> checklists = new HashMap<>();
    private final Map<String, Task> tasks = new HashMap<>();

    /**
     * Throws a NullPointerException when no flow is bound, so callers run the unbound check first.
     */
    private String boardId() {
        return flow.getObjectId();
    }

    /**
     * Hands the flow's item id (null when no flow is bound) to missing under the name "flow"; a
     * true result makes the caller return without sending anything.
     */
    private boolean unbound(ResultCallback<?> callback) {
        return missing(flow == null ? null : flow.getId(), "flow", callback);
    }

    /**
     * Each maker builds an entity addressed by the flow's object id and the given item id; they
     * are passed with the matching map to entities and sortRows.
     */
    private final Maker<Feed> feedMaker = new Maker<Feed>() {
        @Override
        public Feed make(String id) {
            return entity(new Feed(), boardId(), id);
        }
    };

    private final Maker<FileReferences> referenceMaker = new Maker<FileReferences>() {
        @Override
        public FileReferences make(String id) {
            return entity(new FileReferences(), boardId(), id);
        }
    };

    private final Maker<NamedEntity> checklistMaker = new Maker<NamedEntity>() {
        @Override
        public NamedEntity make(String id) {
            return entity(new NamedEntity(), boardId(), id);
        }
    };

    /**
     * Task entities take the flow's object id as well, while fetchMembers addresses its own
     * requests by the checklist's ids.
     */
    private final Maker<Task> taskMaker = new Maker<Task>() {
        @Override
        public Task make(String id) {
            return entity(new Task(), boardId(), id);
        }
    };

    @Override
    public void loadBinderDetails(BinderFlow binderFile, TemplateListener listener, BinderFileEventListener eventListener,
                                  BinderListListener binderListListener, MemberListener memberListener) {
        // Only stores the flow and listeners; nothing is requested until clearBinders or a fetch
        // method runs, and subscriptions made for an earlier flow stay until those methods or
        // cleanup replace them.
        this.flow = binderFile;
        this.templateListener = listener;
        this.feedListener = eventListener;
        this.checklistListener = binderListListener;
        this.taskListener = memberListener;
    }

    /**
     * Loads the flow: subscribes to its feeds and attachments; the callback completes when the
     * feeds are loaded.
     */
    @Override
    public void clearBinders(final ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        // Unsubscribing first means a repeated clearBinders follows each list once instead of
        // stacking subscriptions whose callbacks would all fire.
        for (String id : subscriptions) {
            unsubscribe(id);
        }
        subscriptions.clear();
        // The feed subscription's initial answer settles the callback, so the caller hears success
        // or failure of the feeds only, never of the attachments.
        subscriptions.add(subscribe(listRequest(boardId(), flow.getId(), "feeds"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // The full initial feed list goes to onBindersLoaded2, the same method that later
                // receives updated rows.
                if (response.isSuccess() && feedListener != null) {
                    feedListener.onBindersLoaded2(entities(rows(response.getData(), "feeds"), feeds, feedMaker));
                }
                // Runs whether or not a listener is set, with no parser, so the Void callback
                // learns only whether the load succeeded.
                complete(response, callback, null);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<Feed> added = new ArrayList<>();
                List<Feed> updated = new ArrayList<>();
                List<Feed> deleted = new ArrayList<>();
                // A failed push changes neither the feeds map nor the listener.
                if (!response.isSuccess()) {
                    return;
                }
                // in the listener's meanings: added (onBindersAdded), updated (onBindersLoaded2), deleted
                // (onBindersChanged)
                sortRows(rows(response.getData(), "feeds"), feeds, feedMaker, added, updated, deleted);
                if (feedListener != null && !added.isEmpty()) {
                    feedListener.onBindersAdded(added);
                }
                if (feedListener != null && !updated.isEmpty()) {
                    feedListener.onBindersLoaded2(updated);
                }
                if (feedListener != null && !deleted.isEmpty()) {
                    feedListener.onBindersChanged(deleted);
                }
            }
        }));
        // onLoadStarted fires after the feed subscription is sent and before the attachment one;
        // the attachment subscription's initial answer later reports onLoadFinished or
        // onLoadFailed.
        if (templateListener != null) {
            templateListener.onLoadStarted();
        }
        subscriptions.add(subscribe(listRequest(boardId(), flow.getId(), "references"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // Without a templates listener the initial answer is dropped before entities runs,
                // so the references map is not filled from it; later pushes still go through
                // sortRows.
                if (templateListener == null) {
                    return;
                }
                // On success the initial attachments reach onTemplatesAdded before onLoadFinished.
                if (response.isSuccess()) {
                    templateListener.onTemplatesAdded(entities(rows(response.getData(), "references"), references, referenceMaker));
                    templateListener.onLoadFinished();
                } else {
                    templateListener.onLoadFailed();
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<FileReferences> added = new ArrayList<>();
                List<FileReferences> updated = new ArrayList<>();
                List<FileReferences> removed = new ArrayList<>();
                if (!response.isSuccess()) {
                    return;
                }
                // sortRows runs before the listener check, keeping the references map current even
                // with no listener.
                sortRows(rows(response.getData(), "references"), references, referenceMaker, added, updated, removed);
                if (templateListener == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    templateListener.onTemplatesAdded(added);
                }
                if (!updated.isEmpty()) {
                    templateListener.onTemplatesUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    templateListener.onTemplatesRemoved(removed);
                }
            }
        }));
    }

    /**
     * The activity feeds of the flow.
     */
    @Override
    public void fetchBinders(ResultCallback<List<Feed>> callback) {
        if (unbound(callback)) {
            return;
        }
        // A one-shot read of the same feed list with no subscription; its entities share the feeds
        // map with the feed subscription.
        send(listRequest(boardId(), flow.getId(), "feeds"), callback, new Parser<List<Feed>>() {
            @Override
            public List<Feed> parse(ResponseData data) {
                return entities(rows(data, "feeds"), feeds, feedMaker);
            }
        });
    }

    /**
     * The attachments of the flow.
     */
    @Override
    public void fetchTemplates(ResultCallback<List<FileReferences>> callback) {
        if (unbound(callback)) {
            return;
        }
        send(listRequest(boardId(), flow.getId(), "references"), callback, new Parser<List<FileReferences>>() {
            @Override
            public List<FileReferences> parse(ResponseData data) {
                return entities(rows(data, "references"), references, referenceMaker);
            }
        });
    }

    /**
     * The checklists of the flow; the binder list listener then hears that list's changes (added:
     * onBindersUpdated, updated: onBindersLoaded, as the checklist screen takes them).
     */
    @Override
    public void fetchMyBinders(final ResultCallback<List<NamedEntity>> callback) {
        if (unbound(callback)) {
            return;
        }
        // Drops the previous checklist subscription, so only the latest call's list pushes reach
        // the checklist listener; on the first call the id passed is null.
        unsubscribe(checklistsRequestId);
        checklistsRequestId = subscribe(listRequest(boardId(), flow.getId(), "checklists"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // The first answer settles the callback with the checklists parsed through the
                // shared map; later pushes go only to the listener.
                complete(response, callback, new Parser<List<NamedEntity>>() {
                    @Override
                    public List<NamedEntity> parse(ResponseData data) {
                        return entities(rows(data, "checklists"), checklists, checklistMaker);
                    }
                });
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<NamedEntity> added = new ArrayList<>();
                List<NamedEntity> updated = new ArrayList<>();
                List<NamedEntity> removed = new ArrayList<>();
                if (!response.isSuccess()) {
                    return;
                }
                sortRows(rows(response.getData(), "checklists"), checklists, checklistMaker, added, updated, removed);
                if (checklistListener == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    checklistListener.onBindersUpdated(added);
                }
                if (!updated.isEmpty()) {
                    checklistListener.onBindersLoaded(updated);
                }
                if (!removed.isEmpty()) {
                    checklistListener.onBindersRemoved(removed);
                }
            }
        });
    }

    /**
     * The tasks of the checklist; the member listener then follows that checklist's tasks (added:
     * onMembersUpdated, updated: onMembersAdded, as the checklist screen takes them).
     */
    @Override
    public void fetchMembers(final NamedEntity checklist, ResultCallback<List<Task>> callback) {
        // The requests use the checklist's ids, but taskMaker reads boardId(), so a flow must
        // already be bound when task rows are parsed.
        if (missing(checklist, "checklist", callback)) {
            return;
        }
        // One checklist is followed at a time: a new call drops the previous checklist's task
        // subscription.
        unsubscribe(tasksRequestId);
        tasksRequestId = subscribe(listRequest(checklist.getObjectId(), checklist.getId(), "tasks"), new ApiClient.SubscribeListener() {
            // The subscription's initial answer is ignored; the tasks for the callback come from
            // the separate send below, and the subscription serves only later pushes.
            @Override
            public void onExecute(Response response, String requestId) {
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<Task> added = new ArrayList<>();
                List<Task> updated = new ArrayList<>();
                List<Task> removed = new ArrayList<>();
                if (!response.isSuccess()) {
                    return;
                }
                sortRows(rows(response.getData(), "tasks"), tasks, taskMaker, added, updated, removed);
                if (taskListener == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    taskListener.onMembersUpdated(added);
                }
                if (!updated.isEmpty()) {
                    taskListener.onMembersAdded(updated);
                }
                if (!removed.isEmpty()) {
                    taskListener.onMembersRemoved(removed);
                }
            }
        });
        // A second, one-shot request for the same list fills the tasks map and answers the
        // callback, independent of the subscription.
        send(listRequest(checklist.getObjectId(), checklist.getId(), "tasks"), callback, new Parser<List<Task>>() {
            @Override
            public List<Task> parse(ResponseData data) {
                return entities(rows(data, "tasks"), tasks, taskMaker);
            }
        });
    }

    /**
     * The user's checklists that can be copied into a flow.
     */
    @Override
    public void fetchPendingRequests(ResultCallback<List<Checklist>> callback) {
        // Addressed by the signed-in user's id and no item id, so it needs no bound flow; each row
        // becomes a new Checklist that no map keeps.
        final String userId = client.getUserId();
        send(listRequest(userId, null, "checklists"), callback, new Parser<List<Checklist>>() {
            @Override
            public List<Checklist> parse(ResponseData data) {
                List<Checklist> list = new ArrayList<>();
                for (ResponseData row : rows(data, "checklists")) {
                    list.add(entity(new Checklist(), userId, row.getString("id")));
                }
                return list;
            }
        });
    }

    /**
     * Each flow update is an UPDATE_TODO on the flow's ids; callers run unbound first since
     * boardId() needs the flow.
     */
    private Request updateFlow() {
        return newRequest("UPDATE_TODO", boardId(), flow.getId());
    }

    /**
     * Updates the flow's name, assignees (when given), note and flag.
     */
    @Override
    public void createBinder(String title, List<String> assignees, String note, boolean flagged,
                             ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = updateFlow();
        // Null title, assignees or note leave that field out; is_marked is always sent, so
        // createBinder(null, null, null, false, cb) sends only is_marked false and still clears
        // the flag.
        if (title != null) {
            req.addDataItem("name", title);
        }
        if (assignees != null) {
            req.addDataItem("assignees", assignees);
        }
        if (note != null) {
            req.addDataItem("note", note);
        }
        req.addDataItem("is_marked", flagged);
        send(req, callback);
    }

    /**
     * Assigns the flow to the user.
     */
    @Override
    public void updateBinder(User2 user, ResultCallback<Void> callback) {
        if (unbound(callback) || missing(user, "user", callback)) {
            return;
        }
        Request req = updateFlow();
        // Sends a single user id under "assignee", where the other setters send an "assignees"
        // list.
        req.addDataItem("assignee", user.getId());
        send(req, callback);
    }

    /**
     * Sets the due date of the flow.
     */
    @Override
    public void deleteBinderById(long dueDate, ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = updateFlow();
        req.addDataItem("due_date", dueDate);
        send(req, callback);
    }

    /**
     * Sets the current user's reminder time of the flow.
     */
    @Override
    public void archiveBinder(long reminderTime, ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = updateFlow();
        req.addDataItem("my_reminder_time", reminderTime);
        send(req, callback);
    }

    /**
     * Shared by the three boolean setters below: one UPDATE_TODO carrying a single key, after the
     * same binding check.
     */
    private void setFlag(String key, boolean value, ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = updateFlow();
        req.addDataItem(key, value);
        send(req, callback);
    }

    @Override
    public void setLocked(boolean locked, ResultCallback<Void> callback) {
        // setLocked and createBinder both write is_marked, so either call changes the same flag.
        setFlag("is_marked", locked, callback);
    }

    @Override
    public void setVisibility(boolean visible, ResultCallback<Void> callback) {
        // setVisibility writes is_completed, so true marks the flow done.
        setFlag("is_completed", visible, callback);
    }

    @Override
    public void setNotifications(boolean enabled, ResultCallback<Void> callback) {
        // setNotifications writes is_bookmarked.
        setFlag("is_bookmarked", enabled, callback);
    }

    /**
     * Assigns the flow to the users (enabled) or clears its assignees, and renames it.
     */
    @Override
    public void setAccessControl(boolean enabled, String name, List<String> assignees, ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = updateFlow();
        if (name != null) {
            req.addDataItem("name", name);
        }
        // assignees is always sent: enabled with a list sends that list, while disabled or a null
        // list sends an empty one; so enabled true with null assignees also clears them.
        req.addDataItem("assignees", enabled && assignees != null ? assignees : new ArrayList<String>());
        send(req, callback);
    }

    /**
     * Comments on the flow, in reply to the entity when given.
     */
    @Override
    public void shareBinder(PostEntity replyTo, String text, String richText, List<String> userIds,
                            ResultCallback<Void> callback) {
        // Only text must pass missing; rich text, mentions and reply target are optional, and an
        // empty mention list is left out like a null one.
        if (unbound(callback) || missing(text, "text", callback)) {
            return;
        }
        Request req = newRequest("CREATE_COMMENT", boardId(), flow.getId());
        req.addDataItem("text", text);
        if (richText != null) {
            req.addDataItem("rich_text", richText);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", userIds);
        }
        if (replyTo != null) {
            req.addDataItem("reply_to", replyTo.getId());
        }
        send(req, callback);
    }

    /**
     * Deletes a comment of the flow.
     */
    @Override
    public void setBinderInfo(PostEntity comment, ResultCallback<Void> callback) {
        if (missing(comment, "comment", callback)) {
            return;
        }
        // Addressed by the comment's own object and item ids, so no bound flow is needed.
        send(newRequest("DELETE_COMMENT", comment.getObjectId(), comment.getId()), callback);
    }

    /**
     * Attaches the files and pages of the binder to the flow.
     */
    @Override
    public void reorderItems(List<BinderFile> files, List<Page> pages, ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = newRequest("CREATE_REFERENCE", boardId(), flow.getId());
        // files and pages are always sent, as empty lists when null is passed, so a call with only
        // pages sends an empty files list.
        List<String> ids = new ArrayList<>();
        if (files != null) {
            for (BinderFile file : files) {
                ids.add(file.getId());
            }
        }
        req.addDataItem("files", ids);
        List<String> pageIds = new ArrayList<>();
        if (pages != null) {
            for (Page page : pages) {
                pageIds.add(page.getId());
            }
        }
        req.addDataItem("pages", pageIds);
        send(req, callback);
    }

    /**
     * Uploads a file (from the Uri when useUri, else the path) into the folder and attaches it to
     * the flow.
     */
    @Override
    public void uploadBinderCover(BinderFolder folder, Uri fileUri, String fileName, String path, boolean useUri,
                                  ResultCallback<ReferencingFile> callback) {
        // missing checks only the source the flag selects, the same one sent below; with useUri
        // false a null Uri passes.
        if (unbound(callback) || missing(useUri ? fileUri : path, "file", callback)) {
            return;
        }
        Request req = newRequest("UPLOAD_REFERENCE", boardId(), flow.getId());
        req.addDataItem("path", useUri ? fileUri.toString() : path);
        // A null file name is sent as an empty string, and without a folder no folder id is set.
        req.addDataItem("name", fileName == null ? "" : fileName);
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        send(req, callback, new Parser<ReferencingFile>() {
            @Override
            public ReferencingFile parse(ResponseData data) {
                // The parser yields null when the answer holds no reference_id, so a successful
                // call can still deliver a null file.
                String id = firstId(data, "reference_id");
                return id == null ? null : entity(new ReferencingFile(), boardId(), id);
            }
        });
    }

    @Override
    public void deleteTemplate(FileReferences attachment, ResultCallback<Void> callback) {
        if (missing(attachment, "attachment", callback)) {
            return;
        }
        // Uses the attachment's own ids; no bound flow is needed.
        send(newRequest("DELETE_REFERENCE", attachment.getObjectId(), attachment.getId()), callback);
    }

    /**
     * Builds the created checklist from the first checklist_id through checklistMaker, so it
     * carries the flow's object id; null when no id came back.
     */
    private Parser<NamedEntity> createdChecklist() {
        return new Parser<NamedEntity>() {
            @Override
            public NamedEntity parse(ResponseData data) {
                String id = firstId(data, "checklist_id");
                return id == null ? null : checklistMaker.make(id);
            }
        };
    }

    @Override
    public void createBinderWithMembers(String name, List<String> assignees, ResultCallback<NamedEntity> callback) {
        if (unbound(callback) || missing(name, "name", callback)) {
            return;
        }
        // The checklist is created under the flow's ids; assignees are sent only when given.
        Request req = newRequest("CREATE_CHECKLIST", boardId(), flow.getId());
        req.addDataItem("name", name);
        if (assignees != null) {
            req.addDataItem("assignees", assignees);
        }
        send(req, callback, createdChecklist());
    }

    /**
     * Saves a checklist for reuse: name and task texts go to the user's own checklists, the list
     * fetchPendingRequests reads (the existing-checklist picker; Checklist.getTasks() reads the
     * texts back).
     */
    @Override
    public void addTags(String name, String[] contents, ResultCallback<Void> callback) {
        // The binding is checked although the request goes to the user's id with no item id, so a
        // bound flow is still required.
        if (unbound(callback) || missing(name, "name", callback)) {
            return;
        }
        Request req = newRequest("CREATE_CHECKLIST", client.getUserId(), null);
        req.addDataItem("name", name);
        // A null contents array becomes an empty task list; otherwise the texts are sent in array
        // order.
        req.addDataItem("tasks", contents == null ? new ArrayList<String>() : Arrays.asList(contents));
        send(req, callback);
    }

    /**
     * Renames the checklist and sets its assignees.
     */
    @Override
    public void inviteMembers(NamedEntity checklist, String name, List<String> assignees, ResultCallback<Void> callback) {
        // Only the checklist is checked; the update uses its own ids, and a null name or assignees
        // leave that field out.
        if (missing(checklist, "checklist", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_CHECKLIST", checklist.getObjectId(), checklist.getId());
        if (name != null) {
            req.addDataItem("name", name);
        }
        if (assignees != null) {
            req.addDataItem("assignees", assignees);
        }
        send(req, callback);
    }

    @Override
    public void removeBinderMember(NamedEntity checklist, ResultCallback<Void> callback) {
        if (missing(checklist, "checklist", callback)) {
            return;
        }
        send(newRequest("DELETE_CHECKLIST", checklist.getObjectId(), checklist.getId()), callback);
    }

    /**
     * Adds a task to the checklist.
     */
    @Override
    public void addMembers(NamedEntity checklist, String text, List<String> assignees, ResultCallback<Void> callback) {
        // Both the checklist and the task text must pass missing; the text is sent under "name".
        if (missing(checklist, "checklist", callback) || missing(text, "text", callback)) {
            return;
        }
        Request req = newRequest("CREATE_CHECKLIST_TASK", checklist.getObjectId(), checklist.getId());
        req.addDataItem("name", text);
        if (assignees != null) {
            req.addDataItem("assignees", assignees);
        }
        send(req, callback);
    }

    /**
     * Removes the task from the checklist.
     */
    @Override
    public void setMemberRole(NamedEntity checklist, Task task, ResultCallback<Void> callback) {
        // Only the task is checked, and the request uses the task's own ids.
        if (missing(task, "task", callback)) {
            return;
        }
        send(newRequest("DELETE_CHECKLIST_TASK", task.getObjectId(), task.getId()), callback);
    }

    /**
     * Updates the task: its text and assignees when given, and whether it is done.
     */
    @Override
    public void inviteUser(Task task, String text, List<String> assignees, boolean completed, ResultCallback<Void> callback) {
        if (missing(task, "task", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_CHECKLIST_TASK", task.getObjectId(), task.getId());
        if (text != null) {
            req.addDataItem("name", text);
        }
        if (assignees != null) {
            req.addDataItem("assignees", assignees);
        }
        // is_completed is always sent, so each update also sets done or not done, while null text
        // or assignees are left out.
        req.addDataItem("is_completed", completed);
        send(req, callback);
    }

    @Override
    public void cleanup() {
        // Drops the flow-level, checklist and task subscriptions and clears their ids, then nulls
        // the listeners so a callback still in flight finds no one.
        for (String id : subscriptions) {
            unsubscribe(id);
        }
        subscriptions.clear();
        unsubscribe(checklistsRequestId);
        checklistsRequestId = null;
        unsubscribe(tasksRequestId);
        tasksRequestId = null;
        templateListener = null;
        feedListener = null;
        checklistListener = null;
        taskListener = null;
    }
}
