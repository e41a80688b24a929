/*
 * Creates binder files by sending requests through a shared ApiClient, one method per kind of
 * content: note, web, url, geo location, image and whiteboard files, plus two uploads of original
 * files that first fetch an upload id pair synchronously. The board stored by removeMessage
 * supplies the binder id for each request, and the send methods throw IllegalStateException until
 * it is set. When a content-filter listener is set and the caller passed no ChatContent, a sender
 * describes the file by size and extension, asks the listener, and on approval calls itself again
 * with that description, so the second pass skips the check; a denial reports error 403. Each
 * request's reply goes through handleFileResponse, which turns it into a BinderFile, an error code
 * or a file-descriptor notice.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.Response.ResponseStatus;
import com.belrazo.isdk.protocol.ResponseData;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep the target board and the filter listener between calls; both are plain fields
 * that each method reads at the moment it runs, not when it was first called.
 */
public class ChatFileInteractor implements ChatInteractor {
    private final static String TAG = "ChatFileInteractor";

    /**
     * Obtained once from SessionManager when the interactor is built, so every request of this
     * instance, including isSelfOwned checks and sendSyncRequest, goes through the same client.
     */
    private ApiClient client = SessionManager.getApiClient();
    /**
     * Board whose object id becomes the binder id of every request and of each BinderFile built in
     * handleFileResponse; null until removeMessage stores one.
     */
    private Board binder;
    /**
     * When non-null, sends that carry no ChatContent are held back until this listener answers
     * through ChatContentFilter.handle; after cleanup clears it, requests go out without that
     * step.
     */
    private OnChatContentFilteredListener contentFilteredListener;

    @Override
    public void removeMessage(Board entity) {
        // Only stores the board; later requests and created files take their binder id from it,
        // and storing null makes the send methods throw again.
        binder = entity;
    }

    @Override
    public void cleanup() {
        // Dropping the listener turns off the content check for later sends; a decision already
        // pending can still run its ChatContentFilter, since that filter captured every argument
        // it needs to re-call the sender.
        contentFilteredListener = null;
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        // Replaces any earlier listener; only sends made after this call are checked by the new
        // one.
        contentFilteredListener = listener;
    }

