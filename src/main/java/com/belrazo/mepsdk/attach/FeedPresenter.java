/*
 * Drives an attachment screen for one conversation: it loads and filters feed entries, lists the
 * conversation's files, uploads picked photos, videos, Uris and paths, and passes search text and
 * state changes to an SrAttachmentView. setBinder or initialize must run first, because it creates
 * the feed, board, file and message interactors that attachView and the other methods use; cleanup
 * releases them and nulls each field, after which the null-guarded methods do nothing. Every
 * upload first asks subscribeSubFiles3 for a name unique within the target folder, and the shared
 * pendingUploads counter decides when the view's attachments are cleared. Interactor results come
 * back through the listener methods, which touch the view only while one is attached.
 */
package com.belrazo.mepsdk.attach;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.bbcode.EmojiCodes;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FeedPresenter implements SrAttachmentPresenter, BinderInteractor3.BinderListener,
        BoardInteractor3.StateListener, OnChatContentFilteredListener {
    public static final String TAG = "FeedPresenter";
    /**
     * Created in setBinder and registered there as binder listener for the conversation board, so
     * the onBinders callbacks below are fed by it.
     */
    private BinderInteractor3 feedInteractor;
    private SrAttachmentView view;
    private ChatInteractor messageSender;
    private SignatureInteractor2 subFileInteractor;
    /**
     * The conversation passed to setBinder; it supplies the board id, the chat title and the
     * unread badge.
     */
    private UserBinder binder;
    private BoardInteractor3 binderInteractor;
    /**
     * A Board holding only the binder's board id, used as the key when the interactors are set up.
     */
    private Board conversation;
    /**
     * Uploads from the last onFilesPicked or onPathsRequested batch not yet finished; each ending
     * path decrements it and the view's attachments are cleared once it reaches zero or below.
     */
    private int pendingUploads = 0;

    /**
     * Subscribes to files with a null folder and hands the list to the view; a missing interactor
     * and an error both pass null to showSubFiles.
     */
    private void refreshSubFiles() {
        if (subFileInteractor == null) {
            if (view != null) {
                view.showSubFiles(null);
            }
            return;
        }

        subFileInteractor.subscribeSubFiles( null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> list) {
                if (view != null) {
                    view.showSubFiles(list);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showSubFiles(null);
                }
            }
        });
    }

    @Override
    public void onAttachmentDeleted(MediaPickResult.PhotoItem item, BinderFolder fd) {
        // A true path-limit result stops this item here, and this method shows nothing to the view
        // for it.
        if (UsageLimitUtils.checkFilePathLimit(item.path))
            return;
        // The display name is the last segment of the item's path, because pickDisplayName gets
        // null as the name.
        String fileName = pickDisplayName(item.path, null);
        subscribeSubFiles3(fd, fileName, new ResultCallback<String>() {
            @Override
            public void onCompleted(String name) {
                // An empty name means the folder listing failed or no file interactor exists, so
                // nothing is sent.
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                if (messageSender == null) {
                    return;
                }
                // Only an item whose url is a GIF sends that url; for every other item the url
                // argument is null.
                if (!TextUtils.isEmpty(item.url)) {
                    if (AppUtils.isGifUrl(item.url)) item.isGif = true;
                }
                messageSender.prepareTimedMessage(fd, item.path, name, item.startTime, item.endTime, item.title, item.isGif ? item.url : null, false, null, new ResultCallback<BinderFile>() {

                    // Success needs no view update here; only errors reach the view.
                    @Override
                    public void onCompleted(BinderFile binderFile) {

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.showErrorDialog(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);

                if (view != null) {
                    view.showErrorDialog(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onItemsLoaded(List<Member> list) {

    }

    @Override
    public void onItemsAdded(List<Member> list) {

    }

    @Override
    public void onItemsRemoved(List<Member> list) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

    }

    @Override
    public void onMemberUpdated(Member member, long sequence) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onProgress(int percentage, String msg) {

    }

    @Override
    public void onError2(int i, String s) {

    }

    @Override
    public void onWarning(int i, String s) {

    }

    /**
     * Passes conversation.getAcdSrStatus(), cast to int, to the view; conversation is set only in
     * setBinder, so that call must have happened first.
     */
    @Override
    public void onFinished() {
        if (view != null) {
            view.onItemRemoved((int) conversation.getAcdSrStatus());
        }
    }

    /**
     * Approves or rejects outgoing content for the message interactor: size is checked before
     * type, a failure answers handle(false) and shows the matching error, and only content passing
     * both checks answers handle(true).
     */
    @Override
    public void onChatContentFiltered(ChatContent chatContent, final ChatContentFilter chatContentFilter) {
        if (!AppUtils.isContentSizeAccepted(chatContent)){
            if (chatContentFilter != null) {
                chatContentFilter.handle(false);
            }

            if(view != null){
                view.showFileSizeError();
            }
            return;
        }

        if (!AppUtils.isContentTypeAccepted(chatContent)){
            if (chatContentFilter != null) {
                chatContentFilter.handle(false);
            }

            if(view != null){
                view.showFileTypeError();
            }
            return;
        }

        if(chatContentFilter != null){
            chatContentFilter.handle(true);
        }
    }

    @Override
    public void onCleared() {
        if (view != null) {
            view.hideList();
        }
    }

    // keeps only feeds of type 200 and 102
    private List<Feed> filterFeeds(List<Feed> list) {
        // Removal goes through the iterator and edits the caller's list in place; removing through
        // the list inside the loop would throw ConcurrentModificationException, and the list must
        // support remove.
        Iterator<Feed> iter = list.iterator();
        while ( iter.hasNext() )
        {
            Feed c = iter.next();
            if ( c.getType() != 200
              && c.getType() != 102  )
                iter.remove();
        }
        // The same list object is returned, so callers may ignore the result.
        return list;
    }

    @Override
    public void onAttachmentRequested(MediaPickResult.VideoItem item, BinderFolder fd) {
        // Any item without a uri is rejected at this point, before the size checks.
        if (item == null || item.uri == null) {
            Log.e( TAG, "createVideo(), info is null");
            return;
        }
        if (UsageLimitUtils.checkFileSizeLimit(item.getSize())) {
            Log.w(TAG, "createVideoFile: exceed max file size!");
            return;
        }
        // Past this limit the dialog is dismissed, yet the upload still goes ahead.
        if (FileUtils2.isSizesOverLimit(new long[] {item.getSize()})) {
            if (view != null) {
                view.dismissDialog();
            }
        }

        subscribeSubFiles3(fd, item.getName(), new ResultCallback<String>() {
            @Override
            public void onCompleted(String name) {
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                if (messageSender == null) {
                    return;
                }

                // Both outcomes clear the view's attachments; an error also shows a dialog.
                ResultCallback<BinderFile> cb = new ResultCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        if (view != null) {
                            view.clearAttachments();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.clearAttachments();
                            view.showErrorDialog(errorCode, errorMessage);
                        }
                    }
                };

                // The entry check requires item.uri to be non-null, so unless it changes meanwhile
                // the uri branch is the one taken.
                if (item.uri != null) {
                    messageSender.sendAttachment(fd, item.uri, name, false,
                            null, cb);
                } else if (!TextUtils.isEmpty(item.path)) {
                    messageSender.prepareMessage(fd, item.path, name, false,
                            null, cb);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.clearAttachments();
                    view.showErrorDialog(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onAttachmentsRequested(List<MediaPickResult.PhotoItem> photoItems, BinderFolder fd) {
        if (photoItems == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        // Each photo goes through onAttachmentDeleted on its own, with a separate unique-name
        // lookup and upload; an empty list does nothing.
        if (photoItems.size() > 0)
            for (MediaPickResult.PhotoItem item : photoItems) {
                onAttachmentDeleted(item, fd);
            }
    }

    @Override
    public void detachView() {

    }

    /**
     * Names the file uniquely in fd and sends it by Uri when one is present, otherwise by path.
     * Every ending path decrements pendingUploads, so attachments clear only after the last file
     * of a batch: three files start the counter at 3 and the clear happens on the third
     * completion, whether it succeeded or failed.
     */
    private void uploadAttachment(final BinderFolder fd, final FileInfo item, final ResultCallback<BinderFile> callback) {
        subscribeSubFiles3(fd, item.getName(), new ResultCallback<String>() {
            @Override
            public void onCompleted(String name) {
                // A failed name lookup or a cleaned-up presenter still counts as a finished
                // upload, so the counter can reach zero.
                if (TextUtils.isEmpty(name) || messageSender == null) {
                    --pendingUploads;
                    if(pendingUploads <= 0 && view != null) {
                        view.clearAttachments();
                    }
                    return;
                }
                ResultCallback<BinderFile> cb = new ResultCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        --pendingUploads;
                        if(pendingUploads <= 0 && view != null) {
                            view.clearAttachments();
                        }

                        // The outside callback is optional; both batch callers in this class pass
                        // null.
                        if (callback != null) {
                            callback.onCompleted(binderFile);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                        --pendingUploads;
                        if(pendingUploads <= 0 && view != null) {
                            view.clearAttachments();
                        }

                        if (view != null) {
                            view.showErrorDialog(errorCode, errorMessage);
                        }

                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }

                    }
                };

                if (item.getUri() != null) {
                    messageSender.sendAttachment(fd, item.getUri(), name, false, null, cb);
                } else if (!TextUtils.isEmpty(item.getPath())) {
                    messageSender.prepareMessage(fd, item.getPath(), name, false, null, cb);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                --pendingUploads;
                if(pendingUploads <= 0 && view != null) {
                    view.clearAttachments();
                }

                if (view != null) {
                    view.showErrorDialog(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onFilesPicked(BinderFolder fd, List<Uri> info) {
        // Turns each non-null Uri into a FileInfo, gives a random UUID name when none could be
        // read, and drops Uris that yield no FileInfo.
        List<FileInfo> fileInfoList = new ArrayList<>(info.size());
        for (Uri uri : info) {
            if(uri != null) {
                FileInfo file = FileInfo.fromUri(BinderAppManager.getAppContext(), uri);
                if (file != null && TextUtils.isEmpty(file.getName())) {
                    file.setName(UUID.randomUUID().toString());
                }
                if(file!=null) {
                    fileInfoList.add(file);
                }
            }
        }

        // A true batch-limit result cancels the whole batch before any upload starts or the
        // counter changes.
        if (UsageLimitUtils.checkFileInfosLimit(fileInfoList)) {
            return;
        }

        // Over the size limit the dialog is dismissed, but every file is still uploaded.
        if (FileUtils2.isOverSizeLimit(fileInfoList)) {
            if (view != null) {
                view.dismissDialog();
            }
        }

        // The counter is set before the loop because a callback can run inside uploadAttachment
        // itself, as when no file interactor exists, and decrement it right away.
        pendingUploads = fileInfoList.size();
        for (FileInfo file : fileInfoList) {
            uploadAttachment(fd, file, null);
        }
    }

    @Override
    public void onPathsRequested(BinderFolder fd, List<String> paths) {
        // Same flow as onFilesPicked, but each FileInfo comes from a non-empty path instead of a
        // Uri.
        List<FileInfo> fileInfoList = new ArrayList<>(paths.size());
        for (String path : paths) {
            if(!TextUtils.isEmpty(path)) {
                FileInfo file = FileInfo.fromPath(path);
                if (file != null && TextUtils.isEmpty(file.getName())) {
                    file.setName(UUID.randomUUID().toString());
                }
                if(file!=null) {
                    fileInfoList.add(file);
                }
            }
        }

        if (UsageLimitUtils.checkFileInfosLimit(fileInfoList)) {
            return;
        }

        if (FileUtils2.isOverSizeLimit(fileInfoList)) {
            if (view != null) {
                view.dismissDialog();
            }
        }

        // Assigning the new batch size replaces whatever count was left from an earlier batch.
        pendingUploads = fileInfoList.size();
        for (FileInfo file : fileInfoList) {
            uploadAttachment(fd, file, null);
        }
    }

    /**
     * Picks a name for filename that does not clash with the files already in fd, using
     * EntityNames.makeUniqueName over the folder's current list. Its callback only ever gets
     * onCompleted here, with null when no file interactor exists or the listing fails, so callers
     * test for an empty name rather than handling onError.
     */
    private void subscribeSubFiles3(BinderFolder fd, final String filename, final ResultCallback<String> callback) {
        if(subFileInteractor == null) {
            callback.onCompleted(null);
            return;
        }

        subFileInteractor.subscribeSubFiles(fd, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> list) {
                String uniqueName = EntityNames.makeUniqueName(filename, list);
                callback.onCompleted(uniqueName);
                return;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                callback.onCompleted(null);
                return;
            }
        });
    }

    @Override
    public void attachView(SrAttachmentView view) {
        // Needs setBinder first: binderInteractor and binder are created there, and without them
        // these calls throw a NullPointerException. The state listener is registered before the
        // fetch so the fetch's state callbacks reach this presenter.
        this.view = view;

        binderInteractor.registerStateListener(this);
        binderInteractor.fetchBinderDetails(binder, null);
    }

    @Override
    public void onResumed() {
        clearNotification();
    }

    @Override
    public void onItemRemoved(int type) {
        // Sends the type with the chat title and the conversation's description to setPermission;
        // only a successful call with type 40 shows the empty state, and errors are dropped.
        if (binderInteractor != null) {
            // nT is a final copy of the parameter so the anonymous callback can read it.
            final int nT = type;
            binderInteractor.setPermission(type, ConversationUtils.getChatTitle(binder), conversation.getDescription(), new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (nT == 40 && view != null) {
                        view.showEmptyState();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    @Override
    public void onQueryChanged(String query) {
        if (feedInteractor != null) {
            // Replaces each emoji code in the text, then passes both forms to addMembers: the
            // rewritten text, plus the original only when some replacement changed it, otherwise
            // null. replaceAll treats each key as a regular expression and each value as a
            // replacement pattern. Example: text with no matching key leaves newQuery equal to
            // query, so newText is null.
            String newQuery = query;
        	for (Map.Entry entry : EmojiCodes.getReplacements().entrySet()) {
        		newQuery = newQuery.replaceAll(entry.getKey().toString(), entry.getValue().toString());
        	}
            String newText = newQuery.equals(query) ? null : query;
            feedInteractor.addMembers(newQuery, newText, null, new ResultCallback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}",
                            errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onOnlineChanged(boolean online) {
        // The online flag itself is not read; whenever a feed interactor exists, binders, feeds
        // and the file list are all reloaded.
        if(feedInteractor != null) {
            feedInteractor.loadAllBinders(null);

            loadFeeds();

            refreshSubFiles();
        }

    }

    @Override
    public void cleanup() {
        // Releases each interactor and nulls its field, so later calls and callbacks that check
        // for null do nothing; setBinder must run again before attachView.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (feedInteractor != null) {
            feedInteractor.cleanup();
            feedInteractor = null;
        }

        if (messageSender != null) {
            messageSender.cleanup();
            messageSender = null;
        }
        if(subFileInteractor != null) {
            subFileInteractor.cleanup();
            subFileInteractor = null;
        }
    }

    private void loadFeeds() {
        if (feedInteractor != null) {
            // Calls loadBinders with 0L and 1000, keeps only type 200 and 102 entries and shows
            // them as folders.
            feedInteractor.loadBinders(0L, 1000, null, new ResultCallback<Collection<Feed>>() {
                @Override
                public void onCompleted(final Collection<Feed> feeds) {
                    if(feeds == null) {
                        return;
                    }

                    // The casts require the interactor to return a List; filterFeeds edits it in
                    // place, so the list shown is the filtered one.
                    filterFeeds((List<Feed>)feeds);
                    if (view != null) {
                        List list = ((List<Feed>) feeds);
                        view.showFolders(list);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "loadFeedsBy, error={}, message={}", errorCode, message);
                }
            });
        }

    }

    @Override
    public void onBindersUpdated2(List<Feed> binders) {
        // Updated entries go to showRecentFiles unfiltered, unlike added entries.
        clearNotification();
        if (view != null) {
            view.showRecentFiles(binders);
        }
    }

    @Override
    public void onBindersDeleted(List<Feed> binders) {
        // Deleted entries go unfiltered to showSearchResults, after which the file list is
        // reloaded.
        if (view != null) {
            view.showSearchResults(binders);
        }

        refreshSubFiles();
    }

    @Override
    public void onBindersAdded2(List<Feed> binders) {
        clearNotification();
        // Added entries are cut down to types 200 and 102 before showFiles, and the file list is
        // reloaded.
        binders = filterFeeds( binders );
        if (view != null) {
            view.showFiles(binders);
        }

        refreshSubFiles();
    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void setBinder(UserBinder conversation) {
        // Builds the whole interactor set for this conversation. Every interactor is keyed by the
        // same Board holding only the board id, and the message interactor gets this presenter as
        // its content filter, so outgoing content passes through onChatContentFiltered.
        binder = conversation;
        feedInteractor = new MemberRequestInteractorImpl();
        this.conversation = new Board();
        this.conversation.setObjectId(binder.getBoardId());
        feedInteractor.addBinderListener(this.conversation, this);
        binderInteractor = new FileInteractor2();

        subFileInteractor = new PublicLinkInteractorImpl();
        subFileInteractor.init(this.conversation, null, null);

        messageSender = new ChatFileInteractor();

        messageSender.setChatContentFilteredListener(this);
        messageSender.removeMessage(this.conversation);
    }

    public void initialize(UserBinder conversation) {
        setBinder(conversation);
    }

    /**
     * Clears the conversation's unread badge and cancels the notification keyed by its board id;
     * before setBinder, binder is null and nothing happens.
     */
    private void clearNotification() {
        //clear the desktop notification.
        if (binder != null) {
            binder.clearUnreadBadge(null);
        }
        if (binder != null) {
            BinderNotificationManager bnm = BinderNotificationManager.getInstance();
            bnm.cancelNotification(binder.getBoardId());
        }
    }

    /**
     * Returns name when it is non-empty, otherwise the text after the last File.separator in path:
     * "/sdcard/DCIM/a.jpg" gives "a.jpg", a path with no separator is returned whole, and with
     * both empty the result is "".
     */
    private static String pickDisplayName(String path, String name) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        if (!TextUtils.isEmpty(path)) {
            String fname = null;
            int index = path.lastIndexOf(File.separator);
            if (index >= 0)
                fname = path.substring(index + 1);
            else
                fname = path;
            return fname;
        }

        return "";
    }
}
