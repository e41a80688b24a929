/*
 * Tracks the files and pages of one bound board through the client's subscription API and relays
 * changes to a signature listener. signDocument must be called first, because every request reads
 * the board's object id. retrieveSignatures and retrieveSignatureFields each open a subscription
 * under a fresh id kept in the shared requestId field, so starting either one cancels the other.
 * The first reply becomes cached entities passed to the callback. Later file-list updates are
 * sorted into added, updated and deleted groups for the listener. setSignatureEnabled and
 * sendSignatureRequest are one-shot requests answered only through their callbacks.
 */
package com.belrazo.binder.model.interactor;

import org.apache.commons.lang3.StringUtils;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DocumentPageInteractor implements SignatureInteractor {
    private final static String TAG = DocumentPageInteractor.class.getSimpleName();
    /**
     * The client is taken from SessionManager once, when the interactor is constructed, and is
     * used for every request and subscription.
     */
    private ApiClient client = SessionManager.getClient();

    private Board document;
    /**
     * Receives batched change events from handleFilesUpdate; when it is null, updates still
     * refresh the caches but nobody is notified.
     */
    private SignatureInteractor2.SignatureListener listener;

    /**
     * Keyed by file id, so a file from the initial list and the same file named in a later update
     * event are one object; DELETE removes entries and ADD reuses an existing one.
     */
    private Map<String, BinderFile> fileCache = new HashMap<>(); // id<>file
    /**
     * Keyed by page id with the same reuse rules as fileCache, so page events and the initial page
     * list share instances.
     */
    private Map<String, Page> pageCache = new HashMap<>(); // id<>page

    /**
     * Id of the single active subscription, shared by both retrieve methods; null or empty means
     * none is active.
     */
    private String requestId;

    /**
     * Turns the initial file-list reply, an array of ids under "data", into BinderFile objects in
     * reply order, creating and caching any id not seen before. A null reply only logs and never
     * invokes the callback; a missing id array yields an empty list on success; a non-success
     * status goes to onError.
     */
    private void handleFilesResponse(Response resp, ResultCallback<List<EntityBase>> callback) {
        if (resp == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<EntityBase> files = new ArrayList<>();
            String[] fileIds = resp.getStringArray("data");
            if (fileIds != null) {
                for (String id : fileIds) {
                    BinderFile file = fileCache.get(id);
                    if (file == null) {
                        file = new BinderFile();
                        file.setId(id);
                        file.setObjectId(document.getObjectId());
                        fileCache.put(id, file);
                    }
                    files.add(file);
                }
            }

            if (callback != null) {
                callback.onCompleted(files);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    private void handleFilesUpdate(Response resp) {
        if (resp == null) {
            Log.w(TAG, "handlePagesUpdate(), no response content!");
            return;
        }
        Log.d(TAG, "handlePagesUpdate(),  response = {}", resp);
        // Each list stays null until its first entry, so the listener calls below are skipped for
        // operations that did not occur in this reply.
        List<BinderFile> added = null, updated = null, deleted = null;
        List<Page> createdPages = null, updatedPages = null, deletedPages = null;
        if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = resp.getContent();
            if (data != null) {
                List<ResponseData> list = data.getChildren("files");
                if (list != null) {
                    // Each entry carries a file id and an operation name; page operations read
                    // their own page_id instead, and unrecognised operations are ignored.
                    for (ResponseData item : list) {
                        String id = item.getString("id");
                        String opt = item.getString("operation");
                        if ("ADD".equals(opt)) {
                            BinderFile file = fileCache.get(id);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(id);
                                file.setObjectId(document.getObjectId());
                                fileCache.put(id, file);
                            }
                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(file);
                        } else if ("UPDATE".equals(opt)) {
                            // An UPDATE for a file not in the cache is dropped entirely, including
                            // its event, since there is no object to change.
                            BinderFile file = fileCache.get(id);
                            if (file != null) {
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(file);

                                ResponseData event = item.getChild("event");
                                if (event != null) {
                                    String name = event.getString("name");
                                    // Upload states are mapped onto the file's convert-status
                                    // code; UPLOADING also copies the reported progress and DONE
                                    // forces progress to 100. Any other upload state leaves the
                                    // file unchanged, although it is still reported as updated.
                                    if ("FILE_UPLOAD".equals(name)) {
                                        String status = event.getString("upload_status");
                                        if ("UPLOADING".equals(status)) {
                                            float progress = (float) event.getDouble("progress");
                                            file.setConvertStatus(10);
                                            file.setProgress(progress);
                                        } else if ("DONE".equals(status)) {
                                            file.setConvertStatus(30);
                                            file.setProgress(100);
                                        } else if ("ERROR".equals(status)) {
                                            file.setConvertStatus(40);
                                        } else if ("CONVERT_INVALID_PASSWORD".equals(status)) {
                                            file.setConvertStatus(80);
                                        }
                                    } else if ("FILE_CONVERT_STATUS_CHANGED".equals(name)) {
                                        int status = event.getInt("file_convert_status");
                                        file.setConvertStatus(status);
                                    }
                                }
                            }
                        } else if ("DELETE".equals(opt)) {
                            // remove returns the cached instance, so only files the cache knew
                            // about are reported as deleted; a DELETE for an unknown id is silent.
                            BinderFile file = fileCache.remove(id);
                            if (file != null) {
                                if (deleted == null) {
                                    deleted = new ArrayList<>();
                                }
                                deleted.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(opt)) {
                            String pid = item.getString("page_id");
                            Page page = pageCache.get(pid);
                            if (page == null) {
                                page = new Page();
                                page.setId(pid);
                                page.setObjectId(document.getObjectId());
                                pageCache.put(pid, page);
                            }
                            if (createdPages == null) {
                                createdPages = new ArrayList<>();
                            }
                            createdPages.add(page);
                        } else if ("PAGE_UPDATE".equals(opt)) {
                            String pid = item.getString("page_id");
                            Page page = pageCache.get(pid);
                            if (page != null) {
                                if (updatedPages == null) {
                                    updatedPages = new ArrayList<>();
                                }
                                updatedPages.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(opt)) {
                            String pid = item.getString("page_id");
                            // Removing from the cache here means a later PAGE_UPDATE for this id
                            // is ignored until the page is created again.
                            Page page = pageCache.remove(pid);
                            if (page != null) {
                                if (deletedPages == null) {
                                    deletedPages = new ArrayList<>();
                                }
                                deletedPages.add(page);
                            }
                        }
                    }
                }
            }

            // Notifications need both a listener and content, and they fire in a fixed order: the
            // two order flags first, then file additions, updates and deletions, then page
            // creations, updates and deletions. For example, a reply with one ADD and one DELETE
            // gives onBinderFilesAdded with one file, then onBinderFilesDeleted with one file.
            if (listener != null && data != null) {
                if (data.getBoolean("file_order_update")) {
                    // A file-order change is reported as a folder update with a null folder
                    // argument.
                    listener.onFolderUpdated(null);
                }

                if (data.getBoolean("page_order_update")) {
                    listener.onSignaturesCleared();
                }

                if (added != null && !added.isEmpty()) {
                    listener.onBinderFilesAdded(added);
                }

                if (updated != null && !updated.isEmpty()) {
                    listener.onBinderFilesUpdated(updated);
                }

                if (deleted != null && !deleted.isEmpty()) {
                    listener.onBinderFilesDeleted(deleted);
                }

                if (createdPages != null && !createdPages.isEmpty()) {
                    listener.onPagesAdded(createdPages);
                }

                if (updatedPages != null && !updatedPages.isEmpty()) {
                    listener.onPagesUpdated(updatedPages);
                }

                if (deletedPages != null && !deletedPages.isEmpty()) {
                    listener.onPagesDeleted(deletedPages);
                }
            }
        }
    }

    /**
     * Builds the initial page list from the "pages" children, reusing cached Page objects by id,
     * with the same null-reply, empty and error handling as handleFilesResponse.
     */
    private void handlePagesResponse2(Response resp, ResultCallback<List<Page>> callback) {
        if (resp == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<Page> pages = new ArrayList<>();
            ResponseData data = resp.getContent();
            if (data != null) {
                List<ResponseData> list = data.getChildren("pages");
                if (list != null) {
                    for (ResponseData item : list) {
                        String id = item.getString("id");
                        Page page = pageCache.get(id);
                        if (page == null) {
                            page = new Page();
                            page.setId(id);
                            page.setObjectId(document.getObjectId());
                            pageCache.put(id, page);
                        }
                        pages.add(page);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(pages);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    private void handlePagesError(Response resp) {
        if (resp == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {

        }
    }

    /**
     * Detaches the handler of the current subscription and clears requestId; with no active
     * subscription it has no effect.
     */
    private void cancelRequest() {
        if (!StringUtils.isEmpty(requestId)) {
            client.removeSubscribeListener(requestId);
            requestId = null;
        }
    }

    /**
     * Sends a one-off SET_LOCAL_MODE request carrying the flag under is_local_mode; requestId is
     * not touched, so an active subscription continues. Success completes the callback with null.
     */
    @Override
    public void setSignatureEnabled(boolean enabled, ResultCallback<Void> callback) {
        Request request = new Request("SET_LOCAL_MODE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(document.getObjectId());
        request.addDataItem("is_local_mode", enabled);

        Log.i(TAG, "setLocalMode(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String s) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Replaces any active subscription with one on the board's files property, scoped to the
     * folder's id when a folder is given. The first reply reaches the callback through
     * handleFilesResponse; later ones go to handleFilesUpdate, which notifies the listener.
     */
    @Override
    public void retrieveSignatures(BinderFolder folder, final ResultCallback<List<EntityBase>> callback) {
        cancelRequest();
        Request request = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The handler is registered under the new id before subscribe is called, so responses
        // tagged with that id already have a handler.
        client.setSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response resp, String correlation) {
                handleFilesResponse(resp, callback);
            }

            @Override
            public void onUpdate(Response resp, String correlation) {
                handleFilesUpdate(resp);
            }

            // Plain responses on this subscription are handled exactly like updates.
            public void onResponse(Response resp, String correlation) {
                onUpdate(resp, correlation);
            }
        });

        request.setRequestId(requestId);
        if (folder != null) {
            request.setItemId(folder.getId());
        }
        request.setObjectId(document.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "files");

        Log.i(TAG, "subscribePages(), req={}", request);
        client.subscribe(request);
    }

    @Override
    public void sendSignatureRequest(String title, List<String> recipientIds, final ResultCallback<TodoItem2> callback) {
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        Request request = new Request("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(document.getObjectId());
        request.addDataItem("name", title);
        if (recipientIds != null && !recipientIds.isEmpty()) {
            request.addDataItem("mentioned_user_ids", recipientIds);
        }

        Log.i(TAG, "createTodo(), req={}", request);
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String s) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    TodoItem2 todo = null;
                    ResponseData data = response.getContent();
                    if (data != null) {
                        String id = data.getString("todo_id");
                        todo = new TodoItem2();
                        todo.setId(id);
                        todo.setObjectId(document.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(todo);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Ends only the active subscription; the cached files and pages and the bound board remain.
     */
    @Override
    public void cleanup() {
        cancelRequest();
    }

    /**
     * Binds the board and listener without sending anything; this must come before the other
     * calls, which all read document.
     */
    @Override
    public void signDocument(Board document, SignatureInteractor2.SignatureListener listener) {
        this.document = document;
        this.listener = listener;
    }

    /**
     * Replaces any active subscription with one on the pages property of the given signature file,
     * and its first reply feeds handlePagesResponse2. A null file only logs, keeps the current
     * subscription and never calls the callback.
     */
    @Override
    public void retrieveSignatureFields(SignatureFile file, final ResultCallback<List<Page>> callback) {
        if (file == null) {
            Log.w(TAG, "subscribePages: no signature file");
            return;
        }

        cancelRequest();
        Request request = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        client.setSubscribeListener(requestId, new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response resp, String correlation) {
                handlePagesResponse2(resp, callback);
            }

            @Override
            public void onUpdate(Response resp, String correlation) {
                handlePagesError(resp);
            }

            public void onResponse(Response resp, String correlation) {
                onUpdate(resp, correlation);
            }
        });

        request.setRequestId(requestId);
        request.setItemId(file.getId());
        request.setObjectId(document.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "pages");

        Log.i(TAG, "subscribePages(), req={}", request);
        client.subscribe(request);
    }
}
