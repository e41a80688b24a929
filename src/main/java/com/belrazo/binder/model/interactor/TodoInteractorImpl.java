package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One to-do (TodoItem2) bound by registerListener: its comments and activity feeds, its
 * attachments ("todo_references"), and the updates of its fields. With a listener, all three are
 * followed, in the listener's meanings: feeds loaded or updated (onBindersLoaded2), added
 * (onBindersAdded), deleted (onBindersChanged); attachments added (onMembersUpdated2), updated
 * (onAttachmentsUpdated), removed (onMembersRemoved2); the to-do's fields changed (onSyncStarted),
 * its reminder changed (onSyncFailed), the to-do deleted (onSyncFinished).
 */
public class TodoInteractorImpl extends RequestInteractor implements EntityInteractor {

    /**
     * Set by registerListener. It is never cleared by cleanup, so requests that need a bound to-do
     * keep working after cleanup.
     */
    private TodoItem2 todo;
    private BinderListener listener;
    /**
     * Ids returned by subscribe for the three open subscriptions. cancelSubscriptions needs them
     * and nulls them once they are dropped.
     */
    private String feedsRequestId;
    private String referencesRequestId;
    private String todoRequestId;
    private long reminderTime;
    /**
     * Feed cache shared by the feeds subscription and retrieveBinders, and emptied by cleanup.
     */
    private final Map<String, Feed> feeds = new HashMap<>();
    private final Map<String, ReferencingFile> references = new HashMap<>();

    /**
     * Builds a Feed for a row id under the bound to-do's object id. The to-do is read when make
     * runs, so after a re-registration new feeds take the new to-do's object id.
     */
    private final Maker<Feed> feedMaker = new Maker<Feed>() {
        @Override
        public Feed make(String id) {
            return entity(new Feed(), todo.getObjectId(), id);
        }
    };

    /**
     * Same as feedMaker, for attachment rows, which become ReferencingFile objects.
     */
    private final Maker<ReferencingFile> referenceMaker = new Maker<ReferencingFile>() {
        @Override
        public ReferencingFile make(String id) {
            return entity(new ReferencingFile(), todo.getObjectId(), id);
        }
    };

    /**
     * Hands missing the bound to-do's id, or null when no to-do is bound. Callers stop whenever
     * this returns true.
     */
    private boolean unbound(ResultCallback<?> callback) {
        return missing(todo == null ? null : todo.getId(), "todo", callback);
    }

    @Override
    public void registerListener(final TodoItem2 todo, BinderListener listener) {
        // Both fields are stored before the null check. So a call with a null listener makes the
        // open handlers, which read this.listener at every event, stop reporting, even though
        // their subscriptions stay registered.
        this.todo = todo;
        this.listener = listener;
        if (listener == null || todo == null) {
            return;
        }
        // Drops any subscriptions from an earlier registration before opening new ones, so two
        // to-dos never feed this listener at once.
        cancelSubscriptions();
        feedsRequestId = subscribe(listRequest(todo.getObjectId(), todo.getId(), "feeds"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // The handlers read the listener field at each event rather than capturing the
                // parameter. This way cleanup's nulling of the listener stops any late event from
                // being delivered.
                BinderListener l = TodoInteractorImpl.this.listener;
                if (l != null && response.isSuccess()) {
                    // The first result reports every listed feed as loaded, not as added.
                    l.onBindersLoaded2(entities(rows(response.getData(), "feeds"), feeds, feedMaker));
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<Feed> added = new ArrayList<>();
                List<Feed> updated = new ArrayList<>();
                List<Feed> deleted = new ArrayList<>();
                BinderListener l = TodoInteractorImpl.this.listener;
                if (!response.isSuccess() || l == null) {
                    return;
                }
                // sortRows splits the changed rows against the feeds cache into three lists. Each
                // list is delivered only when it is non-empty, always in the order added, updated,
                // deleted.
                sortRows(rows(response.getData(), "feeds"), feeds, feedMaker, added, updated, deleted);
                if (!added.isEmpty()) {
                    l.onBindersAdded(added);
                }
                if (!updated.isEmpty()) {
                    l.onBindersLoaded2(updated);
                }
                if (!deleted.isEmpty()) {
                    l.onBindersChanged(deleted);
                }
            }
        });
        referencesRequestId = subscribe(listRequest(todo.getObjectId(), todo.getId(), "todo_references"),
                new ApiClient.SubscribeListener() {
                    @Override
                    public void onExecute(Response response, String requestId) {
                        if (response.isSuccess()) {
                            // The first attachment result only fills the references cache. No
                            // listener call is made, unlike the feeds subscription.
                            entities(rows(response.getData(), "todo_references"), references, referenceMaker);
                        }
                    }

                    @Override
                    public void onResponse(Response response, String requestId) {
                        List<ReferencingFile> added = new ArrayList<>();
                        List<ReferencingFile> updated = new ArrayList<>();
                        List<ReferencingFile> removed = new ArrayList<>();
                        BinderListener l = TodoInteractorImpl.this.listener;
                        if (!response.isSuccess() || l == null) {
                            return;
                        }
                        sortRows(rows(response.getData(), "todo_references"), references, referenceMaker, added, updated, removed);
                        if (!added.isEmpty()) {
                            l.onMembersUpdated2(added);
                        }
                        if (!updated.isEmpty()) {
                            l.onAttachmentsUpdated(updated);
                        }
                        if (!removed.isEmpty()) {
                            l.onMembersRemoved2(removed);
                        }
                    }
                });
        reminderTime = todo.getReminderTime();
        // The object id alone with no item id lists every to-do of the binder. That is why the
        // handler skips rows of other to-dos by id.
        todoRequestId = subscribe(listRequest(todo.getObjectId(), null, "todos"), new ApiClient.SubscribeListener() {
            // The initial listing is ignored; only later change rows are acted on.
            @Override
            public void onExecute(Response response, String requestId) {
            }

            @Override
            public void onResponse(Response response, String requestId) {
                BinderListener l = TodoInteractorImpl.this.listener;
                if (!response.isSuccess() || l == null) {
                    return;
                }
                // Each matching row produces one callback. For example, two rows for this id in
                // one response, an update and then a DELETE, give onSyncStarted or onSyncFailed
                // followed by onSyncFinished.
                for (ResponseData row : rows(response.getData(), "todos")) {
                    if (!todo.getId().equals(row.getString("id"))) {
                        continue;
                    }
                    if ("DELETE".equals(row.getString("operation"))) {
                        l.onSyncFinished();
                    } else if (todo.getReminderTime() != reminderTime) {
                        reminderTime = todo.getReminderTime();
                        l.onSyncFailed();
                    } else {
                        l.onSyncStarted();
                    }
                }
            }
        });
    }

