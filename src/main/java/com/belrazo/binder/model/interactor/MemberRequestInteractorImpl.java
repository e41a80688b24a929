package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The feeds (messages and activities) of one binder, bound by addBinderListener: loads them, keeps
 * the listener told of changes once loadAllBinders has subscribed, and sends, edits and removes
 * messages, member requests and favorites.
 */
public class MemberRequestInteractorImpl extends RequestInteractor implements BinderInteractor3 {

    private Board board;
    private BinderListener listener;
    private String subscriptionId;
    private final Map<String, Feed> feeds = new HashMap<>();

    private final Maker<Feed> maker = new Maker<Feed>() {
        @Override
        public Feed make(String id) {
            return entity(new Feed(), board.getObjectId(), id);
        }
    };

    private boolean unbound(ResultCallback<?> callback) {
        return missing(board == null ? null : board.getObjectId(), "board", callback);
    }

    private Parser<Collection<Feed>> feedList(final String property) {
        return new Parser<Collection<Feed>>() {
            @Override
            public Collection<Feed> parse(ResponseData data) {
                return entities(rows(data, property), feeds, maker);
            }
        };
    }

    @Override
    public void addBinderListener(Board binder, BinderListener listener) {
        this.board = binder;
        this.listener = listener;
    }

    /**
     * Pages of the feed list: the feeds after the sequence afters (all when null or 0), at most
     * perpages of them (all when null).
     */
    @Override
    public void loadBinders(final Long afters, final Integer perpages, Integer count,
                            ResultCallback<Collection<Feed>> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = listRequest(board.getObjectId(), null, "feeds");
        send(req, callback, new Parser<Collection<Feed>>() {
            @Override
            public Collection<Feed> parse(ResponseData data) {
                List<Feed> page = new ArrayList<>();
                for (Feed feed : entities(rows(data, "feeds"), feeds, maker)) {
                    if ((afters == null || feed.getFeedSequence() > afters)
                            && (perpages == null || page.size() < perpages)) {
                        page.add(feed);
                    }
                }
                return page;
            }
        });
    }

