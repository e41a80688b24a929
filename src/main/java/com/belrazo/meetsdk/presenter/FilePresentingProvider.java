package com.belrazo.meetsdk.presenter;

import android.content.Context;
import android.net.Uri;

import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.session.ComponentListener;
import com.belrazo.meetsdk.share.ShareListener;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File presenting of a meet: the shared files and pages of the meet board, with the annotation
 * tool state of this user.
 */
public class FilePresentingProvider implements MeetContentController, ComponentListener {

    private final Context context;
    private final ApiClient apiClient;
    private final LiveSessionInteractor interactor;
    private final AnnotationPresenterImpl annotator = new AnnotationPresenterImpl();
    private final List<ContentListener> contentListeners = new CopyOnWriteArrayList<>();
    private final List<ShareListener> shareListeners = new CopyOnWriteArrayList<>();
    private OnChatContentFilteredListener contentFilteredListener;
    private MeetingHostListener hostListener;
    private ActionCallback stopListener;
    private boolean joined;

    public FilePresentingProvider(Context context, ApiClient apiClient, LiveSessionInteractor interactor) {
        this.context = context;
        this.apiClient = apiClient;
        this.interactor = interactor;
    }

    public void init() {
        joined = false;
    }

    public void setStopListener(ActionCallback listener) {
        this.stopListener = listener;
    }