    /**
     * Sends a CREATE_FILE request of type "note" carrying the path, optional thumbnail and
     * background paths, dimensions and media length; the outcome reaches the caller only through
     * callback, as the method returns nothing.
     */
    @Override
    public void sendMessage(final BinderFolder folder, final String path, final String name, final long width, final long height, final String backgroundPath, final String thumbnailPath, final long mediaLength, final boolean suppressFeed, final ChatContent content, final ResultCallback<BinderFile> callback) {
        // Checked before the path, so a missing board is reported even when the path is also
        // empty.
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Check if the file is valid.
        ChatContentImpl fileContent = null;
        // The content argument works as a marker: null means the file has not been checked yet,
        // non-null means a filter already approved it, so the approved re-call falls through to
        // building the request.
        if (contentFilteredListener != null && content == null) {
            fileContent = new ChatContentImpl();
            fileContent.setType(ChatContent.ChatContentType.File);
            try {
                // A missing or unreadable file makes sizeOf throw; the throwable is printed and
                // setSize is skipped, so the listener still receives the type and extension.
                fileContent.setSize(FileUtils.sizeOf(new File(path)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // getExtension takes the text after the last dot of the final name, for example
            // "clips/a.b.mp4" gives "mp4", and gives an empty string when the name has no dot.
            fileContent.setExtension(FilenameUtils.getExtension(path));
            final ChatContent filtered = fileContent;
            // Whether and when handle runs is up to the listener; until it runs, nothing is sent
            // and callback is not called.
            contentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                @Override
                public void handle(boolean allowed) {
                    Log.i(TAG, "createVideoFile(), result={}", allowed);
                    if (allowed) {
                        // Re-enters with the built content as the content argument, so this second
                        // pass skips the filter block and builds the request from the same
                        // arguments.
                        sendMessage(folder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, suppressFeed, filtered, callback);
                    } else {
                        if (callback != null) {
                            // A denial is reported as code 403 with a fixed message; with a null
                            // callback the denial is silent.
                            callback.onError(403, "file not allowed");
                        }
                    }
                }
            });
            // Returning here keeps the first pass from sending; only the re-call from handle
            // sends.
            return;
        }

        Request req = new Request("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        // The flag is set only when isSelfOwned returns true for this binder id and is otherwise
        // left at the Request default.
        if (client.isSelfOwned(binder.getObjectId())) {
            req.setSelfOwned(true);
        }
        // The note, image and both upload requests ask for an acknowledgement; the web, url, geo
        // location and whiteboard requests do not set it.
        req.setRequireAck(true);

        req.put("type", "note");
        req.put("path", path);
        // A null name is sent as an empty string, so the name key is present in this request.
        req.put("name", (name == null) ? "" : name);
        // Thumbnail and background keys are added only for non-empty paths, while width, height
        // and media length are sent even when zero.
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.put("thumbnail_path", thumbnailPath);
        }
        if (StringUtils.isNotEmpty(backgroundPath)) {
            req.put("background_path", backgroundPath);
        }
        req.put("width", width);
        req.put("height", height);
        req.put("media_length", mediaLength);

        if (folder != null) {
            req.setFolderId(folder.getId());
        }

        // The suppress flag travels under the key "supress_feed" in every sender here, so a change
        // to that key has to be made in all of them.
        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createClipFile(), req={}", req);
        // The Response from sendRequest is dropped here; handleFileResponse is the only route back
        // to the caller, and the err string is not passed on.
        client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String err) {
                handleFileResponse(resp, callback);
            }

        });
    }

    /**
     * Sends a CREATE_FILE request of type "web" with the path, name and optional folder, after the
     * same filter step as sendMessage; no acknowledgement is requested.
     */
    @Override
    public void sendPagedMessage(final BinderFolder folder, final String path, final String name, final int width, final int height, final String thumbnailPath, final boolean suppressFeed, final ChatContent content, final ResultCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Check if the file is valid.
        ChatContentImpl fileContent = null;
        // Same gate as sendMessage: a null content with a listener present diverts to the filter,
        // and the method returns without sending.
        if (contentFilteredListener != null && content == null) {
            fileContent = new ChatContentImpl();
            fileContent.setType(ChatContent.ChatContentType.File);
            try {
                fileContent.setSize(FileUtils.sizeOf(new File(path)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            fileContent.setExtension(FilenameUtils.getExtension(path));
            final ChatContent filtered = fileContent;
            contentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                @Override
                public void handle(boolean allowed) {
                    Log.i(TAG, "createWebNote(), result={}", allowed);
                    if (allowed) {
                        // The approved re-call passes the built content, so the filter block is
                        // skipped on that pass.
                        sendPagedMessage(folder, path, name, width, height, thumbnailPath, suppressFeed, filtered, callback);
                    } else {
                        if (callback != null) {
                            callback.onError(403, "file not allowed");
                        }
                    }
                }
            });
            return;
        }

        Request req = new Request("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.isSelfOwned(binder.getObjectId())) {
            req.setSelfOwned(true);
        }

        req.put("type", "web");
        req.put("path", path);
        req.put("name", (name == null) ? "" : name);
        if (folder != null) {
            req.setFolderId(folder.getId());
        }

        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createWebNote(), req={}", req);
        client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String err) {
                handleFileResponse(resp, callback);
            }

        });
    }

    /**
     * Creates a link entry of type "url" with no filter step, so the listener is never consulted
     * here, and returns the Response of sendRequest to the caller.
     */
    @Override
    public Response sendTextMessage(BinderFolder folder, String url, String name, boolean suppressFeed, ResultCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // Throws for null and for "", but a blank string such as " " passes StringUtils.isEmpty
        // and is sent.
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }

        Request req = new Request("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.isSelfOwned(binder.getObjectId())) {
            req.setSelfOwned(true);
        }

        req.put("type", "url");
        req.put("url", url);
        // Unlike the other senders, which send "" for a null name, this one leaves name out of the
        // request when StringUtils.isEmpty accepts it.
        if (!StringUtils.isEmpty(name)) {
            req.put("name", name);
        }

        if (folder != null) {
            req.setFolderId(folder.getId());
        }

        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createUrlFile(), req={}", req);
        // The Response from sendRequest becomes this method's return value.
        return client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String err) {
                handleFileResponse(resp, callback);
            }
        });
    }

    /**
     * Uploads a content Uri through UPLOAD_ORIGINAL_FILE in two steps, a synchronous
     * GET_UPLOAD_FEED_ID request for an id pair and then the upload itself; it returns null when
     * the ids did not come back.
     */
    @Override
    public Response sendAttachment(final BinderFolder folder, final Uri uri, final String name, final boolean suppressFeed, final ChatContent content, final ResultCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (uri == null) {
            throw new IllegalArgumentException("invalid uri!");
        }

        // FileInfo built from the Uri supplies the size and name for the filter, since a Uri gives
        // no file path for FileUtils to measure.
        final FileInfo fileInfo = FileInfo.fromUri(SessionManager.getContext(), uri);
        Log.i(TAG, "uploadResourceFile: fileInfo={}", fileInfo);

        // Check if the file is valid.
        if (contentFilteredListener != null && content == null) {
            ChatContentImpl fileContent = new ChatContentImpl();
            fileContent.setType(ChatContent.ChatContentType.File);
            try {
                // Size comes from fileInfo; a throw here is printed and setSize is skipped, as in
                // the path-based senders.
                fileContent.setSize(fileInfo.getSize());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The extension is taken from the name in FileInfo, for example "report.pdf" gives
            // "pdf".
            fileContent.setExtension(FilenameUtils.getExtension(fileInfo.getName()));
            final ChatContent filtered = fileContent;
            // Holds the Response of the approved re-call so the first pass can return it; it only
            // holds a value if the listener called handle before onChatContentFiltered returned.
            final AtomicReference<Response> result = new AtomicReference<>(null);
            contentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                @Override
                public void handle(boolean allowed) {
                    Log.i(TAG, "uploadResourceFile(), result={}", allowed);
                    if (allowed) {
                        Response resp = sendAttachment(folder, uri, name, suppressFeed, filtered, callback);
                        result.set(resp);
                    } else {
                        if (callback != null) {
                            callback.onError(403, "file not allowed");
                        }
                    }
                }
            });
            // When the listener answers later, or denies, this returns null even though a request
            // may still be sent afterwards.
            return result.get();
        }

        ChatOption option = new ChatOption();
        // Fills option.key and option.value from a synchronous request; both stay null if the
        // reply is not SUCCESS or carries no data.
        generateUploadFileFeed(option);
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", option.key, option.value);
        // Both ids must be non-empty; if either is missing no upload is attempted and callback is
        // never called.
        if (!TextUtils.isEmpty(option.key) && !TextUtils.isEmpty(option.value)) {
            Request req = new Request("UPLOAD_ORIGINAL_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(binder.getObjectId());
            req.setRequireAck(true);

            req.put("path", uri.toString());
            req.put("name", (name == null) ? "" : name);
            // option.key holds the upload feed id and option.value the upload file id, as
            // generateUploadFileFeed sets them.
            req.put("upload_id", option.key);
            req.put("upload_file_id", option.value);
            if (folder != null) {
                req.setFolderId(folder.getId());
            }

            req.putBoolean("supress_feed", suppressFeed);
            // The path is a content Uri string, not a file path. This flag matches the fd handling
            // in handleFileResponse, where a PENDING response with "fd" reaches
            // FileUploadCallback.onFileDescriptorCompleted.
            req.putBoolean("use_file_descriptor", true);
            Log.i(TAG, "uploadResourceFile(), req={}", req);
            return client.sendRequest(req, new ResponseCallback() {
                @Override
                public void onResponse(Response resp, String err) {
                    handleFileResponse(resp, callback);
                }

            });
        } else {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            // Null here means the upload ids were missing and no request was sent.
            return null;
        }
    }

    /**
     * Creates a "geo_location" file with extras attached as tags; after the filter step it returns
     * the Response of sendRequest, or the re-call's Response when the listener answers before
     * returning.
     */
    @Override
    public Response sendMessageWithExtras(final BinderFolder folder, final String path, final String name, final long width, final long height, final String thumbnailPath, Map<String, String> extras, final boolean suppressFeed, final ChatContent content, final ResultCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Check if the file is valid.
        ChatContentImpl fileContent = null;
        if (contentFilteredListener != null && content == null) {
            fileContent = new ChatContentImpl();
            fileContent.setType(ChatContent.ChatContentType.File);
            try {
                fileContent.setSize(FileUtils.sizeOf(new File(path)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            fileContent.setExtension(FilenameUtils.getExtension(path));
            final ChatContent filtered = fileContent;
            // As in sendAttachment, the re-call's Response is captured so the first pass can
            // return it.
            final AtomicReference<Response> result = new AtomicReference<>(null);
            contentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                @Override
                public void handle(boolean allowed) {
                    Log.i(TAG, "createLocationFile(), result={}", allowed);
                    if (allowed) {
                        Response resp = sendMessageWithExtras(folder, path, name, width, height, thumbnailPath, extras, suppressFeed, filtered, callback);
                        result.set(resp);
                    } else {
                        if (callback != null) {
                            callback.onError(403, "file not allowed");
                        }
                    }
                }
            });
            return result.get();
        }

        Request req = new Request("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.isSelfOwned(binder.getObjectId())) {
            req.setSelfOwned(true);
        }
        req.put("type", "geo_location");
        req.put("path", path);
        req.put("name", (name == null) ? "" : name);

        req.put("width", width);
        req.put("height", height);
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.put("thumbnail_path", thumbnailPath);
        }

        // Each extras entry becomes one JSON object with "name" set to the key and "string_value"
        // to its value, so {"city":"Oslo"} yields [{"name":"city","string_value":"Oslo"}]; order
        // follows the map's key set.
        List<JSONObject> tagList = new ArrayList<>();
        if (extras != null) {
            JSONObject tag;
            Set<String> keySet = extras.keySet();
            Iterator<String> it = keySet.iterator();
            // A JSONException ends the loop; tags built before it are still sent and the remaining
            // keys are dropped.
            try {
                while (it.hasNext()) {
                    String value = it.next();
                    tag = new JSONObject();
                    tag.put("name", value);
                    tag.put("string_value", extras.get(value));
                    tagList.add(tag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The tags key is sent only when extras is non-null; an empty map sends an empty list.
            req.put("tags", tagList);
        }

        if (folder != null) {
            req.setFolderId(folder.getId());
        }

        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createLocationFile(), req={}", req);
        return client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String err) {
                handleFileResponse(resp, callback);
            }

        });
    }

    /**
     * Creates an "image" file with dimensions, an optional thumbnail and an optional previewPath,
     * requests an acknowledgement, and returns the Response as the other Response-returning
     * senders do.
     */
    @Override
    public Response prepareTimedMessage(final BinderFolder folder, final String path, final String name, final long width, final long height, final String thumbnailPath, final String previewPath, final boolean suppressFeed, final ChatContent content, final ResultCallback<BinderFile> callback) {
        Log.d(TAG, "createImageFile()");
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Check if the file is valid.
        ChatContentImpl fileContent = null;
        if (contentFilteredListener != null && content == null) {
            fileContent = new ChatContentImpl();
            fileContent.setType(ChatContent.ChatContentType.File);
            try {
                fileContent.setSize(FileUtils.sizeOf(new File(path)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            fileContent.setExtension(FilenameUtils.getExtension(path));
            final ChatContent filtered = fileContent;
            final AtomicReference<Response> result = new AtomicReference<>(null);
            contentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                @Override
                public void handle(boolean allowed) {
                    Log.i(TAG, "createImageFile(), result={}", allowed);
                    if (allowed) {
                        Response resp = prepareTimedMessage(folder, path, name, width, height, thumbnailPath, previewPath, suppressFeed, filtered, callback);
                        result.set(resp);
                    } else {
                        if (callback != null) {
                            callback.onError(403, "file not allowed");
                        }
                    }
                }
            });
            return result.get();
        }

        Request req = new Request("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.isSelfOwned(binder.getObjectId())) {
            req.setSelfOwned(true);
        }
        req.setRequireAck(true);

        req.put("type", "image");
        req.put("width", width);
        req.put("height", height);

        req.put("path", path);
        req.put("name", (name == null) ? "" : name);
        if (!StringUtils.isEmpty(thumbnailPath)) {
            req.put("thumbnail_path", thumbnailPath);
        }
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        if (!StringUtils.isEmpty(previewPath)) {
            // previewPath is sent under "original_path", and only when it is non-empty.
            req.put("original_path", previewPath);
        }

        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createImageFile(), req={}", req);
        return client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String err) {
                handleFileResponse(resp, callback);
            }

        });
    }

    /**
     * Blocks on sendSyncRequest to fill feed with the upload feed id and upload file id; a null
     * feed is logged and nothing is sent.
     */
    @Override
    public void generateUploadFileFeed(final ChatOption feed) {
        if (feed == null) {
            Log.w(TAG, "<feed> cannot be null!");
            return;
        }
        Request req = new Request("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        Log.i(TAG, "generateUploadFileFeed(), req={}", req);
        client.sendSyncRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String err) {
                // Any status other than SUCCESS, or a reply without data, leaves feed untouched,
                // which the upload methods then read as a failure to get ids.
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        // Both upload methods read these fields right after generateUploadFileFeed
                        // returns, so they see them only if sendSyncRequest ran this callback
                        // before returning.
                        feed.key = data.getString("upload_feed_id");
                        feed.value = data.getString("upload_file_id");
                    }
                }
            }

        });
    }

    /**
     * Uploads the file at a local path through UPLOAD_ORIGINAL_FILE, with the same filter step and
     * id pair lookup as sendAttachment but without the file-descriptor flag.
     */
    @Override
    public Response prepareMessage(final BinderFolder folder, final String path, final String name, final boolean suppressFeed, final ChatContent content, final ResultCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Check if the file is valid.
        ChatContentImpl fileContent = null;
        if (contentFilteredListener != null && content == null) {
            fileContent = new ChatContentImpl();
            fileContent.setType(ChatContent.ChatContentType.File);
            try {
                fileContent.setSize(FileUtils.sizeOf(new File(path)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            fileContent.setExtension(FilenameUtils.getExtension(path));
            final ChatContent filtered = fileContent;
            final AtomicReference<Response> result = new AtomicReference<>(null);
            contentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                @Override
                public void handle(boolean allowed) {
                    Log.i(TAG, "uploadResourceFile(), result={}", allowed);
                    if (allowed) {
                        Response resp = prepareMessage(folder, path, name, suppressFeed, filtered, callback);
                        result.set(resp);
                    } else {
                        if (callback != null) {
                            callback.onError(403, "file not allowed");
                        }
                    }
                }
            });
            return result.get();
        }

        ChatOption option = new ChatOption();
        generateUploadFileFeed(option);
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", option.key, option.value);

        // StringUtils.isEmpty here and TextUtils.isEmpty in sendAttachment both treat null and ""
        // as empty, so the two upload paths accept the same id pairs.
        if (!StringUtils.isEmpty(option.key) && !StringUtils.isEmpty(option.value)) {
            Request req = new Request("UPLOAD_ORIGINAL_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(binder.getObjectId());
            req.setRequireAck(true);

            // The path is sent as given, and no use_file_descriptor flag is set for it.
            req.put("path", path);
            req.put("name", (name == null) ? "" : name);
            req.put("upload_id", option.key);
            req.put("upload_file_id", option.value);
            if (folder != null) {
                req.setFolderId(folder.getId());
            }

            req.putBoolean("supress_feed", suppressFeed);
            Log.i(TAG, "uploadResourceFile(), req={}", req);
            return client.sendRequest(req, new ResponseCallback() {
                @Override
                public void onResponse(Response resp, String err) {
                    handleFileResponse(resp, callback);
                }

            });
        } else {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            return null;
        }
    }

    /**
     * Creates a "whiteboard" file with no path, no filter step and no returned Response.
     */
    @Override
    public void sendAudioMessage(BinderFolder folder, int width, int height, String name, boolean suppressFeed, final ResultCallback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        Request req = new Request("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.isSelfOwned(binder.getObjectId())) {
            req.setSelfOwned(true);
        }

        req.put("type", "whiteboard");
        // A zero width or height is replaced by a default, for example width 0 and height 600
        // become 768 by 600; negative values are sent as given.
        req.put("width", (width == 0) ? 768 : width);
        req.put("height", (height == 0) ? 1024 : height);
        req.put("name", (name == null) ? "" : name);
        if (folder != null) {
            req.setFolderId(folder.getId());
        }

        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createWhiteboardFile(), req={}", req);
        client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String err) {
                handleFileResponse(resp, callback);
            }

        });
    }

    /**
     * Turns a reply into at most one callback call: SUCCESS gives onCompleted with a BinderFile or
     * null, ERROR gives onError with the server's code and message, PENDING reaches only a
     * FileUploadCallback, and other statuses call nothing.
     */
    private void handleFileResponse(Response resp, ResultCallback<BinderFile> callback) {
        Log.d(TAG, "handleCreateFileResponse(), response={}", resp);
        ResponseStatus status = resp.getStatus();
        ResponseData data = resp.getData();
        if (status == ResponseStatus.SUCCESS) {
            BinderFile file = null;
            if (data != null) {
                // When a non-empty "file_id" list is present, the id is the "item_id" of its first
                // element, so [{"item_id":"f1"},{"item_id":"f2"}] gives "f1"; otherwise "file_id"
                // is read as a plain string.
                List<ResponseData> items = data.getDataList("file_id");
                String id;
                if (items != null && !items.isEmpty()) {
                    ResponseData item = items.get(0);
                    // A null first element gives a null id, and onCompleted then receives null.
                    id = (item != null) ? item.getString("item_id") : null;
                } else {
                    id = data.getString("file_id");
                }
                Log.d(TAG, "handleCreateFileResponse(), id={}", id);

                // An empty or missing id still counts as success, but the callback gets null
                // instead of a file.
                if (!StringUtils.isEmpty(id)) {
                    file = new BinderFile();
                    file.setId(id);
                    // The object id comes from the binder field at reply time, so a board stored
                    // after the request was sent is the one the file is tagged with.
                    file.setObjectId(binder.getObjectId());
                }
            }

            if (callback != null) {
                callback.onCompleted(file);
            }
        } else if (status == ResponseStatus.ERROR) {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        } else if (status == ResponseStatus.PENDING) {
            // A pending upload that carries a file descriptor is reported to upload-aware callbacks.
            if (data != null && !TextUtils.isEmpty(data.getString("fd")) && callback instanceof FileUploadCallback) {
                // The upload callback receives the request id of the pending reply, not a file id.
                String id = resp.getRequestId();
                ((FileUploadCallback) callback).onFileDescriptorCompleted(id);
            }
        }
    }
}
