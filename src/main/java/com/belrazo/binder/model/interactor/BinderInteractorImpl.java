/*
 * Keeps a cache that maps each user entry id to its UserBinder. The cache is fed in two ways: a
 * subscription on the user's boards list, which setListener opens once, and one-off list loads
 * that filter the rows for callers. On each successful push, the subscription's execute step hands
 * the rows to entities along with the cache. Its response step then splits the rows into added,
 * updated and removed lists and passes each non-empty list to the listener. Lookups work over the
 * cache or over a fresh load. Entry-level settings address the user's entry, while board-level
 * changes address the board id. cleanup releases the subscription and also empties the cache;
 * release keeps the cache.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current user's binders: the user object's "boards" list, one UserBinder per row (the user's
 * entry for a board). Changes reach the listener set by setListener; per-binder operations send one
 * request each.
 */
public class BinderInteractorImpl extends RequestInteractor implements BinderInteractor2 {
    private static final String TAG = "BinderInteractorImpl";

    /**
     * Keyed by the user entry id, as createdBinder puts it by userboard_id. cached scans its
     * values and matches either the entry id or the board id.
     */
    private final Map<String, UserBinder> binders = new HashMap<>();
    /**
     * Read on every subscription response instead of being captured, so a later setListener or
     * release takes effect from the next push on.
     */
    private BinderListener listener;
    /**
     * Non-null while a subscription is open; it stops setListener from opening a second one.
     */
    private String subscriptionId;

    /**
     * Read from the client on every call, so requests follow whichever user the client reports at
     * that moment.
     */
    private String userId() {
        return client.getUserId();
    }

    private UserBinder binderOf(String id) {
        return new UserBinder(userId(), id);
    }

    /**
     * Factory handed to the row helpers; each call yields a UserBinder for the current user and
     * the given id.
     */
    private final Maker<UserBinder> maker = new Maker<UserBinder>() {
        @Override
        public UserBinder make(String id) {
            return binderOf(id);
        }
    };

