/*
 * Each subscribe method cancels its earlier subscription of the same kind through the stored
 * request id, then opens a new one on a list request for the bound binder. Its onExecute hands the
 * first full list to the callback. Its onResponse sorts each later change against that kind's map
 * into added, updated and deleted, and passes them to a listener. Public links go through viewUrl,
 * which reports to a PreviewCallback rather than a ResultCallback. Every other call builds one
 * request and sends it with send. init must come before any call that needs the bound binder;
 * otherwise unbound reports "board" through the callback and nothing is sent.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The folders, files, pages and signature files of one binder bound by init, and their public
 * links. The subscribe calls hand the callback a folder's list and keep the listeners told of its
 * changes (folders and files to the items listener, signature files to the files listener); the
 * other calls send one request each.
 */
public class PublicLinkInteractorImpl extends RequestInteractor implements SignatureInteractor2 {
    /**
     * Log tag; only viewUrl logs with it.
     */
    private static final String TAG = "PublicLinkInteractorImpl";

    /**
     * Set by init and read at call time by boardId and the makers. Methods that need it run
     * unbound first, so boardId is not reached with no binder bound.
     */
    private Board board;
    private SignatureItemsListener itemsListener;
    private SignatureFilesListener filesListener;
    /**
     * Request ids of the live subscriptions, one per list kind. Each subscribe method unsubscribes
     * the stored id before replacing it, so at most one subscription per kind stays open. cleanup
     * cancels all three.
     */
    private String foldersRequestId;
    private String filesRequestId;
    private String signaturesRequestId;
    /**
     * Maps keyed by entity id, one per kind. The same map is handed to entities for the first list
     * and to sortRows for later changes, so both go through one map. checkFolderName also parses
     * into folders.
     */
    private final Map<String, BinderFolder> folders = new HashMap<>();
    private final Map<String, BinderFile> files = new HashMap<>();
    private final Map<String, SignatureFile> signatureFiles = new HashMap<>();

    /**
     * Each maker builds an entity under the binder bound at the moment make runs, not the one
     * bound when the maker was created.
     */
    private final Maker<BinderFolder> folderMaker = new Maker<BinderFolder>() {
        @Override
        public BinderFolder make(String id) {
            return entity(new BinderFolder(), boardId(), id);
        }
    };

    private final Maker<BinderFile> fileMaker = new Maker<BinderFile>() {
        @Override
        public BinderFile make(String id) {
            return entity(new BinderFile(), boardId(), id);
        }
    };

    private final Maker<SignatureFile> signatureFileMaker = new Maker<SignatureFile>() {
        @Override
        public SignatureFile make(String id) {
            return entity(new SignatureFile(), boardId(), id);
        }
    };

    /**
     * Dereferences board without a check, so callers must have passed unbound, or the board check
     * in viewUrl, first.
     */
    private String boardId() {
        return board.getObjectId();
    }

    /**
     * A null board and a board with a null object id are both treated as missing and reported
     * under the name "board".
     */
    private boolean unbound(ResultCallback<?> callback) {
        return missing(board == null ? null : board.getObjectId(), "board", callback);
    }

    /**
     * A null folder gives a null folder id, which the list requests take as the binder's top
     * level.
     */
    private static String folderId(BinderFolder folder) {
        return folder == null ? null : folder.getId();
    }

    @Override
    public void init(Board binder, SignatureItemsListener itemsListener, SignatureFilesListener filesListener) {
        this.board = binder;
        this.itemsListener = itemsListener;
        this.filesListener = filesListener;
    }

    /**
     * Replaces only the items listener; the files listener stays as init set it. Open
     * subscriptions read the field on each change, so the new listener hears the next change
     * without subscribing again.
     */
    @Override
    public void setListener(SignatureItemsListener itemsListener) {
        this.itemsListener = itemsListener;
    }

