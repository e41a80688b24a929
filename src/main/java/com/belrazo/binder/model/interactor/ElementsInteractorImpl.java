/*
 * Turns actions on one bound page into requests through the inherited request helpers, and keeps a
 * listener in step with the page's elements and position comments. registerListener stores the
 * page and listener; boardId() and page.getId() address the page-level requests, while edits of an
 * existing element, comment, position or signer address that entity's own object id and id.
 * start() opens two subscriptions whose first results reach the listener as added batches and
 * whose later results are sorted into added, changed and removed lists against the two id maps it
 * shares with listMembers and listItems. cleanup() cancels those subscriptions, drops the listener
 * and empties both maps, so registerListener and start() must be called again to resume.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page bound by registerListener: its elements (annotations and signature fields, SvgTag, the
 * "members" of the listener) and its position comments (CommentPosition, the "items"), the page's
 * comments, editor lock, name, rotation and vector, and the signers of its signature file. start()
 * follows the elements and comments for the listener.
 */
public class ElementsInteractorImpl extends RequestInteractor implements BoardInteractor {

    /**
     * Set by registerListener and not cleared by cleanup; its object id is the board id and its id
     * addresses page-level requests, so anything that calls boardId() needs it bound first.
     */
    private Page page;
    /**
     * Nulled by cleanup; every subscription callback checks it, so results arriving after cleanup
     * are dropped instead of delivered.
     */
    private BoardEventListener listener;
    /**
     * Ids returned by subscribe for the two feeds opened in start(); cancelSubscriptions
     * unsubscribes each one and empties the list.
     */
    private final List<String> subscriptions = new ArrayList<>();
    /**
     * Element entities by id, handed to entities() and sortRows() by both the elements
     * subscription and listMembers, and emptied by cleanup.
     */
    private final Map<String, SvgTag> elements = new HashMap<>();
    /**
     * Position comment entities by id, used the same way by the position subscription and
     * listItems.
     */
    private final Map<String, CommentPosition> positions = new HashMap<>();

    /**
     * Builds a SignatureElement for every id it is given, keyed to the current board, so it needs
     * the page bound whenever a response is parsed.
     */
    private final Maker<SvgTag> elementMaker = new Maker<SvgTag>() {
        @Override
        public SvgTag make(String id) {
            return entity(new SignatureElement(), boardId(), id);
        }
    };

    /**
     * Same as elementMaker for position comments; searchItems also uses it to build the entity for
     * a newly created comment id.
     */
    private final Maker<CommentPosition> positionMaker = new Maker<CommentPosition>() {
        @Override
        public CommentPosition make(String id) {
            return entity(new CommentPosition(), boardId(), id);
        }
    };

    private String boardId() {
        return page.getObjectId();
    }

    /**
     * True when no page is bound or the bound page has a null id; callers return at once when it
     * is true, passing their callback to missing() with the label page.
     */
    private boolean unbound(ResultCallback<?> callback) {
        return missing(page == null ? null : page.getId(), "page", callback);
    }

    @Override
    public void registerListener(Page entity, BoardEventListener listener) {
        // Only stores the two values; it neither cancels nor opens subscriptions, so start() must
        // follow for the listener to hear anything.
        this.page = entity;
        this.listener = listener;
    }