    /**
     * Clears the ids after unsubscribing, so a second call is not passed the ids it already
     * dropped.
     */
    private void cancelSubscriptions() {
        unsubscribe(feedsRequestId);
        unsubscribe(referencesRequestId);
        unsubscribe(todoRequestId);
        feedsRequestId = null;
        referencesRequestId = null;
        todoRequestId = null;
    }

    /**
     * The comments and activity feeds of the to-do.
     */
    @Override
    public void retrieveBinders(ResultCallback<List<Feed>> callback) {
        if (unbound(callback)) {
            return;
        }
        // One-shot read through the same feeds map and maker as the subscription, so the feed
        // objects returned here and those reported to the listener come from one cache.
        send(listRequest(todo.getObjectId(), todo.getId(), "feeds"), callback, new Parser<List<Feed>>() {
            @Override
            public List<Feed> parse(ResponseData data) {
                return entities(rows(data, "feeds"), feeds, feedMaker);
            }
        });
    }

    /**
     * The attachments of the to-do.
     */
    @Override
    public void retrieveMembers(ResultCallback<List<ReferencingFile>> callback) {
        if (unbound(callback)) {
            return;
        }
        send(listRequest(todo.getObjectId(), todo.getId(), "todo_references"), callback,
                new Parser<List<ReferencingFile>>() {
                    @Override
                    public List<ReferencingFile> parse(ResponseData data) {
                        return entities(rows(data, "todo_references"), references, referenceMaker);
                    }
                });
    }