    public void join(MeetingHostListener listener, MeetCallback<Void> callback) {
        this.hostListener = listener;
        this.joined = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void leave(MeetCallback<Void> callback) {
        leaveSession(callback);
    }

    public void release() {
        joined = false;
        contentListeners.clear();
        shareListeners.clear();
        hostListener = null;
        stopListener = null;
        annotator.cleanup();
    }

    /**
     * The presenter changed; the annotation state starts over.
     */
    public void onPresenterChanged() {
        annotator.clear();
        for (ContentListener l : contentListeners) {
            l.onContentSelected(this);
        }
    }

    @Override
    public Annotator getAnnotator() {
        return annotator;
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        this.contentFilteredListener = listener;
    }

    @Override
    public void addContentListener(ContentListener l) {
        if (l != null && !contentListeners.contains(l)) {
            contentListeners.add(l);
        }
    }

    @Override
    public void addShareListener(ShareListener l) {
        if (l != null && !shareListeners.contains(l)) {
            shareListeners.add(l);
        }
    }

    @Override
    public void removeShareListener(ShareListener l) {
        shareListeners.remove(l);
    }

    @Override
    public void checkPermission(MeetCallback<Boolean> cb) {
        if (cb != null) {
            cb.onCompleted(interactor != null && interactor.isPresenter2());
        }
    }

    @Override
    public void startSession(MeetCallback<Void> cb) {
        joined = true;
        // the files shared before in the meet: its board's last page is shared again
        List<EntityBase> pages = interactor.getPages();
        sharePage(pages.isEmpty() ? null : pages.get(pages.size() - 1).getId(), cb);
    }

    @Override
    public void shareFiles(String zoneId, List<BinderFile> files, MeetCallback<Void> cb) {
        Request req = new Request("COPY_FILES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(files.get(0).getObjectId());
        List<String> ids = new ArrayList<>();
        for (BinderFile file : files) {
            ids.add(file.getId());
        }
        req.addDataItem("to_board_id", interactor.getBinderId());
        req.addDataItem("files", ids);
        req.addDataItem("supress_feed", true);
        apiClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String id) {
                List<ResponseData> copies = response.isSuccess() && response.getData() != null
                        ? response.getData().getDataList("file_ids") : null;
                sharePage(copies == null || copies.isEmpty() ? null
                        : apiClient.getStringValue(interactor.getBinderId(), copies.get(0).getString("id"), "first_page"), cb);
            }
        });
    }

    @Override
    public void createNote(String zoneId, String noteName, double width, double height, String noteType, Map<String, String> files, MeetCallback<Void> cb) {
        Request req = newFile("geo_location", zoneId, noteName);
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        if (noteType != null) {
            req.addDataItem("thumbnail_path", noteType);
        }
        List<JSONObject> tags = new ArrayList<>();
        if (files != null) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                try {
                    tags.add(new JSONObject().put("name", e.getKey()).put("string_value", e.getValue()));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            req.addDataItem("tags", tags);
        }
        shareNewFile(req, cb);
    }

    @Override
    public void sendMessage(AgentDevice agent, FileEntry file, MeetCallback<Void> cb) {
        // the agent uploads the file to the meet board, as AgentInteractorImpl.addDocumentToBinder
        Request req = new Request("AGENT_REQUEST_UPLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("board_id", interactor.getBinderId());
        req.addDataItem("entry_id", file.getId());
        shareNewFile(req, cb);
    }

    @Override
    public void leaveSession(MeetCallback<Void> cb) {
        boolean wasJoined = joined;
        joined = false;
        if (wasJoined && interactor.isFilePresenting()) {
            // the page this user shares stops being shared
            interactor.stopPageSharing(null);
        }
        if (cb != null) {
            cb.onCompleted(null);
        }
        if (wasJoined) {
            if (hostListener != null) {
                hostListener.onHostReady(this);
            }
            if (stopListener != null) {
                stopListener.onComplete();
            }
        }
    }

    @Override
    public void endPresenting(MeetCallback<Void> cb) {
        leaveSession(cb);
    }

    @Override
    public void shareUrlFile(String url, String name, MeetCallback<Void> cb) {
        Request req = newFile("url", null, name);
        req.addDataItem("url", url);
        shareNewFile(req, cb);
    }

    @Override
    public void shareWithFilePath(String filePath, MeetCallback<Void> cb) {
        shareNewFile(newFile(null, filePath, new File(filePath).getName()), cb);
    }

    @Override
    public void uploadFile(Uri fileUri, String requestId, MeetCallback<Void> callback) {
        String path = FilePathUtils.getPath(context, fileUri);
        Request req = newFile(null, path, path == null ? null : new File(path).getName());
        req.setRequestId(requestId);
        shareNewFile(req, callback);
    }

    /**
     * A video: its clip file made on the meet board, then shared.
     */
    @Override
    public void editMessage(String messageId, String newText, MeetCallback<Void> callback) {
        shareNewFile(newFile("note", messageId, newText), callback);
    }

    /**
     * A web note: its page file made on the meet board, then shared.
     */
    @Override
    public void renameItem(String documentId, String newName, MeetCallback<Void> callback) {
        shareNewFile(newFile("web", documentId, newName), callback);
    }

    /**
     * The whiteboard: a blank page file of the given size made on the meet board, then shared.
     */
    @Override
    public void moveItem(long width, long height, String name, MeetCallback<Void> callback) {
        Request req = newFile("whiteboard", null, name);
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        shareNewFile(req, callback);
    }

    /**
     * A file of this type (none: the file at the path as it is) to make on the meet board.
     */
    private Request newFile(String type, String path, String name) {
        Request req = new Request("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(interactor.getBinderId());
        if (type != null) {
            req.addDataItem("type", type);
        }
        if (path != null) {
            req.addDataItem("path", path);
        }
        req.addDataItem("name", name == null ? "" : name);
        req.addDataItem("supress_feed", true);
        return req;
    }

    /**
     * Makes the file on the meet board, then shares its first page.
     */
    private void shareNewFile(Request req, MeetCallback<Void> callback) {
        apiClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String id) {
                String fileId = response.isSuccess() && response.getData() != null ? response.getData().getString("file_id") : null;
                sharePage(fileId == null ? null : apiClient.getStringValue(interactor.getBinderId(), fileId, "first_page"), callback);
            }
        });
    }

    private void sharePage(String pageId, MeetCallback<Void> callback) {
        if (pageId == null) {
            callback.onFailed(MeetErrors.create(274));
            return;
        }
        interactor.switchToPage(pageId, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailed(MeetErrors.create(errorCode, errorMessage));
            }
        });
    }

    @Override
    public void deleteComment(String itemId, String commentId, MeetCallback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
        for (ContentListener l : contentListeners) {
            l.onContentDeleted(this);
        }
    }

    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionEnded() {
        leaveSession(null);
    }
}