    /**
     * Follows the page's elements and position comments: onSyncStart, onLoadStart, the loaded
     * lists, onSyncComplete, then every change.
     */
    @Override
    public void start() {
        // Without both a page and a listener nothing is subscribed and no listener event fires.
        if (page == null || listener == null) {
            return;
        }
        // Cancelling first means a second start() replaces the earlier feeds instead of adding a
        // second pair that would report each change twice.
        cancelSubscriptions();
        listener.onSyncStart();
        listener.onLoadStart();
        // onExecute delivers the initial element list as one added batch; onResponse handles later
        // results, which sortRows compares against the elements map to fill the three lists.
        subscriptions.add(subscribe(listRequest(boardId(), page.getId(), "elements"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                if (response.isSuccess() && listener != null) {
                    listener.onMembersAdded(entities(rows(response.getData(), "elements"), elements, elementMaker));
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<SvgTag> added = new ArrayList<>();
                List<SvgTag> changed = new ArrayList<>();
                List<SvgTag> removed = new ArrayList<>();
                // The lists are built before this check but left unused when the result failed or
                // cleanup has cleared the listener.
                if (!response.isSuccess() || listener == null) {
                    return;
                }
                sortRows(rows(response.getData(), "elements"), elements, elementMaker, added, changed, removed);
                // Empty categories are skipped, so the listener only hears about kinds of change
                // that actually occurred.
                if (!added.isEmpty()) {
                    listener.onMembersAdded(added);
                }
                if (!changed.isEmpty()) {
                    listener.onMembersChanged(changed);
                }
                if (!removed.isEmpty()) {
                    listener.onMembersRemoved(removed);
                }
            }
        }));
        // Opened after the elements feed; onSyncComplete is called only from this feed's first
        // successful result, so it is not tied to when the element list arrives and is not called
        // on a failed result.
        subscriptions.add(subscribe(listRequest(boardId(), page.getId(), "position_comments"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                if (response.isSuccess() && listener != null) {
                    listener.onItemsAdded(entities(rows(response.getData(), "position_comments"), positions, positionMaker));
                    listener.onSyncComplete();
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<CommentPosition> added = new ArrayList<>();
                List<CommentPosition> updated = new ArrayList<>();
                List<CommentPosition> removed = new ArrayList<>();
                if (!response.isSuccess() || listener == null) {
                    return;
                }
                // Same sorting as for elements, against the positions map; the middle list goes to
                // onItemsUpdated.
                sortRows(rows(response.getData(), "position_comments"), positions, positionMaker, added, updated, removed);
                if (!added.isEmpty()) {
                    listener.onItemsAdded(added);
                }
                if (!updated.isEmpty()) {
                    listener.onItemsUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    listener.onItemsRemoved(removed);
                }
            }
        }));
    }

    /**
     * Called from start() and cleanup(); clearing after the loop keeps stale ids from being
     * unsubscribed a second time.
     */
    private void cancelSubscriptions() {
        for (String id : subscriptions) {
            unsubscribe(id);
        }
        subscriptions.clear();
    }

    /**
     * The elements of the page.
     */
    @Override
    public void listMembers(ResultCallback<List<SvgTag>> callback) {
        if (unbound(callback)) {
            return;
        }
        // One-off fetch of the same list the subscription follows, parsed with the same map and
        // maker the subscription uses.
        send(listRequest(boardId(), page.getId(), "elements"), callback, new Parser<List<SvgTag>>() {
            @Override
            public List<SvgTag> parse(ResponseData data) {
                return entities(rows(data, "elements"), elements, elementMaker);
            }
        });
    }

    /**
     * The position comments of the page.
     */
    @Override
    public void listItems(ResultCallback<List<CommentPosition>> callback) {
        if (unbound(callback)) {
            return;
        }
        send(listRequest(boardId(), page.getId(), "position_comments"), callback, new Parser<List<CommentPosition>>() {
            @Override
            public List<CommentPosition> parse(ResponseData data) {
                return entities(rows(data, "position_comments"), positions, positionMaker);
            }
        });
    }

    /**
     * Shared by both creating methods: reads the first element_id of the response, and the parser
     * yields null when there is none.
     */
    private Parser<SvgTag> createdElement() {
        return new Parser<SvgTag>() {
            @Override
            public SvgTag parse(ResponseData data) {
                String id = firstId(data, "element_id");
                return id == null ? null : elementMaker.make(id);
            }
        };
    }

    /**
     * Addresses the request to the bound page; callers check unbound() first because boardId() and
     * page.getId() dereference page.
     */
    private Request createElement(String svgTag, int type) {
        Request req = newRequest("CREATE_ELEMENT", boardId(), page.getId());
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("svg_tag_type", type);
        return req;
    }

    /**
     * Creates a signature field of the type.
     */
    @Override
    public void fetchMember(String svgTag, int type, ResultCallback<SvgTag> callback) {
        if (unbound(callback) || missing(svgTag, "svgTag", callback)) {
            return;
        }
        Request req = createElement(svgTag, type);
        // Only this path marks the new element as a signature field; createMemberGroup sends the
        // same request without the flag.
        req.addDataItem("is_signature", true);
        send(req, callback, createdElement());
    }