    /**
     * Comments on the to-do: the text with the mentioned users, or a voice comment (the recording's
     * path and its length in milliseconds).
     */
    @Override
    public void createBinder(String text, List<String> mentionedIds, String voicePath, long duration,
                             ResultCallback<PostEntity> callback) {
        // Either text or voicePath is enough. With text null and a voice path given, the voicePath
        // value is what missing checks. When both are given, the request carries the text and the
        // media.
        if (unbound(callback) || missing(text != null ? text : voicePath, "text", callback)) {
            return;
        }
        Request req = newRequest("CREATE_COMMENT", todo.getObjectId(), todo.getId());
        if (text != null) {
            req.addDataItem("text", text);
        }
        // Mentions are added only when the list has entries. An empty list is left out of the
        // request.
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedIds);
        }
        if (voicePath != null) {
            req.addDataItem("has_media", true);
            req.addDataItem("media_path", voicePath);
            req.addDataItem("media_duration", duration);
        }
        send(req, callback, new Parser<PostEntity>() {
            @Override
            public PostEntity parse(ResponseData data) {
                // The parser yields null when the response has no comment_id.
                String id = firstId(data, "comment_id");
                return id == null ? null : entity(new PostEntity(), todo.getObjectId(), id);
            }
        });
    }

    /**
     * Edits a comment: new text and mentioned users.
     */
    @Override
    public void addMembers(PostEntity comment, String text, List<String> mentionedIds, ResultCallback<Void> callback) {
        // This method has no unbound check. The comment's own object id and id address the
        // request, so no to-do needs to be bound.
        if (missing(comment, "comment", callback) || missing(text, "text", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_COMMENT", comment.getObjectId(), comment.getId());
        req.addDataItem("text", text);
        // Only null leaves mentions out here. An empty list is still added, unlike in
        // createBinder.
        if (mentionedIds != null) {
            req.addDataItem("mentioned_user_ids", mentionedIds);
        }
        send(req, callback);
    }

    @Override
    public void removeBinder(PostEntity comment, ResultCallback<Void> callback) {
        if (missing(comment, "comment", callback)) {
            return;
        }
        // Also addressed through the comment's ids alone.
        send(newRequest("DELETE_COMMENT", comment.getObjectId(), comment.getId()), callback);
    }

    /**
     * Attaches the files or pages to the to-do.
     */
    @Override
    public void addBinders(List<EntityBase> entities, ResultCallback<Void> callback) {
        // A null or empty list is turned into null, so missing treats both the same way.
        if (unbound(callback) || missing(entities == null || entities.isEmpty() ? null : entities, "entities", callback)) {
            return;
        }
        Request req = newRequest("CREATE_TODO_REFERENCE", todo.getObjectId(), todo.getId());
        List<String> ids = new ArrayList<>();
        // The ids go out in the list's order under one items entry, so a single request attaches
        // them all.
        for (EntityBase entity : entities) {
            ids.add(entity.getId());
        }
        req.addDataItem("items", ids);
        send(req, callback);
    }

    /**
     * Removes the attachment from the to-do.
     */
    @Override
    public void updateMember(ReferencingFile attachment, ResultCallback<Void> callback) {
        if (missing(attachment, "attachment", callback)) {
            return;
        }
        // Addressed through the attachment's own object id and id, so no to-do needs to be bound.
        send(newRequest("DELETE_TODO_REFERENCE", attachment.getObjectId(), attachment.getId()), callback);
    }

    /**
     * Every field setter below ends here. Each sends one UPDATE_TODO carrying a single key, after
     * the same unbound check.
     */
    private void update(String key, Object value, ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = newRequest("UPDATE_TODO", todo.getObjectId(), todo.getId());
        req.addDataItem(key, value);
        send(req, callback);
    }

    /**
     * Assigns the to-do to the user; null assigns no one.
     */
    @Override
    public void updateUser(User2 user, ResultCallback<Void> callback) {
        // A null user is sent as an empty assignee string.
        update("assignee", user == null ? "" : user.getId(), callback);
    }

    /**
     * Assigns the to-do to the user; notify tells the assignee.
     */
    @Override
    public void setRole(User2 user, boolean notify, ResultCallback<Void> callback) {
        if (missing(user, "user", callback)) {
            return;
        }
        // The notify flag is not added to the request; only the assignee id is sent.
        update("assignee", user.getId(), callback);
    }

    /**
     * Sets the due date.
     */
    @Override
    public void deleteItem(long dueDate, ResultCallback<Void> callback) {
        // The due date goes out as the long given; no conversion is made.
        update("due_date", dueDate, callback);
    }

    /**
     * Sets the due date (the add form's form of it).
     */
    @Override
    public void setFavorite(long dueDate, boolean notify, ResultCallback<Void> callback) {
        update("due_date", dueDate, callback);
    }

    /**
     * Sets the note.
     */
    @Override
    public void deleteBinderById(String note, ResultCallback<Void> callback) {
        update("note", note, callback);
    }

    /**
     * Sets the note (the add form's form of it).
     */
    @Override
    public void setPinned(String note, boolean notify, ResultCallback<Void> callback) {
        update("note", note, callback);
    }

    /**
     * Renames the to-do.
     */
    @Override
    public void removeByKey(String name, ResultCallback<Void> callback) {
        if (missing(name, "name", callback)) {
            return;
        }
        update("name", name, callback);
    }

    /**
     * Sets the current user's reminder time.
     */
    @Override
    public void leaveBinder(long reminderTime, ResultCallback<Void> callback) {
        update("my_reminder_time", reminderTime, callback);
    }

    /**
     * Completes or reopens the to-do.
     */
    @Override
    public void setNotifications(boolean completed, ResultCallback<Void> callback) {
        update("is_completed", completed, callback);
    }

    /**
     * Flags or unflags the to-do.
     */
    @Override
    public void setAllNotifications(boolean flagged, ResultCallback<Void> callback) {
        update("is_marked", flagged, callback);
    }

    /**
     * Copies the to-do into the binder of the user's entry.
     */
    @Override
    public void updateSettings(UserBinder target, ResultCallback<Void> callback) {
        if (unbound(callback) || missing(target, "target", callback)) {
            return;
        }
        Request req = newRequest("COPY_TODO", todo.getObjectId(), todo.getId());
        // The copy target is the entry's board id, while the request itself is addressed to the
        // bound to-do.
        req.addDataItem("to_board_id", target.getBoardId());
        send(req, callback);
    }

    /**
     * Deletes the to-do.
     */
    @Override
    public void syncAll(ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        send(newRequest("DELETE_TODO", todo.getObjectId(), todo.getId()), callback);
    }

    @Override
    public void cleanup() {
        // Subscriptions are cancelled before the listener is dropped. Both caches are emptied, so
        // a later retrieve or registration rebuilds its entities.
        cancelSubscriptions();
        listener = null;
        feeds.clear();
        references.clear();
    }
}
