/*
 * Declares what a meeting host offers for shared content: starting and leaving a session, sharing
 * files, URLs and paths, creating notes, and editing, renaming, moving or deleting items. Each
 * operation reports its outcome through a MeetCallback instead of a return value. Content changes
 * reach registered ContentListener objects, and share events reach ShareListener objects. Share
 * listeners can be added and removed, while content listeners and the chat filter listener can
 * only be added or set.
 */
package com.belrazo.meetsdk.presenter;

import android.graphics.RectF;
import android.net.Uri;

import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetingHost;
import com.belrazo.meetsdk.share.ShareListener;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;

import java.util.List;
import java.util.Map;

public interface MeetContentController extends MeetingHost {
    /**
     * Receives content events from a host; every callback except onAllDone names the host that
     * raised it.
     */
    interface ContentListener {
        void onContentOpened(MeetingHost host);
        void onContentAdded(MeetingHost host, Object content);
        void onContentUpdated(MeetingHost host, Object content);
        void onContentDeleted(MeetingHost host);
        void onContentSelected(MeetingHost host);
        void onContentMoved(MeetingHost host, boolean moving, RectF viewport);

        void onAnnotationChanged(MeetingHost host, RectF rect, AnnotationType annotationType, boolean moved);
        void onAllDone();
    }

    /**
     * A completion-only callback with no result and no error path.
     */
    interface ActionCallback  {
        void onComplete();
    }

    void setChatContentFilteredListener(OnChatContentFilteredListener listener);

    void addContentListener(ContentListener l);

    void addShareListener(ShareListener l);

    void removeShareListener(ShareListener l);

    /**
     * The permission result arrives as a Boolean through the callback rather than being returned.
     */
    void checkPermission(MeetCallback<Boolean> cb);

    void startSession(MeetCallback<Void> cb);

    void shareFiles(String zoneId, List<BinderFile> files, MeetCallback<Void> cb);

    void createNote(String zoneId, String noteName, double width, double height, String noteType, Map<String, String> files, MeetCallback<Void> cb);

    void sendMessage(AgentDevice agent, FileEntry file, final MeetCallback<Void> cb);

    void leaveSession(MeetCallback<Void> cb);

    /**
     * Ends file presenting for everyone (the presenter's stop).
     */
    void endPresenting(MeetCallback<Void> cb);

    void shareUrlFile(String url, String name, MeetCallback<Void> cb);

    void shareWithFilePath(String filePath, MeetCallback<Void> cb);

    void uploadFile(Uri fileUri, String requestId, MeetCallback<Void> callback);

    void editMessage(String messageId, String newText, MeetCallback<Void> callback);
    void renameItem(String documentId, String newName, MeetCallback<Void> callback);

    void moveItem(long itemType, long itemOrder, String itemId, MeetCallback<Void> callback);

    void deleteComment(String itemId, String commentId, MeetCallback<Void> callback);

}