    /**
     * Creates an annotation element with its resources (names and local paths).
     */
    @Override
    public void createMemberGroup(String svgTag, int type, List<String> names, List<String> paths,
                                  ResultCallback<SvgTag> callback) {
        if (unbound(callback) || missing(svgTag, "svgTag", callback)) {
            return;
        }
        Request req = createElement(svgTag, type);
        addResources(req, names, paths);
        send(req, callback, createdElement());
    }

    /**
     * Both lists are sent together or not at all: a null in either leaves both keys out, so names
     * never go without their paths.
     */
    private static void addResources(Request req, List<String> names, List<String> paths) {
        if (names != null && paths != null) {
            req.addDataItem("resource_names", names);
            req.addDataItem("resource_paths", paths);
        }
    }

    /**
     * Addresses the element's own object id and id rather than the bound page, so element edits
     * need no unbound() check; a null svgTag leaves the svg_tag key out, as assignRole and
     * removeMember rely on.
     */
    private Request updateElement(SvgTag element, String svgTag) {
        Request req = newRequest("UPDATE_ELEMENT", element.getObjectId(), element.getId());
        if (svgTag != null) {
            req.addDataItem("svg_tag", svgTag);
        }
        return req;
    }

    /**
     * Updates the element with the svg and resources; completes with the element.
     */
    @Override
    public void addMember(final SvgTag element, String svgTag, List<String> names, List<String> paths,
                          ResultCallback<SvgTag> callback) {
        if (missing(element, "element", callback)) {
            return;
        }
        Request req = updateElement(element, svgTag);
        addResources(req, names, paths);
        // The parser ignores the response and returns the same element instance passed in, which
        // is why the parameter is final for the inner class.
        send(req, callback, new Parser<SvgTag>() {
            @Override
            public SvgTag parse(ResponseData data) {
                return element;
            }
        });
    }

    @Override
    public void updateMember(SvgTag element, String svgTag, List<String> names, List<String> paths,
                             ResultCallback<Void> callback) {
        if (missing(element, "element", callback)) {
            return;
        }
        Request req = updateElement(element, svgTag);
        addResources(req, names, paths);
        // Same request as addMember, but completes without a value.
        send(req, callback);
    }

    private void sign(SignatureElement element, String svgTag, String name, String path, boolean signed,
                      ResultCallback<Void> callback) {
        if (missing(element, "element", callback)) {
            return;
        }
        Request req = updateElement(element, svgTag);
        // A resource is added only when both name and path are given, each wrapped into a one-item
        // list so addResources sends a paired name and path.
        if (name != null && path != null) {
            List<String> names = new ArrayList<>();
            names.add(name);
            List<String> paths = new ArrayList<>();
            paths.add(path);
            addResources(req, names, paths);
        }
        // Always sent: grantPermission passes true, updatePermission its enabled argument,
        // revokePermission whether an svg was given.
        req.addDataItem("is_signed", signed);
        send(req, callback);
    }

    /**
     * Signs the signature element (svg and one resource).
     */
    @Override
    public void grantPermission(SignatureElement element, String svgTag, String name, String path,
                                ResultCallback<Void> callback) {
        sign(element, svgTag, name, path, true, callback);
    }

    /**
     * Signs the element with the svg when given, else clears its signature.
     */
    @Override
    public void revokePermission(SignatureElement element, String svgTag, String name, String path,
                                 ResultCallback<Void> callback) {
        // Example: svgTag null gives is_signed false with no svg_tag key; a non-null svgTag gives
        // is_signed true, the same request grantPermission would send.
        sign(element, svgTag, name, path, svgTag != null, callback);
    }

    @Override
    public void updatePermission(SignatureElement element, String svgTag, String name, String path, boolean enabled,
                                 ResultCallback<Void> callback) {
        sign(element, svgTag, name, path, enabled, callback);
    }

    /**
     * Assigns the signature element to the user.
     */
    @Override
    public void assignRole(SvgTag element, User2 signee, ResultCallback<Void> callback) {
        if (missing(element, "element", callback) || missing(signee, "signee", callback)) {
            return;
        }
        // A null svgTag keeps svg_tag out, so only the signee id changes.
        Request req = updateElement(element, null);
        req.addDataItem("element_signature_signee", signee.getId());
        send(req, callback);
    }

