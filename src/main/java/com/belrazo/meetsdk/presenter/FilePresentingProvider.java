/*
 * Requests that make or copy files go through apiClient to the meet board, whose id comes from the
 * interactor. Each one ends in sharePage, which switches the live session to the new file's first
 * page and reports to the caller's callback. The joined flag is set by join and startSession;
 * leaveSession reads it to decide whether to stop page sharing and notify the host and stop
 * listeners. Shared-page events are passed to every registered content listener, while undo and
 * redo availability are written into the annotator.
 */
package com.belrazo.meetsdk.presenter;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;

import app.annotation.element.SvgElement;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File presenting of a meet: the shared files and pages of the meet board, with the annotation
 * tool state of this user. It is the shared pages' page control: their drawing, selection and
 * bubble calls go to the content listeners, their undo / redo state to the annotator.
 */
public class FilePresentingProvider implements MeetContentController, ComponentListener, PageControl {

    private final Context context;
    private final ApiClient apiClient;
    private final LiveSessionInteractor interactor;
    /**
     * One annotator lives as long as the provider: onPresenterChanged clears it and release cleans
     * it up.
     */
    private final AnnotationPresenterImpl annotator = new AnnotationPresenterImpl();
    /**
     * Copy-on-write lists let a listener be added or removed while a loop over the listeners is
     * running, because each loop walks a snapshot.
     */
    private final List<ContentListener> contentListeners = new CopyOnWriteArrayList<>();
    private final List<ShareListener> shareListeners = new CopyOnWriteArrayList<>();
    private OnChatContentFilteredListener contentFilteredListener;
    private MeetingHostListener hostListener;
    private ActionCallback stopListener;
    /**
     * Set by join and startSession, and cleared by init, release and leaveSession. Only a leave
     * while it is true stops page sharing and notifies the host and stop listeners.
     */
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