    @Override
    public void setListener(BinderListener listener) {
        this.listener = listener;
        // Setting the listener to null keeps the subscription open, and setting a new listener
        // while subscribed only swaps the target. Only the first non-null listener after a release
        // subscribes.
        if (listener == null || subscriptionId != null) {
            return;
        }
        subscriptionId = subscribe(listRequest(userId(), null, "boards"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // Failed pushes are ignored; the rows of a successful push go through entities
                // together with the cache.
                if (response.isSuccess()) {
                    entities(rows(response.getData(), "boards"), binders, maker);
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                if (!response.isSuccess()) {
                    return;
                }
                // Fresh lists are made for each push and handed to sortRows to fill.
                List<UserBinder> added = new ArrayList<>();
                List<UserBinder> updated = new ArrayList<>();
                List<UserBinder> removed = new ArrayList<>();
                sortRows(rows(response.getData(), "boards"), binders, maker, added, updated, removed);
                // The listener is copied to a local once, so a release during dispatch cannot null
                // it between the three calls.
                BinderListener l = BinderInteractorImpl.this.listener;
                if (l == null) {
                    return;
                }
                // Each kind is reported only when its list is non-empty, always in the order
                // added, updated, removed.
                if (!added.isEmpty()) {
                    l.onBindersAdded(added);
                }
                if (!updated.isEmpty()) {
                    l.onBindersUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    l.onBindersRemoved(removed);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // release runs first, so the listener is gone before the cache empties; a later
        // setListener subscribes again.
        release();
        binders.clear();
    }

    @Override
    public void release() {
        unsubscribe(subscriptionId);
        // Resetting the id lets the next setListener open a fresh subscription; the cache is left
        // as it is.
        subscriptionId = null;
        listener = null;
    }

    /**
     * Loads the whole list; hidden binders are left out unless includeHidden, meets unless
     * includeMeets.
     */
    private void load(final boolean includeHidden, final boolean includeMeets,
                      final ResultCallback<Collection<UserBinder>> callback) {
        // The parser builds a new list on every load, so callers never hold the cache's own
        // collection.
        send(listRequest(userId(), null, "boards"), callback, new Parser<Collection<UserBinder>>() {
            @Override
            public Collection<UserBinder> parse(ResponseData data) {
                List<UserBinder> result = new ArrayList<>();
                for (UserBinder binder : entities(rows(data, "boards"), binders, maker)) {
                    // The hidden flag is read per binder from the client's store, using the
                    // entry's object id and id.
                    boolean hidden = client.getBooleanValue(binder.getObjectId(), binder.getId(), "is_hidden");
                    // Example: listUserBinders(false) passes includeHidden false and includeMeets
                    // false. A hidden binder is dropped, a meet is dropped, and only a visible
                    // non-meet binder is kept.
                    if ((includeHidden || !hidden) && (includeMeets || !binder.isMeetFlag())) {
                        result.add(binder);
                    }
                }
                return result;
            }
        });
    }

    @Override
    public void listBinders(boolean hidden, ResultCallback<Collection<UserBinder>> callback) {
        load(hidden, true, callback);
    }

    @Override
    public void listUserBinders(boolean hidden, ResultCallback<Collection<UserBinder>> callback) {
        load(hidden, false, callback);
    }

    /**
     * Finds the first binder of the list that the matcher accepts; none completes with null.
     */
    private interface Matcher {
        boolean matches(UserBinder binder);
    }

    private void find(final Matcher matcher, final ResultCallback<UserBinder> callback) {
        // Hidden binders and meets are searched too, so a lookup can return either.
        load(true, true, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> result) {
                // Stays null when nothing matches, and that null is still reported as a
                // completion, not as an error.
                UserBinder found = null;
                for (UserBinder binder : result) {
                    if (matcher.matches(binder)) {
                        // Only the first match in the load's order is returned; later matches are
                        // ignored.
                        found = binder;
                        break;
                    }
                }
                if (callback != null) {
                    callback.onCompleted(found);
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

    private Request updateRequest(UserBinder binder) {
        // Addresses the user's entry (user id plus entry id); used for the notification, hidden,
        // favorite and notification-level changes.
        return newRequest("UPDATE_USER_BOARD", userId(), binder.getId());
    }

    private Parser<UserBinder> createdBinder() {
        return new Parser<UserBinder>() {
            @Override
            public UserBinder parse(ResponseData data) {
                // When the response has no userboard_id, the parser yields null and nothing is
                // cached.
                String id = firstId(data, "userboard_id");
                if (id == null) {
                    return null;
                }
                UserBinder binder = binderOf(id);
                binder.setBoardId(data.getString("board_id"));
                // The new binder enters the cache at once, so getBinder and getBinderById find it
                // before any push arrives.
                binders.put(id, binder);
                return binder;
            }
        };
    }

    @Override
    public void setNotification(UserBinder binder, boolean enabled, ResultCallback<Void> callback) {
        // When missing reports the binder absent, no request is sent.
        if (missing(binder, "binder", callback)) {
            return;
        }
        Request req = updateRequest(binder);
        req.addDataItem("is_notification_enabled", enabled);
        send(req, callback);
    }

    @Override
    public void createBinder(InviteesVO invitees, boolean toTeams, ResultCallback<UserBinder> callback) {
        if (missing(invitees, "invitees", callback)) {
            return;
        }
        Request req = newRequest("CREATE_BOARD", userId(), null);
        req.addDataItem("user_ids", invitees.getUserIds());
        req.addDataItem("emails", invitees.getEmails());
        req.addDataItem("phone_numbers", invitees.getPhoneNumbers());
        req.addDataItem("unique_ids", invitees.getUniqueIds());
        // Team ids go only when toTeams is set; the other invitee lists are always sent.
        if (toTeams) {
            req.addDataItem("team_ids", invitees.getTeamIds());
        }
        send(req, callback, createdBinder());
    }

    @Override
    public void createBinder(String name, ResultCallback<UserBinder> callback) {
        Request req = newRequest("CREATE_BOARD", userId(), null);
        // A null name is sent as the empty string instead of being left out.
        req.addDataItem("name", name == null ? "" : name);
        send(req, callback, createdBinder());
    }

    /**
     * A new service request (CreateSrPresenter): its title and description, in the org's request
     * channel of that sequence; it joins the user's request binders ("sr_boards").
     */
    @Override
    public void createBinderWithOptions(String title, String description, long channelSequence, boolean isPublic,
                                        boolean isHidden, ResultCallback<UserBinder> callback) {
        Request req = newRequest("CREATE_BOARD", userId(), null);
        req.addDataItem("name", title == null ? "" : title);
        req.addDataItem("is_service_request", true);
        // Unlike the title, a null description is passed to addDataItem as it is.
        req.addDataItem("description", description);
        req.addDataItem("sr_channel", channelSequence);
        req.addDataItem("is_public", isPublic);
        req.addDataItem("is_hidden", isHidden);
        send(req, callback, createdBinder());
    }

    @Override
    public void findBinder(final String teamId, final String boardId, ResultCallback<UserBinder> callback) {
        if (missing(boardId, "boardId", callback)) {
            return;
        }
        find(new Matcher() {
            @Override
            public boolean matches(UserBinder binder) {
                return boardId.equals(binder.getBoardId()) && inTeam(binder, teamId);
            }
        }, callback);
    }

    public void fetchUserBinder(String boardId, ResultCallback<UserBinder> callback) {
        // A null team skips the team check, so only the board id has to match.
        findBinder(null, boardId, callback);
    }

    @Override
    public void findBinderByName(final String teamId, final String name, ResultCallback<UserBinder> callback) {
        if (missing(name, "name", callback)) {
            return;
        }
        find(new Matcher() {
            @Override
            public boolean matches(UserBinder binder) {
                // Names are compared exactly, case included; when two binders share a name, the
                // first one loaded wins.
                return name.equals(binder.getName()) && inTeam(binder, teamId);
            }
        }, callback);
    }

    /**
     * An empty team id matches every binder.
     */
    private boolean inTeam(UserBinder binder, String teamId) {
        // Besides null or empty, any other teamId must equal the binder's stored team_id exactly.
        return teamId == null || teamId.isEmpty()
                || teamId.equals(client.getStringValue(binder.getObjectId(), binder.getId(), "team_id"));
    }

    /**
     * The cached binder when there is one, else the one the cloud lists.
     */
    @Override
    public void getBinder(String id, ResultCallback<UserBinder> callback) {
        // The cache is tried first, so a cached binder comes back without a request even if the
        // server has since changed it.
        UserBinder cached = cached(id);
        if (cached != null) {
            if (callback != null) {
                callback.onCompleted(cached);
            }
        } else {
            // On a cache miss, fetchBinder loads the whole list and matches the same two ids.
            fetchBinder(id, callback);
        }
    }

    private UserBinder cached(String id) {
        for (UserBinder binder : binders.values()) {
            // A linear scan over the cache, matching the entry id or the board id. id must be
            // non-null whenever the cache holds a binder whose id differs from it, because
            // id.equals is then called.
            if (binder.getId().equals(id) || id.equals(binder.getBoardId())) {
                return binder;
            }
        }
        return null;
    }

    @Override
    public void getBinderById(String id, ResultCallback<UserBinder> callback) {
        if (missing(id, "id", callback)) {
            return;
        }
        UserBinder cached = cached(id);
        if (callback == null) {
            return;
        }
        if (cached != null) {
            callback.onCompleted(cached);
        } else {
            // Never loads anything: a binder not yet in the cache is reported as error 404 instead
            // of being fetched.
            callback.onError(404, "binder not loaded: " + id);
        }
    }

    /**
     * The id is the binder's board id or the user's entry id.
     */
    @Override
    public void fetchBinder(final String id, ResultCallback<UserBinder> callback) {
        if (missing(id, "id", callback)) {
            return;
        }
        find(new Matcher() {
            @Override
            public boolean matches(UserBinder binder) {
                // The same two-id test as the cache scan, applied to a fresh load.
                return binder.getId().equals(id) || id.equals(binder.getBoardId());
            }
        }, callback);
    }

    /**
     * The binders whose members include every invited user.
     */
    @Override
    public void searchBinders(final InviteesVO invitees, final ResultCallback<List<UserBinder>> callback) {
        if (missing(invitees, "invitees", callback)) {
            return;
        }
        // Hidden binders are searched, but meets are left out.
        load(true, false, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> result) {
                List<UserBinder> found = new ArrayList<>();
                // With no user ids, wanted is empty and containsAll returns true, so every binder
                // that has a member list matches.
                List<String> wanted = invitees.getUserIds() == null ? new ArrayList<String>() : invitees.getUserIds();
                for (UserBinder binder : result) {
                    // Members are read by board id with an empty second key; a binder with no
                    // stored list is skipped.
                    List<String> members = client.getStringList(binder.getBoardId(), "", "user_ids");
                    // Example: wanted [a, b] matches members [a, b, c], but not members [a, c].
                    if (members != null && members.containsAll(wanted)) {
                        found.add(binder);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(found);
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

    @Override
    public void setBinderHidden(UserBinder binder, boolean hidden, ResultCallback<Void> callback) {
        if (missing(binder, "binder", callback)) {
            return;
        }
        Request req = updateRequest(binder);
        req.addDataItem("is_hidden", hidden);
        send(req, callback);
    }

    @Override
    public void setBinderTitle(final UserBinder binder, String title, ResultCallback<UserBinder> callback) {
        if (missing(binder, "binder", callback) || missing(title, "title", callback)) {
            return;
        }
        // Addresses the board by its id, not the user's entry.
        Request req = newRequest("UPDATE_BOARD", binder.getBoardId(), null);
        req.addDataItem("name", title);
        send(req, callback, new Parser<UserBinder>() {
            @Override
            public UserBinder parse(ResponseData data) {
                // The parser returns the same binder object unchanged; the new title is not
                // written into it here.
                return binder;
            }
        });
    }

    /**
     * Sends a request of the type for the binder's board, as the core addresses accept, decline
     * and leave.
     */
    private void boardRequest(String type, UserBinder binder, ResultCallback<Void> callback) {
        if (missing(binder, "binder", callback)) {
            return;
        }
        Request req = newRequest(type, binder.getBoardId(), null);
        // The board id goes both as the request's target and as the id data item.
        req.addDataItem("id", binder.getBoardId());
        send(req, callback);
    }

    @Override
    public void leaveBinder(UserBinder binder, ResultCallback<Void> callback) {
        boardRequest("LEAVE_BOARD", binder, callback);
    }

    @Override
    public void dismissBinder(UserBinder binder, ResultCallback<Void> callback) {
        boardRequest("DECLINE_BOARD", binder, callback);
    }

    @Override
    public void acceptMeetInvitation(UserBinder binder, ResultCallback<Void> callback) {
        boardRequest("ACCEPT_BOARD", binder, callback);
    }

    @Override
    public void inviteMembers(UserBinder binder, InviteesVO invitees, int role, String message, boolean sms,
                              boolean email, ResultCallback<Void> callback) {
        if (missing(binder, "binder", callback) || missing(invitees, "invitees", callback)) {
            return;
        }
        Request req = newRequest("INVITE_BOARD_MEMBERS", binder.getBoardId(), null);
        req.addDataItem("user_ids", invitees.getUserIds());
        req.addDataItem("emails", invitees.getEmails());
        req.addDataItem("phone_numbers", invitees.getPhoneNumbers());
        req.addDataItem("team_ids", invitees.getTeamIds());
        req.addDataItem("unique_ids", invitees.getUniqueIds());
        req.addDataItem("type", role);
        if (message != null) {
            req.addDataItem("message", message);
        }
        // The flags are inverted: sms true sends sms_off false.
        req.addDataItem("sms_off", !sms);
        req.addDataItem("email_off", !email);
        send(req, callback);
    }

    /**
     * Stops the binder's notifications for the current user.
     */
    @Override
    public void unsubscribeBinder(UserBinder binder, ResultCallback<Void> callback) {
        // The same request as setNotification with false, so a null binder is handled there.
        setNotification(binder, false, callback);
    }

    @Override
    public void deleteBinder(UserBinder binder, ResultCallback<Void> callback) {
        if (missing(binder, "binder", callback)) {
            return;
        }
        Request req = newRequest("DELETE_USERBOARD", userId(), null);
        // Addressed to the user with the entry id as data, unlike board requests, which address
        // the board.
        req.addDataItem("userboard_id", binder.getId());
        send(req, callback);
    }

    @Override
    public void setMemberRole(UserBinder binder, int role, ResultCallback<Void> callback) {
        if (missing(binder, "binder", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_BOARD_USER", binder.getBoardId(), null);
        // Changes the current user's own role in the board, not another member's.
        req.addDataItem("user_id", userId());
        req.addDataItem("type", role);
        send(req, callback);
    }

    @Override
    public void markAsRead(UserBinder binder, ResultCallback<Void> callback) {
        if (missing(binder, "binder", callback)) {
            return;
        }
        // Handed to the binder itself; no request is built here.
        binder.clearUnreadBadge(callback);
    }

    @Override
    public void setStarred(UserBinder binder, boolean starred, ResultCallback<Void> callback) {
        if (missing(binder, "binder", callback)) {
            return;
        }
        Request req = updateRequest(binder);
        req.addDataItem("is_favorite", starred);
        send(req, callback);
    }

    @Override
    public void updateNotificationLevel(UserBinder binder, int level, ResultCallback<Void> callback) {
        if (missing(binder, "binder", callback)) {
            return;
        }
        Log.d(TAG, "updateNotificationLevel(), binder={}, level={}", binder, level);
        Request req = updateRequest(binder);
        req.addDataItem("push_notification_level", level);
        send(req, callback);
    }

    @Override
    public void queryMeet(String meetKey, ResultCallback<UserBinder> callback) {
        if (missing(meetKey, "meetKey", callback)) {
            return;
        }
        Request req = newRequest("USER_QUERY_USERBOARD_BY_MEET_KEY", userId(), null);
        req.addDataItem("meet_key", meetKey);
        send(req, callback, new Parser<UserBinder>() {
            @Override
            public UserBinder parse(ResponseData data) {
                // Only the first id of the response is used, and unlike createdBinder, the binder
                // is not put in the cache.
                String id = firstId(data, "id");
                return id == null ? null : binderOf(id);
            }
        });
    }
}