    /**
     * Takes the signer off the signature element.
     */
    @Override
    public void removeMember(SvgTag element, ResultCallback<Void> callback) {
        if (missing(element, "element", callback)) {
            return;
        }
        Request req = updateElement(element, null);
        // Same key assignRole fills with a user id, sent here as an empty string.
        req.addDataItem("element_signature_signee", "");
        send(req, callback);
    }

    @Override
    public void dismissMember(SvgTag element, ResultCallback<Void> callback) {
        if (missing(element, "element", callback)) {
            return;
        }
        // Deletes one element by its own ids, so no page needs to be bound, unlike removeMembers.
        send(newRequest("DELETE_ELEMENT", element.getObjectId(), element.getId()), callback);
    }

    @Override
    public void removeMembers(List<SvgTag> members, ResultCallback<Void> callback) {
        // A null or empty list is passed to missing() as null, so both cases stop here the same
        // way, with the label elements.
        if (unbound(callback) || missing(members == null || members.isEmpty() ? null : members, "elements", callback)) {
            return;
        }
        Request req = newRequest("DELETE_ELEMENTS", boardId(), page.getId());
        // Only ids are collected; the request goes to the bound page, not to each element's object
        // id.
        List<String> ids = new ArrayList<>();
        for (SvgTag element : members) {
            ids.add(element.getId());
        }
        req.addDataItem("elements", ids);
        send(req, callback);
    }