    /**
     * The sub folders of the folder (the binder's top folders for null); the items listener then
     * hears that list's changes.
     */
    @Override
    public void subscribeSubFolders(BinderFolder folder, final ResultCallback<List<BinderFolder>> callback) {
        if (unbound(callback)) {
            return;
        }
        // Without this, the old subscription would keep running with no stored id left for cleanup
        // to cancel.
        unsubscribe(foldersRequestId);
        foldersRequestId = subscribe(listRequest(boardId(), folderId(folder), "folders"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                // Only the first full list reaches the callback; the items listener is not called
                // here.
                complete(response, callback, new Parser<List<BinderFolder>>() {
                    @Override
                    public List<BinderFolder> parse(ResponseData data) {
                        return entities(rows(data, "folders"), folders, folderMaker);
                    }
                });
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<BinderFolder> added = new ArrayList<>();
                List<BinderFolder> updated = new ArrayList<>();
                List<BinderFolder> deleted = new ArrayList<>();
                // A failed update is dropped: nothing reaches the cache map or the listener.
                if (!response.isSuccess()) {
                    return;
                }
                sortRows(rows(response.getData(), "folders"), folders, folderMaker, added, updated, deleted);
                // Read once, so all notifications for one change go to the same listener even if
                // setListener replaces it meanwhile.
                SignatureItemsListener l = itemsListener;
                if (l == null) {
                    return;
                }
                // Each call is made only when its list is non-empty, always in the order added,
                // updated, deleted. For example, one new folder and two renamed ones give
                // onFoldersAdded with one entry, then onFoldersUpdated with two, and no delete
                // call.
                if (!added.isEmpty()) {
                    l.onFoldersAdded(added);
                }
                if (!updated.isEmpty()) {
                    l.onFoldersUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    l.onFoldersDeleted(deleted);
                }
            }
        });
    }

    /**
     * The files of the folder (the binder's top files for null); the items listener then hears
     * that list's changes.
     */
    @Override
    public void subscribeSubFiles(BinderFolder folder, final ResultCallback<List<BinderFile>> callback) {
        if (unbound(callback)) {
            return;
        }
        // Same replace-then-subscribe step as for folders, with its own request id, so folder and
        // file subscriptions can be open at the same time.
        unsubscribe(filesRequestId);
        filesRequestId = subscribe(listRequest(boardId(), folderId(folder), "files"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                complete(response, callback, new Parser<List<BinderFile>>() {
                    @Override
                    public List<BinderFile> parse(ResponseData data) {
                        return entities(rows(data, "files"), files, fileMaker);
                    }
                });
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<BinderFile> added = new ArrayList<>();
                List<BinderFile> updated = new ArrayList<>();
                List<BinderFile> deleted = new ArrayList<>();
                if (!response.isSuccess()) {
                    return;
                }
                sortRows(rows(response.getData(), "files"), files, fileMaker, added, updated, deleted);
                SignatureItemsListener l = itemsListener;
                if (l == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    l.onBinderFilesAdded(added);
                }
                if (!updated.isEmpty()) {
                    l.onBinderFilesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    l.onBinderFilesDeleted(deleted);
                }
            }
        });
    }

    /**
     * The signature files of the binder; the files listener then hears their changes.
     */
    @Override
    public void subscribeSignatureFiles(final ResultCallback<List<SignatureFile>> callback) {
        if (unbound(callback)) {
            return;
        }
        unsubscribe(signaturesRequestId);
        // Signature files are always listed for the whole binder (folder id null), not per folder.
        signaturesRequestId = subscribe(listRequest(boardId(), null, "signature_files"), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                complete(response, callback, new Parser<List<SignatureFile>>() {
                    @Override
                    public List<SignatureFile> parse(ResponseData data) {
                        return entities(rows(data, "signature_files"), signatureFiles, signatureFileMaker);
                    }
                });
            }

            @Override
            public void onResponse(Response response, String requestId) {
                List<SignatureFile> added = new ArrayList<>();
                List<SignatureFile> updated = new ArrayList<>();
                List<SignatureFile> removed = new ArrayList<>();
                if (!response.isSuccess()) {
                    return;
                }
                sortRows(rows(response.getData(), "signature_files"), signatureFiles, signatureFileMaker, added, updated, removed);
                // Signature changes go to the files listener from init; setListener does not
                // affect this path.
                SignatureFilesListener l = filesListener;
                if (l == null) {
                    return;
                }
                if (!added.isEmpty()) {
                    l.onSignatureFilesAdded(added);
                }
                if (!updated.isEmpty()) {
                    l.onSignatureFilesUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    l.onSignatureFilesRemoved(removed);
                }
            }
        });
    }

    /**
     * A null list gives an empty list, so requests always carry the key, possibly empty. Ids keep
     * the order of the entities.
     */
    private static List<String> ids(List<? extends EntityBase> entities) {
        List<String> ids = new ArrayList<>();
        if (entities != null) {
            for (EntityBase entity : entities) {
                ids.add(entity.getId());
            }
        }
        return ids;
    }

    /**
     * Asks for the public view link of the folders, files and pages: onSuccess(view URL,
     * picture URL, download URL).
     */
    private void viewUrl(List<? extends EntityBase> folderList, List<? extends EntityBase> fileList,
                         List<? extends EntityBase> pageList, Long expireDays, final PreviewCallback callback) {
        // Checks board itself because PreviewCallback cannot go through missing. It reports 400
        // directly, and with a null callback it reports nothing. Unlike unbound, it does not check
        // the board's object id.
        if (board == null) {
            if (callback != null) {
                callback.onError(400, "<board> must not be empty");
            }
            return;
        }
        // All three id lists are always sent; kinds not asked for go as empty lists.
        Request req = newRequest("CREATE_PUBLIC_VIEW_URL", boardId(), null);
        req.addDataItem("folders", ids(folderList));
        req.addDataItem("files", ids(fileList));
        req.addDataItem("pages", ids(pageList));
        // Only shareEntity passes a value; the other public-link calls pass null and send no
        // expire_days.
        if (expireDays != null) {
            req.addDataItem("expire_days", expireDays);
        }
        Log.i(TAG, "viewUrl(), req={}", req);
        // Sent with client.sendRequest rather than send, because the three URL strings are read
        // straight from the response for onSuccess.
        client.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                // With no callback, as from shareEntity, the request is still sent but its result
                // and any error are ignored.
                if (callback == null) {
                    return;
                }
                ResponseData data = response.getData();
                // A success with no data is reported through onError with the response's own code
                // and message.
                if (response.isSuccess() && data != null) {
                    callback.onSuccess(data.getString("url"), data.getString("picture_url"), data.getString("download_url"));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * A null item gives an empty list. requestFolderViewUrl(null) therefore sends an empty folders
     * list, while deleteFile(null) fails in deleteFiles as missing "files".
     */
    private static <T> List<T> one(T item) {
        List<T> list = new ArrayList<>();
        if (item != null) {
            list.add(item);
        }
        return list;
    }

    @Override
    public void loadFolders(List<BinderFolder> folderList, PreviewCallback callback) {
        viewUrl(folderList, null, null, null, callback);
    }

    @Override
    public void requestFolderViewUrl(BinderFolder folder, PreviewCallback callback) {
        viewUrl(one(folder), null, null, null, callback);
    }

    @Override
    public void requestPublicViewUrl(BinderFile file, PreviewCallback callback) {
        viewUrl(null, one(file), null, null, callback);
    }

    @Override
    public void requestPublicViewUrls(List<BinderFile> fileList, List<Page> pages, PreviewCallback callback) {
        viewUrl(null, fileList, pages, null, callback);
    }

    /**
     * Makes a public link of the file that expires after the days given.
     */
    @Override
    public void shareEntity(BinderFile file, long expireDays) {
        // No callback is passed, so neither the link nor an error comes back to the caller. The
        // long is boxed into a non-null Long, so expire_days is always sent: 7 gives expire_days
        // 7.
        viewUrl(null, one(file), null, expireDays, null);
    }

    /**
     * Emails the public link of the folders, files and pages, with the message.
     */
    @Override
    public void emailPublicViewUrl(List<BinderFolder> folderList, List<BinderFile> fileList, List<Page> pages,
                                   List<String> emails, String message, ResultCallback<Void> callback) {
        // A null or empty email list is mapped to null, so missing reports both under "emails".
        if (unbound(callback) || missing(emails == null || emails.isEmpty() ? null : emails, "emails", callback)) {
            return;
        }
        Request req = newRequest("EMAIL_PUBLIC_VIEW_URL", boardId(), null);
        req.addDataItem("folders", ids(folderList));
        req.addDataItem("files", ids(fileList));
        req.addDataItem("pages", ids(pages));
        req.addDataItem("emails", emails);
        if (message != null) {
            req.addDataItem("message", message);
        }
        send(req, callback);
    }

    @Override
    public void createFolder(String name, BinderFolder parent, ResultCallback<BinderFolder> callback) {
        if (unbound(callback) || missing(name, "name", callback)) {
            return;
        }
        Request req = newRequest("CREATE_FOLDER", boardId(), null);
        // The parent becomes the request's folder id; without one, the folder is created at the
        // binder's top level.
        if (parent != null) {
            req.setFolderId(parent.getId());
        }
        req.addDataItem("name", name);
        send(req, callback, new Parser<BinderFolder>() {
            @Override
            public BinderFolder parse(ResponseData data) {
                // folderMaker builds a fresh entity from the returned id; a null id completes the
                // callback with null.
                String id = firstId(data, "folder_id");
                return id == null ? null : folderMaker.make(id);
            }
        });
    }

    @Override
    public void renameFolder(BinderFolder folder, String name, ResultCallback<Void> callback) {
        if (missing(folder, "folder", callback) || missing(name, "name", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_FOLDER", folder.getObjectId(), folder.getId());
        req.addDataItem("name", name);
        send(req, callback);
    }

    /**
     * Deletes the folder; recursive deletes what it holds too.
     */
    @Override
    public void deleteFolder(BinderFolder folder, boolean recursive, ResultCallback<Void> callback) {
        if (missing(folder, "folder", callback)) {
            return;
        }
        Request req = newRequest("DELETE_FOLDER", folder.getObjectId(), folder.getId());
        // is_recursive is always sent, so false is sent explicitly as well.
        req.addDataItem("is_recursive", recursive);
        send(req, callback);
    }

    /**
     * Completes with true when no sub folder of the parent has the name.
     */
    @Override
    public void checkFolderName(final String name, BinderFolder parent, final ResultCallback<Boolean> callback) {
        if (unbound(callback) || missing(name, "name", callback)) {
            return;
        }
        // The parent's folder list is fetched anew on each call rather than read from the folders
        // map.
        send(listRequest(boardId(), folderId(parent), "folders"), callback, new Parser<Boolean>() {
            @Override
            public Boolean parse(ResponseData data) {
                for (BinderFolder folder : entities(rows(data, "folders"), folders, folderMaker)) {
                    // Case is ignored: "Docs" against an existing "docs" gives false. A folder
                    // with a null name never matches, since equalsIgnoreCase(null) is false.
                    if (name.equalsIgnoreCase(folder.getName())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * The returned files are bound to the given binder id, not the bound one. copyFiles and
     * prepareSignatureFiles pass the target binder, so their results belong there. Null data gives
     * an empty list.
     */
    private Parser<List<BinderFile>> filesOf(final String boardId) {
        return new Parser<List<BinderFile>>() {
            @Override
            public List<BinderFile> parse(ResponseData data) {
                List<BinderFile> result = new ArrayList<>();
                List<String> ids = data == null ? null : stringList(data, "file_ids");
                if (ids != null) {
                    for (String id : ids) {
                        result.add(entity(new BinderFile(), boardId, id));
                    }
                }
                return result;
            }
        };
    }

    /**
     * Each row's "id" string is taken in row order; a row with no id adds a null entry.
     */
    private static List<String> stringList(ResponseData data, String key) {
        List<String> list = new ArrayList<>();
        for (ResponseData row : rows(data, key)) {
            list.add(row.getString("id"));
        }
        return list;
    }

    /**
     * Copies the files into the folder of the binder toBoardId under the names; suppressFeed
     * posts no feed, keepFolders keeps their folder structure.
     */
    @Override
    public void copyFiles(List<BinderFile> fileList, String toBoardId, BinderFolder folder, List<String> names,
                          boolean suppressFeed, boolean keepFolders, ResultCallback<List<BinderFile>> callback) {
        // A null or empty list is reported as missing "files". The source binder is taken from the
        // first file's object id alone, so all files are sent as if they came from that binder.
        if (missing(fileList == null || fileList.isEmpty() ? null : fileList, "files", callback)
                || missing(toBoardId, "toBoardId", callback)) {
            return;
        }
        Request req = newRequest("COPY_FILES", fileList.get(0).getObjectId(), null);
        req.addDataItem("to_board_id", toBoardId);
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        req.addDataItem("files", ids(fileList));
        if (names != null) {
            req.addDataItem("names", names);
        }
        // Both flags are always sent, false values included.
        req.addDataItem("supress_feed", suppressFeed);
        req.addDataItem("keep_folders", keepFolders);
        send(req, callback, filesOf(toBoardId));
    }

    /**
     * Moves the files into the folder of the binder under the names.
     */
    @Override
    public void moveFiles(List<BinderFile> fileList, Board to, BinderFolder folder, List<String> names,
                          ResultCallback<Void> callback) {
        if (missing(fileList == null || fileList.isEmpty() ? null : fileList, "files", callback)
                || missing(to, "board", callback)) {
            return;
        }
        // As in copyFiles, the first file's object id names the source binder. Unlike copyFiles,
        // the callback gets no files back.
        Request req = newRequest("MOVE_FILES", fileList.get(0).getObjectId(), null);
        req.addDataItem("to_board_id", to.getObjectId());
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        req.addDataItem("files", ids(fileList));
        if (names != null) {
            req.addDataItem("names", names);
        }
        send(req, callback);
    }

    @Override
    public void movePages(List<Page> pages, String type, BinderFolder folder, ResultCallback<Void> callback) {
        if (missing(pages == null || pages.isEmpty() ? null : pages, "pages", callback)) {
            return;
        }
        // The first page's object id names the binder, and type is sent only when given.
        Request req = newRequest("MOVE_PAGES", pages.get(0).getObjectId(), null);
        req.addDataItem("pages", ids(pages));
        if (type != null) {
            req.addDataItem("type", type);
        }
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        send(req, callback);
    }

    /**
     * Makes signature files of the files in the folder of the binder.
     */
    @Override
    public void prepareSignatureFiles(List<BinderFile> fileList, Board binder, BinderFolder folder,
                                      ResultCallback<List<BinderFile>> callback) {
        if (missing(fileList == null || fileList.isEmpty() ? null : fileList, "files", callback)
                || missing(binder, "board", callback)) {
            return;
        }
        // The first file's object id is the source. The result files are bound to the target
        // binder through filesOf.
        Request req = newRequest("CREATE_SIGNATURE_FILES", fileList.get(0).getObjectId(), null);
        req.addDataItem("to_board_id", binder.getObjectId());
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        req.addDataItem("files", ids(fileList));
        send(req, callback, filesOf(binder.getObjectId()));
    }

    @Override
    public void deleteFile(BinderFile file, ResultCallback<Void> callback) {
        // A null file becomes an empty list, which deleteFiles reports as missing "files".
        deleteFiles(one(file), callback);
    }

    @Override
    public void deleteFiles(List<BinderFile> fileList, ResultCallback<Void> callback) {
        if (missing(fileList == null || fileList.isEmpty() ? null : fileList, "files", callback)) {
            return;
        }
        // One request deletes all the files, addressed to the binder of the first one.
        Request req = newRequest("DELETE_FILE", fileList.get(0).getObjectId(), null);
        req.addDataItem("files", ids(fileList));
        send(req, callback);
    }

    @Override
    public void renameFile(BinderFile file, String newName, ResultCallback<Void> callback) {
        if (missing(file, "file", callback) || missing(newName, "name", callback)) {
            return;
        }
        Request req = newRequest("UPDATE_FILE", file.getObjectId(), file.getId());
        req.addDataItem("name", newName);
        send(req, callback);
    }

    @Override
    public void cancelUpload(BinderFile file, ResultCallback<Void> callback) {
        if (missing(file, "file", callback)) {
            return;
        }
        // Only the file's own object id and id identify the upload to cancel.
        send(newRequest("CANCEL_UPLOAD_FILE", file.getObjectId(), file.getId()), callback);
    }

    @Override
    public void cleanup() {
        // Cancels all three subscriptions and clears their ids. Listeners are dropped, so no later
        // change reaches them. board stays bound, so a new subscribe works without calling init
        // again.
        unsubscribe(foldersRequestId);
        unsubscribe(filesRequestId);
        unsubscribe(signaturesRequestId);
        foldersRequestId = null;
        filesRequestId = null;
        signaturesRequestId = null;
        itemsListener = null;
        filesListener = null;
    }
}