    /**
     * join only records the host listener, marks this user joined and completes the callback at
     * once; it sends no request.
     */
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
        // After release, a leaveSession only completes its callback, since joined is false and
        // both leave listeners are null.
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
        // The annotator is cleared before the loop, so each content listener sees an empty
        // annotation state when onContentSelected arrives.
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
        // A null or already registered listener is ignored, so each listener gets each event once.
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
            // The answer is false when there is no interactor; otherwise it is whatever
            // isPresenter2 returns.
            cb.onCompleted(interactor != null && interactor.isPresenter2());
        }
    }

    @Override
    public void startSession(MeetCallback<Void> cb) {
        // joined is set before the page switch, so it stays true even if sharing then fails. With
        // no current page, sharePage fails the callback with code 274, so cb must not be null.
        joined = true;
        // the files shared before in the meet: the page last shown is shared again
        Page page = interactor.getCurrentPage();
        sharePage(page == null ? null : page.getId(), cb);
    }

    @Override
    public void shareFiles(String zoneId, List<BinderFile> files, MeetCallback<Void> cb) {
        // files must hold at least one file, because the request's object id comes from
        // files.get(0); every file's id goes into the files list, and zoneId is not sent.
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
                // Only the first copied file counts: its first page is looked up and shared. A
                // failed response, no data or an empty file_ids list all end in sharePage(null),
                // which fails the callback with 274.
                List<ResponseData> copies = response.isSuccess() && response.getData() != null
                        ? response.getData().getDataList("file_ids") : null;
                sharePage(copies == null || copies.isEmpty() ? null
                        : apiClient.getStringValue(interactor.getBinderId(), copies.get(0).getString("id"), "first_page"), cb);
            }
        });
    }

    @Override
    public void createNote(String zoneId, String noteName, double width, double height, String noteType, Map<String, String> files, MeetCallback<Void> cb) {
        // The note is made as a geo_location file with zoneId as its path. noteType is sent as
        // thumbnail_path, and each entry of files becomes one tag with name and string_value.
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
                    // A tag that fails to build is skipped after its stack trace is printed; the
                    // other tags are still sent.
                    tags.add(new JSONObject().put("name", e.getKey()).put("string_value", e.getValue()));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // tags is sent only when files is non-null: a null map sends no tags field, while an
            // empty map sends an empty list.
            req.addDataItem("tags", tags);
        }
        shareNewFile(req, cb);
    }

    @Override
    public void sendMessage(AgentDevice agent, FileEntry file, MeetCallback<Void> cb) {
        // the agent uploads the file to the meet board, as AgentInteractorImpl.addDocumentToBinder
        Request req = new Request("AGENT_REQUEST_UPLOAD_RESOURCE");
        // The request is addressed to the agent device by its item and object id and names the
        // meet board and the file entry. Its response is read like any created file, so a file_id
        // in it is what gets shared.
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("board_id", interactor.getBinderId());
        req.addDataItem("entry_id", file.getId());
        shareNewFile(req, cb);
    }

    @Override
    public void leaveSession(MeetCallback<Void> cb) {
        // The old value is read before clearing, so a second leave, or a leave without a join,
        // only completes its callback.
        boolean wasJoined = joined;
        joined = false;
        // Page sharing is stopped only if the session is still file presenting at this moment.
        if (wasJoined && interactor.isFilePresenting()) {
            // the page this user shares stops being shared
            interactor.stopPageSharing(null);
        }
        // The caller's callback completes before the host and stop listeners are told, and it
        // completes whether or not anything was left.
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
        // endPresenting, leave and onSessionEnded all run leaveSession, so they share its joined
        // check and its order of notifications.
        leaveSession(cb);
    }

    @Override
    public void shareUrlFile(String url, String name, MeetCallback<Void> cb) {
        // A URL file has no path; the URL goes in its own data item next to the url type.
        Request req = newFile("url", null, name);
        req.addDataItem("url", url);
        shareNewFile(req, cb);
    }

    @Override
    public void shareWithFilePath(String filePath, MeetCallback<Void> cb) {
        // The file name is the last part of the path, as java.io.File gives it.
        shareNewFile(newFile(null, filePath, new File(filePath).getName()), cb);
    }

    @Override
    public void uploadFile(Uri fileUri, String requestId, MeetCallback<Void> callback) {
        // A Uri that FilePathUtils cannot resolve gives a null path, so the request carries no
        // path and an empty name. The caller's requestId replaces the random id that newFile set.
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
        // The request has type note, messageId as its path and newText as its name.
        shareNewFile(newFile("note", messageId, newText), callback);
    }

    /**
     * A web note: its page file made on the meet board, then shared.
     */
    @Override
    public void renameItem(String documentId, String newName, MeetCallback<Void> callback) {
        // The request has type web, documentId as its path and newName as its name.
        shareNewFile(newFile("web", documentId, newName), callback);
    }

    /**
     * The whiteboard: a blank page file of the given size made on the meet board, then shared.
     */
    @Override
    public void moveItem(long width, long height, String name, MeetCallback<Void> callback) {
        // width and height are sent as longs next to the whiteboard type; no path is set.
        Request req = newFile("whiteboard", null, name);
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        shareNewFile(req, callback);
    }

    /**
     * A file of this type (none: the file at the path as it is) to make on the meet board.
     */
    private Request newFile(String type, String path, String name) {
        // Each request gets a fresh random id and targets the meet board as its object. The name
        // is sent as an empty string when null, and supress_feed is always true.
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
                // Only a successful response with data and a file_id leads to a page lookup. The
                // first page id is read through apiClient for the meet board and that file;
                // anything else shares null and fails with 274.
                String fileId = response.isSuccess() && response.getData() != null ? response.getData().getString("file_id") : null;
                sharePage(fileId == null ? null : apiClient.getStringValue(interactor.getBinderId(), fileId, "first_page"), callback);
            }
        });
    }

    private void sharePage(String pageId, MeetCallback<Void> callback) {
        // callback must not be null here. A missing page id fails it with code 274, and a switch
        // error is passed on with the session's own code and message.
        if (pageId == null) {
            callback.onFailed(MeetErrors.create(274));
            return;
        }
        // On success the session shows the page, and the caller's callback completes with null.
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
        // The callback completes at once with no request sent; then every content listener is told
        // of a deletion. itemId and commentId are not used.
        if (callback != null) {
            callback.onCompleted(null);
        }
        for (ContentListener l : contentListeners) {
            l.onContentDeleted(this);
        }
    }

    /**
     * Reconnect events change nothing: joined and the listeners stay as they were.
     */
    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionEnded() {
        // The end of the session runs the normal leave path with no callback, so the host and stop
        // listeners are told only if this user had joined.
        leaveSession(null);
    }

    // PageControl: the shared page's calls

    @Override
    public void onSelectionChanged(RectF bounds, AnnotationType annotationType, boolean handChanged) {
        // Each page-control call below goes to all content listeners under a listener method of
        // another name; for example, updateSelectionBounds becomes onContentMoved.
        for (ContentListener l : contentListeners) {
            l.onAnnotationChanged(this, bounds, annotationType, handChanged);
        }
    }

    @Override
    public void showImagePicker() {
        // Picking an image is passed on as onContentOpened; no picker is shown here.
        for (ContentListener l : contentListeners) {
            l.onContentOpened(this);
        }
    }

    /**
     * A new bubble: it is recorded in the bubble creator.
     */
    @Override
    public void editBubbleTag(BubbleTagData bubbleTagData) {
        // The bubble data reaches each listener as onContentAdded, unchanged.
        for (ContentListener l : contentListeners) {
            l.onContentAdded(this, bubbleTagData);
        }
    }

    /**
     * A bubble on the page: it opens in its editor.
     */
    @Override
    public void addBubbleTag(BubbleTagData pendingBubbleTagData) {
        for (ContentListener l : contentListeners) {
            // The pending bubble reaches each listener as onContentUpdated, unchanged.
            l.onContentUpdated(this, pendingBubbleTagData);
        }
    }

    @Override
    public void updateSelectionBounds(boolean rotatable, RectF bounds) {
        for (ContentListener l : contentListeners) {
            l.onContentMoved(this, rotatable, bounds);
        }
    }

    @Override
    public void onDrawingChanged() {
        // A drawing change reaches each listener as onAllDone, with no details.
        for (ContentListener l : contentListeners) {
            l.onAllDone();
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        // Undo availability is stored as the annotator's visible flag; redo availability, below,
        // is stored as its selected flag.
        annotator.setVisible(enabled);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        annotator.setSelected(enabled);
    }

    /**
     * From here to the end, the page-control methods have empty bodies or return fixed values:
     * null for paths and dates, false for hasImage and hasPendingChanges, and 0 for the branding
     * colour.
     */
    @Override
    public void addAudioTag(String localPath, long duration, long startPlayTime) {
    }

    @Override
    public void addShapeAt(TextTagData data, float centerX, float CenterY) {
    }

    @Override
    public void onFinishDrawing() {
    }

    @Override
    public void setShapeDrawTool(AnnotationType shapeDrawStyle) {
    }

    @Override
    public void setTextEditing(boolean isTextEditing) {
    }

    @Override
    public void onElementEdited(SvgElement svgElement) {
    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    @Override
    public void applyStrokeStyle(Integer strokeColor, float strokeWidth) {
    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public void addTextElement(String text, float left, float top, Integer strokeColor, float width, Integer fillColor,
            float statusBgRadius, Typeface typeFace) {
    }

    @Override
    public void scrollPageTo(float scrollOffsetX, float scrollOffsetY) {
    }

    @Override
    public void notifyStateChanged() {
    }

    @Override
    public boolean hasImage(String imgPath) {
        // Every image path is reported as missing.
        return false;
    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    @Override
    public void removeElement(BinderFile binderFile) {
    }

    @Override
    public void onSelectionCleared() {
    }

    @Override
    public void onViewReady() {
    }

    @Override
    public void onElementSaved(SvgTag tag) {
    }

    @Override
    public void addSignatureElement(String signTagId, String scalePath, String origPath, long createTime,
            String creator, String creatorId) {
    }

    @Override
    public int getBrandingColor() {
        // Colour 0 as an ARGB int is fully transparent black.
        return 0;
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public void onDrawingStarted() {
    }

    @Override
    public void onElementSelected(CommentPosition position) {
    }

    @Override
    public void refreshPage() {
    }

    @Override
    public void clearSelectionBox() {
    }

    @Override
    public void hideToolbar() {
    }

    @Override
    public boolean hasPendingChanges() {
        // The page is always told there is nothing unsaved.
        return false;
    }
}