    /**
     * Comments on the page: a text with its mentioned users, or a voice comment (the recording's
     * path and length, resourceId in the text position).
     */
    @Override
    public void createPage(String text, List<String> mentionedIds, String voicePath, long duration,
                           ResultCallback<PostEntity> callback) {
        // Passes when text or voicePath is non-null; with text null the path is checked instead,
        // and with both null it stops with the label text.
        if (unbound(callback) || missing(text != null ? text : voicePath, "text", callback)) {
            return;
        }
        Request req = newRequest("CREATE_COMMENT", boardId(), page.getId());
        if (text != null) {
            req.addDataItem("text", text);
        }
        // An empty mention list is left out here, while sharePage and searchItems send any
        // non-null list.
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedIds);
        }
        // duration is sent only together with a voice path, so it is ignored for text comments.
        if (voicePath != null) {
            req.addDataItem("voice_path", voicePath);
            req.addDataItem("media_length", duration);
        }
        send(req, callback, new Parser<PostEntity>() {
            @Override
            public PostEntity parse(ResponseData data) {
                String id = firstId(data, "comment_id");
                // A response without comment_id yields null instead of an entity.
                return id == null ? null : entity(new PostEntity(), boardId(), id);
            }
        });
    }

    /**
     * Deletes the page comment.
     */
    @Override
    public void savePage(PostEntity comment, ResultCallback<Void> callback) {
        if (missing(comment, "comment", callback)) {
            return;
        }
        // Addressed by the comment's own ids, so no page check is made.
        send(newRequest("DELETE_COMMENT", comment.getObjectId(), comment.getId()), callback);
    }

    /**
     * Edits the page comment.
     */
    @Override
    public void sharePage(PostEntity comment, String text, List<String> mentionedIds, ResultCallback<Void> callback) {
        if (missing(comment, "comment", callback) || missing(text, "text", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_COMMENT", comment.getObjectId(), comment.getId());
        req.addDataItem("text", text);
        // A null list leaves mentions out; an empty list is still sent.
        if (mentionedIds != null) {
            req.addDataItem("mentioned_user_ids", mentionedIds);
        }
        send(req, callback);
    }

    /**
     * Comments on the page at the point (page coordinates): a text with its mentioned users, or a
     * voice comment (the recording's path and length), as createPage.
     */
    @Override
    public void searchItems(int x, int y, String text, String voicePath, long duration, List<String> mentionedIds,
                            ResultCallback<CommentPosition> callback) {
        // Only the page is checked: x and y are always sent, while text, voice and mentions are
        // each optional, so a request carrying none of them still goes out.
        if (unbound(callback)) {
            return;
        }
        Request req = newRequest("CREATE_POSITION_COMMENT", boardId(), page.getId());
        req.addDataItem("x", x);
        req.addDataItem("y", y);
        if (text != null) {
            req.addDataItem("text", text);
        }
        if (voicePath != null) {
            req.addDataItem("voice_path", voicePath);
            req.addDataItem("media_length", duration);
        }
        if (mentionedIds != null) {
            req.addDataItem("mentioned_user_ids", mentionedIds);
        }
        send(req, callback, new Parser<CommentPosition>() {
            @Override
            public CommentPosition parse(ResponseData data) {
                String id = firstId(data, "position_comment_id");
                // Built through positionMaker, the same maker the position subscription uses.
                return id == null ? null : positionMaker.make(id);
            }
        });
    }

    /**
     * Moves the position comment to the point.
     */
    @Override
    public void reorderPages(PostEntity position, int x, int y, String username, List<String> friends,
                             ResultCallback<Void> callback) {
        if (missing(position, "position", callback)) {
            return;
        }
        // Only the coordinates go into the request, addressed by the position's own ids.
        Request req = newRequest("UPDATE_POSITION_COMMENT", position.getObjectId(), position.getId());
        req.addDataItem("x", x);
        req.addDataItem("y", y);
        send(req, callback);
    }

    /**
     * Shared by the page edits: each call sends one key and value to the bound page and does its
     * own unbound() check.
     */
    private void updatePage(String key, Object value, ResultCallback<Void> callback) {
        if (unbound(callback)) {
            return;
        }
        Request req = newRequest("UPDATE_PAGE", boardId(), page.getId());
        req.addDataItem(key, value);
        send(req, callback);
    }

    /**
     * Renames the page.
     */
    @Override
    public void deleteBoard(String name, ResultCallback<Void> callback) {
        if (missing(name, "name", callback)) {
            return;
        }
        // The name is checked here; updatePage then checks the page.
        updatePage("name", name, callback);
    }

    /**
     * Rotates the page by the angle.
     */
    @Override
    public void deleteItem(long angle, ResultCallback<Void> callback) {
        // Checked here as well as in updatePage because page.getRotate() is read before updatePage
        // runs.
        if (unbound(callback)) {
            return;
        }
        // The new angle is the sum modulo 360: current 270 plus angle 180 gives 450 % 360 = 90;
        // Java's remainder keeps the dividend's sign, so 0 plus -90 sends -90.
        updatePage("rotate", (page.getRotate() + angle) % 360, callback);
    }

    /**
     * Replaces the page's vector (its drawing or web note); notify sends a feed.
     */
    @Override
    public void setNotification(String vector, boolean notify, ResultCallback<Void> callback) {
        if (missing(vector, "vector", callback)) {
            return;
        }
        updatePage("vector_data", vector, callback);
    }

    /**
     * Takes the page's editor for the current user.
     */
    @Override
    public void syncBinders(ResultCallback<Void> callback) {
        // client.getUserId() is read at call time, so the editor key carries whatever id the
        // client reports when this runs.
        updatePage("editor", client.getUserId(), callback);
    }

    /**
     * Releases the page's editor.
     */
    @Override
    public void leaveAll(ResultCallback<Void> callback) {
        updatePage("editor", "", callback);
    }

    /**
     * Looked up from the client by board, page and the key file on every call; it reads page
     * without a check, so callers run unbound() first.
     */
    private String signatureFileId() {
        return client.getStringValue(boardId(), page.getId(), "file");
    }

    private Parser<SignatureSigner> createdSigner() {
        return new Parser<SignatureSigner>() {
            @Override
            public SignatureSigner parse(ResponseData data) {
                // Shared by the three ways of adding a signer; a response without signee_id yields
                // null.
                String id = firstId(data, "signee_id");
                return id == null ? null : entity(new SignatureSigner(), boardId(), id);
            }
        };
    }

    private Request signeeRequest() {
        // Signers are created under the signature file's id rather than the page id.
        return newRequest("CREATE_SIGNEE", boardId(), signatureFileId());
    }

    /**
     * Adds a signer of the page's signature file by name, email or user id.
     */
    @Override
    public void getBinder(String signee, ResultCallback<SignatureSigner> callback) {
        if (unbound(callback) || missing(signee, "signee", callback)) {
            return;
        }
        Request req = signeeRequest();
        // The single string goes under name whatever form it takes.
        req.addDataItem("name", signee);
        send(req, callback, createdSigner());
    }

    /**
     * Adds the user as a signer of the page's signature file.
     */
    @Override
    public void createBinder(User2 signee, ResultCallback<SignatureSigner> callback) {
        if (unbound(callback) || missing(signee, "signee", callback)) {
            return;
        }
        Request req = signeeRequest();
        req.addDataItem("user_id", signee.getId());
        send(req, callback, createdSigner());
    }

    @Override
    public void createBinderFromJson(JSONArray signees, ResultCallback<SignatureSigner> callback) {
        if (unbound(callback) || missing(signees, "signees", callback)) {
            return;
        }
        Request req = signeeRequest();
        // The whole array is sent as one item; the parser still returns one signer, built from the
        // first signee_id in the response.
        req.addDataItem("signees", signees);
        send(req, callback, createdSigner());
    }

    private Request updateSigner(SignatureSigner signer) {
        return newRequest("UPDATE_SIGNEE", signer.getObjectId(), signer.getId());
    }

    @Override
    public void setBinderLocked(SignatureSigner signer, String claimId, boolean locked, ResultCallback<Void> callback) {
        if (missing(signer, "signer", callback)) {
            return;
        }
        // is_locked is always sent; claim_id only when given.
        Request req = updateSigner(signer);
        req.addDataItem("is_locked", locked);
        if (claimId != null) {
            req.addDataItem("claim_id", claimId);
        }
        send(req, callback);
    }

    @Override
    public void renameBinder(SignatureSigner signer, String title, String description, ResultCallback<Void> callback) {
        if (missing(signer, "signer", callback)) {
            return;
        }
        Request req = updateSigner(signer);
        // Neither value is checked, so nulls are added to the request as given.
        req.addDataItem("name", title);
        req.addDataItem("msg", description);
        send(req, callback);
    }

    @Override
    public void deleteBinder(SignatureSigner signer, ResultCallback<Void> callback) {
        if (missing(signer, "signer", callback)) {
            return;
        }
        send(newRequest("DELETE_SIGNEE", signer.getObjectId(), signer.getId()), callback);
    }

    @Override
    public void updateViewTime(SignatureSigner signer, ResultCallback<Void> callback) {
        if (missing(signer, "signer", callback)) {
            return;
        }
        Request req = updateSigner(signer);
        // Device clock in epoch milliseconds, taken when the request is built.
        req.addDataItem("view_time", System.currentTimeMillis());
        send(req, callback);
    }

    /**
     * Makes a to-do of the page comment: name, assignees, note and due time.
     */
    @Override
    public void updateTask(String todo, List<String> assignees, String message, long dueAt, final PostEntity post,
                           ResultCallback<PostEntity> callback) {
        // The page is checked because boardId() addresses the request, even though no page id is
        // sent.
        if (unbound(callback) || missing(todo, "todo", callback)) {
            return;
        }
        // A null page id creates the to-do under the board; a given post is linked through
        // base_object.
        Request req = newRequest("CREATE_TODO", boardId(), null);
        req.addDataItem("name", todo);
        if (assignees != null) {
            req.addDataItem("assignees", assignees);
        }
        if (message != null) {
            req.addDataItem("note", message);
        }
        // A dueAt of zero or below means no due date and is left out.
        if (dueAt > 0) {
            req.addDataItem("due_date", dueAt);
        }
        if (post != null) {
            req.addDataItem("base_object", post.getId());
        }
        send(req, callback, new Parser<PostEntity>() {
            @Override
            public PostEntity parse(ResponseData data) {
                String id = firstId(data, "todo_id");
                return id == null ? null : entity(new PostEntity(), boardId(), id);
            }
        });
    }

    @Override
    public void cleanup() {
        // Unsubscribes first so no further results arrive, then drops the listener so any late
        // ones are ignored, then empties both maps; page stays set.
        cancelSubscriptions();
        listener = null;
        elements.clear();
        positions.clear();
    }
}