    /**
     * Subscribes to the feed list: the callback gets the whole list, the listener every later
     * change, then onFinished.
     */
    @Override
    public void loadAllBinders(final ResultCallback<Collection<Feed>> callback) {
        if (unbound(callback)) {
            return;
        }
        unsubscribe(subscriptionId);
        subscriptionId = subscribe(listRequest(board.getObjectId(), null, "feeds"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                complete(response, callback, feedList("feeds"));
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                if (!response.isSuccess()) {
                    return;
                }
                List<Feed> added = new ArrayList<>();
                List<Feed> updated = new ArrayList<>();
                List<Feed> deleted = new ArrayList<>();
                sortRows(rows(response.getData(), "feeds"), feeds, maker, added, updated, deleted);
                if (listener == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    listener.onBindersAdded2(added);
                }
                if (!updated.isEmpty()) {
                    listener.onBindersUpdated2(updated);
                }
                if (!deleted.isEmpty()) {
                    listener.onBindersDeleted(deleted);
                }
                listener.onFinished();
            }
        });
    }

    /**
     * The pending member requests of the binder.
     */
    @Override
    public void getBinders(ResultCallback<Collection<Feed>> callback) {
        if (unbound(callback)) {
            return;
        }
        send(listRequest(board.getObjectId(), null, "member_requests"), callback, feedList("member_requests"));
    }

    @Override
    public Feed getBinder(String id) {
        return feeds.get(id);
    }

    /**
     * Sends a text message with its rich text and mentioned users to the binder.
     */
    @Override
    public void addMembers(String text, String richText, List<String> userIds, ResultCallback<Void> callback) {
        shareBinder(text, richText, userIds, null, callback);
    }

    /**
     * Sends a text message to the binder, as a comment on the entity when one is given.
     */
    @Override
    public void shareBinder(String text, String richText, List<String> userIds, EntityBase entity,
                            ResultCallback<Void> callback) {
        if (unbound(callback) || missing(text, "text", callback)) {
            return;
        }
        Request req = newRequest("CREATE_COMMENT", board.getObjectId(), entity == null ? null : entity.getId());
        req.addDataItem("text", text);
        if (richText != null) {
            req.addDataItem("rich_text", richText);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", userIds);
        }
        send(req, callback);
    }

    /**
     * A voice comment (the chat's voice message, a flow's audio comment): the recorded file, its
     * length in milliseconds and its label as the text; on the entity when given, in reply to
     * replyTo when given.
     */
    @Override
    public void createComment(Feed replyTo, String mediaPath, long duration, String label, EntityBase entity,
                              ResultCallback<Void> callback) {
        if (unbound(callback) || missing(mediaPath, "mediaPath", callback)) {
            return;
        }
        Request req = newRequest("CREATE_COMMENT", board.getObjectId(), entity == null ? null : entity.getId());
        req.addDataItem("text", label);
        req.addDataItem("has_media", true);
        req.addDataItem("media_path", mediaPath);
        req.addDataItem("media_duration", duration);
        if (replyTo != null) {
            req.addDataItem("reply_to", replyTo.getId());
        }
        send(req, callback);
    }

    /**
     * Edits a message: new text, rich text and mentioned users.
     */
    @Override
    public void assignUsers(Feed message, String text, String richText, List<String> userIds,
                            ResultCallback<Void> callback) {
        if (missing(message, "message", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_FEED", message.getObjectId(), message.getId());
        req.addDataItem("text", text);
        req.addDataItem("rich_text", richText);
        if (userIds != null) {
            req.addDataItem("mentioned_user_ids", userIds);
        }
        send(req, callback);
    }

    @Override
    public void updateItem(Feed message, String mediaId, long modTime, String text, ResultCallback<Void> callback) {
        if (missing(message, "message", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_FEED", message.getObjectId(), message.getId());
        req.addDataItem("text", text);
        req.addDataItem("media_id", mediaId);
        req.addDataItem("updated_time", modTime);
        send(req, callback);
    }

    @Override
    public void removeItem(PostEntity postEntity, ResultCallback<Void> callback) {
        if (missing(postEntity, "entity", callback)) {
            return;
        }
        send(newRequest("DELETE_COMMENT", postEntity.getObjectId(), postEntity.getId()), callback);
    }

    @Override
    public void deleteBinder(Feed feed, ResultCallback<Void> callback) {
        if (missing(feed, "feed", callback)) {
            return;
        }
        send(newRequest("DELETE_FEED", feed.getObjectId(), feed.getId()), callback);
    }

    /**
     * Approves (20) or rejects (30) a member request; once it is done, the listener gets the request as updated.
     */
    @Override
    public void setBinderStatus(final Feed request, int status, ResultCallback<Void> callback) {
        if (missing(request, "request", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_FEED", request.getObjectId(), request.getId());
        req.addDataItem("status", status);
        send(req, callback, new Parser<Void>() {
            @Override
            public Void parse(ResponseData data) {
                if (listener != null) {
                    listener.onBindersUpdated2(Collections.singletonList(request));
                }
                return null;
            }
        });
    }

    /**
     * Adds the feed to, or removes it from, the favorites of its binder and of the user.
     */
    @Override
    public void setStarred(Feed feed, boolean starred, ResultCallback<Void> callback) {
        if (missing(feed, "feed", callback)) {
            return;
        }
        Request req = newRequest("SET_FEED_FAVORITE", feed.getObjectId(), feed.getId());
        req.addDataItem("is_favorite", starred);
        send(req, callback);
    }

    @Override
    public void setBinderEnabled(Feed feed, boolean enable, ResultCallback<Void> callback) {
        if (missing(feed, "feed", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_FEED", feed.getObjectId(), feed.getId());
        req.addDataItem("is_enabled", enable);
        send(req, callback);
    }

    /**
     * The public link of the feed.
     */
    @Override
    public void getBinderUrl(Feed feed, ResultCallback<String> callback) {
        if (missing(feed, "feed", callback)) {
            return;
        }
        send(newRequest("GET_FEED_URL", feed.getObjectId(), feed.getId()), callback, new Parser<String>() {
            @Override
            public String parse(ResponseData data) {
                return firstId(data, "url");
            }
        });
    }

    /**
     * Sets the title of the binder given by id, or of the bound binder when the id is null.
     */
    @Override
    public void updateBinderTitle(String title, String binderId, ResultCallback<Void> callback) {
        String target = binderId != null ? binderId : board == null ? null : board.getObjectId();
        if (missing(target, "board", callback) || missing(title, "title", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_BOARD", target, null);
        req.addDataItem("name", title);
        send(req, callback);
    }

    /**
     * Copies the feed's item into the folder of another binder of the user.
     */
    @Override
    public void addItem(Feed feed, UserBinder target, BinderFolder folder, String group, ResultCallback<Void> callback) {
        if (missing(feed, "feed", callback) || missing(target, "target", callback)) {
            return;
        }
        Request req = newRequest("COPY_FEED", feed.getObjectId(), feed.getId());
        req.addDataItem("to_board_id", target.getBoardId());
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        if (group != null) {
            req.addDataItem("group", group);
        }
        send(req, callback);
    }

    /**
     * Creates a to-do with a note for the mentioned users in the bound binder.
     */
    @Override
    public void createBinder(String name, String note, List<String> userIds, ResultCallback<TodoItem2> callback) {
        if (unbound(callback) || missing(name, "name", callback)) {
            return;
        }
        Request req = newRequest("CREATE_TODO", board.getObjectId(), null);
        req.addDataItem("name", name);
        if (note != null) {
            req.addDataItem("note", note);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", userIds);
        }
        send(req, callback, new Parser<TodoItem2>() {
            @Override
            public TodoItem2 parse(ResponseData data) {
                String id = firstId(data, "todo_id");
                return id == null ? null : entity(new TodoItem2(), board.getObjectId(), id);
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribe(subscriptionId);
        subscriptionId = null;
        listener = null;
        feeds.clear();
    }
}
