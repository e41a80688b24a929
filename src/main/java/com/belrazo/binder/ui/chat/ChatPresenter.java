package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.bbcode.EmojiCodes;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.ApiClient;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The chat screen's data side: it binds one conversation, subscribes to its feeds and hands the
 * view the latest page (older pages on demand, new ones as they arrive), and sends, edits and
 * deletes messages, voice messages and to-dos through the binder's feed interactor. The method
 * names are the ChatContract contract's; each one's comment says what it does for the screen.
 */
public class ChatPresenter implements ChatContract, FileListSource {
    private static final String TAG = "ChatPresenter";
    /** Feeds shown per page. */
    static final int PAGE_SIZE = 20;

    private BinderChatView view;
    private UserBinder userBinder;
    private Board board;
    private BinderInteractor3 feedInteractor;
    private final List<Feed> feeds = new ArrayList<>();
    /** Index in feeds of the oldest feed the view shows. */
    private int shownFrom;
    private long anchorSequence = -1;
    private long rangeSequence = -1;
    private boolean loaded;
    private boolean active;
    private boolean foreground;
    private boolean inviting;
    private List<BinderFile> copyFiles;
    private TodoItem2 forwardTodo;
    private SignatureInteractor2 signatureFiles;
    /** The conversation's signature files; the banner is counted again as they change. */
    private final List<SignatureFile> signFiles = new ArrayList<>();
    private final SignatureInteractor2.SignatureFilesListener signFilesListener = new SignatureInteractor2.SignatureFilesListener() {
        @Override
        public void onSignatureFilesAdded(List<SignatureFile> entries) {
            signFiles.removeAll(entries);
            signFiles.addAll(entries);
            showPendingDocuments();
        }

        @Override
        public void onSignatureFilesUpdated(List<SignatureFile> entries) {
            showPendingDocuments();
        }

        @Override
        public void onSignatureFilesRemoved(List<SignatureFile> entries) {
            signFiles.removeAll(entries);
            showPendingDocuments();
        }
    };

    private BoardInteractor3 transactionList;
    private final TransactionWatch transactionWatch = new TransactionWatch();

    /** Counts the active transactions again as they are added, changed or removed. */
    private class TransactionWatch implements BoardInteractor3.UserListener {
        @Override
        public void onUsersLoaded(List<WorkflowTask> tasks) {
            showTransactionCount();
        }

        @Override
        public void onUsersAdded(List<WorkflowTask> tasks) {
            showTransactionCount();
        }

        @Override
        public void onUsersRemoved(List<WorkflowTask> tasks) {
            showTransactionCount();
        }
    }

    private final Comparator<Feed> bySequence = new Comparator<Feed>() {
        @Override
        public int compare(Feed a, Feed b) {
            int c = Long.compare(a.getFeedSequence(), b.getFeedSequence());
            return c != 0 ? c : Long.compare(a.getCreatedTime(), b.getCreatedTime());
        }
    };

    private final BinderInteractor3.BinderListener feedListener = new BinderInteractor3.EmptyBinderListener() {
        @Override
        public void onBindersAdded2(List<Feed> added) {
            List<Feed> fresh = new ArrayList<>();
            for (Feed f : added) {
                if (!feeds.contains(f)) {
                    feeds.add(f);
                    fresh.add(f);
                }
            }
            Collections.sort(feeds, bySequence);
            if (view != null && !fresh.isEmpty()) {
                boolean atBottom = view.isAtBottom();
                view.onMessagesSent(fresh, true);
                if (!atBottom && countOthers(fresh) > 0) {
                    view.updateNewMessageCount(true, countOthers(fresh));
                } else if (atBottom) {
                    // at the end, the list follows the new rows
                    view.scrollToBottom();
                    if (foreground) {
                        markRead();
                    }
                }
                for (Feed f : fresh) {
                    if (!f.isActorMyself()) {
                        view.onMemberAdded(f.getActor2(), 0);
                    }
                }
            }
        }

        @Override
        public void onBindersUpdated2(List<Feed> updated) {
            if (view != null) {
                view.onFeedsUpdated(updated);
            }
        }

        @Override
        public void onBindersDeleted(List<Feed> deleted) {
            int from = shownFrom;
            for (Feed f : deleted) {
                int i = feeds.indexOf(f);
                if (i >= 0 && i < from) {
                    shownFrom--;
                }
            }
            feeds.removeAll(deleted);
            if (view != null) {
                view.onFeedsDeleted(deleted);
            }
        }
    };

    private static int countOthers(List<Feed> list) {
        int n = 0;
        for (Feed f : list) {
            if (!f.isActorMyself()) {
                n++;
            }
        }
        return n;
    }

    /** Binds the presenter to the conversation; the feeds load once a view is attached. */
    @Override
    public void bindBinder(UserBinder binder) {
        this.userBinder = binder;
        this.board = binder.getInnerBoard();
        if (feedInteractor != null) {
            feedInteractor.cleanup();
        }
        feedInteractor = new MemberRequestInteractorImpl();
        feedInteractor.addBinderListener(board, feedListener);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void initialize(UserBinder data) {
        bindBinder(data);
    }

    @Override
    public void attachView(BinderChatView view) {
        this.view = view;
        if (!loaded) {
            load();
        } else {
            view.setListItems(new ArrayList<>(feeds.subList(shownFrom, feeds.size())));
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onViewDestroyed() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        EventBus.getDefault().unregister(this);
        if (signatureFiles != null) {
            signatureFiles.cleanup();
            signatureFiles = null;
        }
        if (feedInteractor != null) {
            feedInteractor.cleanup();
            feedInteractor = null;
        }
        if (transactionList != null) {
            transactionList.cleanup();
            transactionList = null;
        }
        feeds.clear();
        loaded = false;
    }

    private void load() {
        if (view != null) {
            view.updateBoard(board, false);
            if (shouldShowHeader()) {
                view.showBinderHeader(board);
            }
            view.updateMessagingState(!board.isInactive(), false, false);
        }
        feedInteractor.loadAllBinders(new ResultCallback<Collection<Feed>>() {
            @Override
            public void onCompleted(Collection<Feed> result) {
                feeds.clear();
                feeds.addAll(result);
                Collections.sort(feeds, bySequence);
                loaded = true;
                shownFrom = firstShown();
                if (view != null) {
                    view.setListItems(new ArrayList<>(feeds.subList(shownFrom, feeds.size())));
                    if (anchorSequence < 0) {
                        // with no message to open at, the chat opens at its latest message
                        view.scrollToBottom();
                    }
                    view.updateBoard(board, false);
                }
                loadBanners();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "load: code={}, message={}", errorCode, message);
                if (view != null) {
                    view.onRefreshComplete();
                    view.showReloadFailedDialog(errorCode);
                }
            }
        });
        if (view != null) {
            view.updateUsers(board.loadMembers(true));
        }
    }

    /** The first feed to show: a page back from the end, or back to the anchor (the view scrolls to it). */
    private int firstShown() {
        int from = Math.max(0, feeds.size() - PAGE_SIZE);
        if (anchorSequence >= 0) {
            for (int i = 0; i < feeds.size(); i++) {
                if (feeds.get(i).getFeedSequence() >= anchorSequence) {
                    if (view != null) {
                        view.setPendingFeed(feeds.get(i));
                    }
                    return Math.min(from, i);
                }
            }
        }
        return from;
    }

    /** The files sent (20) whose signee of mine has yet to sign: the documents-to-sign banner. */
    private void showPendingDocuments() {
        int pending = 0;
        for (SignatureFile file : signFiles) {
            SignatureSigner mine = file.getStatus() == 20 ? file.getMySignee() : null;
            if (mine != null && mine.getActor().isMyself()) {
                pending++;
            }
        }
        if (view != null) {
            view.showPendingDocuments(pending);
        }
    }

    /** The transactions in progress: the active-transactions banner. */
    private void showTransactionCount() {
        int active = 0;
        List<Transaction> transactions = userBinder.retrieveTransactions();
        if (transactions != null) {
            for (Transaction t : transactions) {
                if (t.isActive() && !t.isCompleted()) {
                    active++;
                }
            }
        }
        if (view != null) {
            view.updateTransactionCount(active);
        }
    }

    /** The banners: active transactions and member requests waiting for approval. */
    private void loadBanners() {
        showTransactionCount();
        if (transactionList == null) {
            // counted again as the chat's transactions are added, change or go
            transactionList = new FileInteractor2(board);
            transactionList.registerUserListener(transactionWatch);
        }
        if (view != null) {
            // a client conversation whose client has not joined (10) or is disabled (20): the pending-client banner
            int status = ConversationUtils.getChatStatus(userBinder);
            view.onUserRelationPending(!userBinder.isLocal() && (status == 10 || status == 20));
        }
        if (signatureFiles == null) {
            signatureFiles = new PublicLinkInteractorImpl();
            signatureFiles.init(board, null, signFilesListener);
            signatureFiles.subscribeSignatureFiles(new ResultCallback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> files) {
                    signFiles.clear();
                    signFiles.addAll(files);
                    showPendingDocuments();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "signature files: code={}, message={}", errorCode, message);
                }
            });
        }
        showPendingInvites();
    }

    /** The member requests still waiting for approval (status 10): the pending-invites banner. */
    private void showPendingInvites() {
        feedInteractor.getBinders(new ResultCallback<Collection<Feed>>() {
            @Override
            public void onCompleted(Collection<Feed> requests) {
                int pending = 0;
                for (Feed request : requests == null ? Collections.<Feed>emptyList() : requests) {
                    if (request.getStatus() == 10) {
                        pending++;
                    }
                }
                if (view != null) {
                    view.updatePendingInvites(pending);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "member requests: code={}, message={}", errorCode, message);
            }
        });
    }

    private ResultCallback<Void> logged(final String what) {
        return new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "{} done", what);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "{}: code={}, message={}", what, errorCode, message);
                if (view != null) {
                    view.showError(message);
                }
            }
        };
    }

    private static String withEmoji(String text) {
        String out = text;
        for (Map.Entry<String, String> e : EmojiCodes.getReplacements().entrySet()) {
            out = out.replaceAll(e.getKey(), e.getValue());
        }
        return out;
    }

    private ChatControllerImpl controller() {
        return board == null ? null
                : (ChatControllerImpl) ActionListenerManager.getInstance().getObject(board.getObjectId(), "ChatController");
    }

    private void markRead() {
        userBinder.clearUnreadBadge(logged("clear unread"));
        BinderNotificationManager.getInstance().cancelNotification(board.getObjectId());
    }

    // ---- sending

    /** Sends the text as a message, with the mentioned users (the message is the first argument). */
    @Override
    public void showInviteDialog(String message, String senderName, long timeStamp, String richText, List<String> mentions) {
        feedInteractor.addMembers(withEmoji(message), richText, mentions, logged("send message"));
    }

    /** Creates a to-do from the text (input in to-do mode), for the mentioned users. */
    @Override
    public void showMemberPicker(String text, List<String> mentions) {
        createTodo(text, mentions, null);
    }

    /** Adds a to-do made from a message's text ("Add a To-Do" on a message). */
    @Override
    public void showNotifyDialog(String text, String unused, List<String> mentions) {
        showMemberPicker(text, mentions);
    }

    /** Adds a to-do with the typed name and the feed's file attached ("Add a To-Do" on a file). */
    @Override
    public void showShareDialog(Feed feed, String name, List<String> mentions) {
        createTodo(name, mentions, feed);
    }

    /** Creates the to-do for the mentioned users; the file of the feed, when one is given, is attached to it. */
    private void createTodo(String text, List<String> mentions, final Feed feed) {
        feedInteractor.createBinder(withEmoji(text), null, mentions, new ResultCallback<TodoItem2>() {
            @Override
            public void onCompleted(TodoItem2 result) {
                Log.d(TAG, "to-do created: {}", result);
                if (feed != null) {
                    final TodoInteractorImpl todo = new TodoInteractorImpl();
                    todo.registerListener(result, null);
                    final ResultCallback<Void> attached = logged("attach file");
                    todo.addBinders(Collections.<EntityBase>singletonList(feed.getFile()), new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void r) {
                            todo.cleanup();
                            attached.onCompleted(r);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            todo.cleanup();
                            attached.onError(errorCode, message);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "create to-do: code={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }

    /** Saves the edit of a message. */
    @Override
    public void showEditDialog(Feed feed, String text, List<String> mentions) {
        feedInteractor.assignUsers(feed, withEmoji(text), null, mentions, logged("edit message"));
    }

    /** Saves the edit of a page comment. */
    @Override
    public void showReplyDialog(Feed feed, String text, List<String> mentions) {
        showEditDialog(feed, text, mentions);
    }

    /** Saves the edit of a to-do comment. */
    @Override
    public void showAssignees(Feed feed, String text, List<String> mentions) {
        showEditDialog(feed, text, mentions);
    }

    /** Sends the recorded clip as a voice message; the placeholder row then leaves recording. */
    @Override
    public void showFeedTime(final Feed placeholder, String recordPath, long duration, String label) {
        feedInteractor.createComment(null, recordPath, duration, label, null, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.onMessagesSent(Collections.singletonList(placeholder), false);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "voice message: code={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(message);
                }
            }
        });
    }

    /** A recording started: the view shows a placeholder row for it. */
    @Override
    public void startRecord(String recordPath) {
        Feed placeholder = new Feed(true);
        placeholder.setOfflineType(102);
        placeholder.setCreatedTime(System.currentTimeMillis());
        placeholder.setActor(board.getSelfMember());
        if (view != null) {
            view.startRecording(placeholder);
        }
    }

    /** Sends a failed message again. */
    @Override
    public void resendFeed(Feed feed) {
        String text = feed.getBoardComment() != null ? feed.getBoardComment().getText() : null;
        if (!TextUtils.isEmpty(text)) {
            feedInteractor.addMembers(text, null, null, logged("resend"));
        }
    }

    /**
     * Download of a feed's file (path: the file's download path in the binder): the view opens
     * the binder's link to it, with the access token of the resource's download URL.
     */
    @Override
    public void showAvatar(final String path, PageResource resource) {
        final BinderFile file = resource == null ? null : resource.getResourceFile();
        new FileInteractor2(board).openBinder(resource, download(path, file));
    }

    /** Download of a file's pages (path: their download path in the binder), as showAvatar. */
    @Override
    public void showMentionList(String path, List<Page> pages, boolean useAnnotation) {
        final SignatureInteractor2 links = new PublicLinkInteractorImpl();
        links.init(board, null, null);
        final PreviewCallback open = download(path, pages == null || pages.isEmpty() ? null
                : pages.get(0).getFile());
        links.requestPublicViewUrls(null, pages, new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                links.cleanup();
                open.onSuccess(viewUrl, pictureUrl, downloadUrl);
            }

            @Override
            public void onError(int errorCode, String message) {
                links.cleanup();
                open.onError(errorCode, message);
            }
        });
    }

    private PreviewCallback download(final String path, final BinderFile file) {
        return new PreviewCallback() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                String link = BinderAppManager.getInstance().getDomainUrl() + "/board/" + board.getObjectId() + path;
                int token = downloadUrl == null ? -1 : downloadUrl.lastIndexOf("&t=");
                if (token >= 0) {
                    link += downloadUrl.substring(token);
                }
                if (view != null) {
                    view.openFile(link, board.getObjectId(), file);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "download link: code={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(message);
                }
            }
        };
    }

    // ---- deleting and flags

    /** Deletes the message (false = delete; the feed menu's delete of a message). */
    @Override
    public void setFeedRead(Feed feed, boolean keep) {
        if (!keep) {
            feedInteractor.deleteBinder(feed, logged("delete feed"));
        }
    }

    /** Deletes a chat reply. */
    @Override
    public void showFeedReply(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Deletes a page reply. */
    @Override
    public void deletePageReply(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Deletes a to-do reply. */
    @Override
    public void showFeedError(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Deletes a page reply or position comment. */
    @Override
    public void showFeedSaved(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Deletes a to-do (without replies). */
    @Override
    public void onFeedUpdated(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Deletes a flow attachment. */
    @Override
    public void onFeedRemoved(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Deletes a to-do attachment. */
    @Override
    public void showFeedOptions(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Deletes a signature file. */
    @Override
    public void showFeedRetry(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Deletes the pages of a file feed. */
    @Override
    public void showFeedDetail(Feed feed) {
        setFeedRead(feed, false);
    }

    /** Cancels an upload in progress. */
    @Override
    public void showFeedMenu(Feed feed) {
        setFeedRead(feed, false);
    }

    @Override
    public void setFavorite(Feed feed, boolean favorite) {
        feedInteractor.setStarred(feed, favorite, logged("favorite"));
    }

    /** Bookmarks (true) the message's flow or removes it: its base object feed enabled in it (BinderFlow.isInFlow). */
    @Override
    public void setTaskState(BinderFlow flow, boolean completed) {
        Feed feed = flow == null ? null : flow.getBaseObjectFeed();
        if (feed != null) {
            feedInteractor.setBinderEnabled(feed, completed, logged("task state"));
        }
    }

    // ---- paging

    /** Shows the page before the oldest feed shown (swipe to refresh); older = false reloads. */
    @Override
    public void reloadFeeds(boolean older) {
        if (view == null) {
            return;
        }
        if (!older) {
            reload();
            return;
        }
        int from = Math.max(0, shownFrom - PAGE_SIZE);
        showOlder(from);
    }

    private void showOlder(int from) {
        if (from >= shownFrom) {
            view.onRefreshComplete();
            return;
        }
        List<Feed> page = new ArrayList<>(feeds.subList(from, shownFrom));
        shownFrom = from;
        view.onFeedsLoaded(page, true, false);
        view.onRefreshComplete();
    }

    @Override
    public void reload() {
        loaded = false;
        load();
    }

    @Override
    public void setAnchorSequence(String sequenceType, long sequence) {
        anchorSequence = sequence;
    }

    @Override
    public void setFeedRange(String sequenceType, long sequence) {
        rangeSequence = sequence;
    }

    /** Shows the older feeds down to the range's sequence. */
    @Override
    public void loadFeedRange() {
        if (view == null) {
            return;
        }
        int from = shownFrom;
        while (from > 0 && feeds.get(from - 1).getFeedSequence() >= rangeSequence) {
            from--;
        }
        showOlder(from > 0 ? from - 1 : 0);
    }

    /**
     * Shows the given number of older feeds (the unread ones not shown yet) and, as loadFeedRange, the one before
     * them, which the unread divider follows (the unread badge jumps to the first unread).
     */
    @Override
    public void updateHeaderState(boolean connected, Integer count, boolean doSync) {
        if (view != null && count != null) {
            showOlder(Math.max(0, shownFrom - count - 1));
        }
    }

    /** Shows the latest page again (the new-messages badge). */
    @Override
    public void showTypingUser(String binderId, Long user) {
        shownFrom = Math.max(0, feeds.size() - PAGE_SIZE);
        if (view != null) {
            view.setListItems(new ArrayList<>(feeds.subList(shownFrom, feeds.size())));
        }
    }

    /** Scrolls to the first feed at or after the time. */
    @Override
    public void scrollToTime(long time) {
        for (Feed f : feeds) {
            if (f.getCreatedTime() >= time) {
                if (view != null) {
                    view.scrollToFeed(f, true);
                }
                return;
            }
        }
    }

    @Override
    public boolean isFullyLoaded() {
        return loaded && shownFrom == 0;
    }

    // ---- state the screen asks for

    /** Marks the conversation read (the new-messages badge was tapped). */
    @Override
    public void hideKeyboard() {
        markRead();
        if (view != null) {
            view.updateNewMessageCount(false, 0);
        }
    }

    /** The list reached its end (recording false) on the screen in the foreground: the conversation is read. */
    @Override
    public void setRecording(boolean recording) {
        if (!recording && foreground) {
            markRead();
        }
    }

    @Override
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        if (foreground && board != null) {
            markRead();
        }
        if (foreground && feedInteractor != null) {
            // back from the member requests: counted again
            showPendingInvites();
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /** The user is typing or recording (sent at most every 4 s by the screen). */
    @Override
    public void showEmptyState() {
        Log.d(TAG, "typing in {}", board.getObjectId());
    }

    @Override
    public void setSyncing(boolean syncing) {
        if (syncing) {
            showEmptyState();
        }
    }

    /** The user typed '@': the members to mention. */
    @Override
    public void dismissKeyboard() {
        if (view != null) {
            view.updateUsers(board.loadMembers(true));
        }
    }

    @Override
    public int getUnreadCount() {
        return userBinder.getUnreadFeedCount();
    }

    @Override
    public boolean isReadOnly() {
        return userBinder.isReadOnly();
    }

    @Override
    public boolean canEdit() {
        return !isReadOnly();
    }

    @Override
    public boolean canReply() {
        return !isReadOnly() && !board.isInactive();
    }

    /** Whether the user may add files to this conversation. */
    @Override
    public boolean hasMore() {
        return !isReadOnly() && CoreSdk.getInstance().getConversationPermissions().canAddFile();
    }

    /** A sent message closes the attach panel; the + button stays. */
    @Override
    public void setInputEnabled(boolean enable) {
        if (!enable && view != null) {
            view.onInputClosed();
        }
    }

    /** The host app takes the add-file button over. */
    @Override
    public boolean isInputVisible() {
        ChatControllerImpl controller = controller();
        return controller != null && controller.getAddFilesActionListener() != null;
    }

    /** A private (1:1) conversation has nobody to mention. */
    @Override
    public boolean isMentionDisabled() {
        return userBinder.isPrivateConversation();
    }

    @Override
    public boolean shouldShowHeader() {
        return !TextUtils.isEmpty(board.getDescription());
    }

    @Override
    public boolean canSelectBinder() {
        return true;
    }

    @Override
    public boolean interceptShare(String type, String label, String extra) {
        return false;
    }

    /** A client conversation shows the pending-client banner. */
    @Override
    public boolean isLoading() {
        return board.isRelation();
    }

    @Override
    public boolean isNetworkAvailable() {
        ApiClient client = SessionManager.getApiClient();
        return client != null && client.getConnectionState() == ApiClient.ConnectionState.CONNECTED;
    }

    /** A member whose profile can't be opened (a team or a removed member). */
    @Override
    public boolean isSelected(Member member) {
        return member.isTeam() || member.isDeleted();
    }

    @Override
    public boolean hasPendingMessages() {
        return inviting;
    }

    @Override
    public boolean checkAction(int actionId, String chatId) {
        return loaded;
    }

    // ---- navigation the screen hands over

    /** Opens the conversation's email address (the "email to binder" action). */
    @Override
    public void clearInput() {
        if (view != null) {
            view.openEmailBinder(board.getEmailAddress());
        }
    }

    /** Calls the member back (missed call). */
    @Override
    public void showProfile(Member member) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(member));
        ActivityNavigator.navigateToMeet(BinderAppManager.getAppContext(), null, args);
    }

    /** Resends the invitation of the client who has not joined (or left). */
    @Override
    public void onViewClicked(View v) {
        ChatControllerImpl controller = controller();
        if (controller != null && controller.getResendInvitationActionListener() != null && view != null) {
            view.onResendInvitation(v);
            return;
        }
        inviting = true;
        final UserBinder binder = userBinder;
        final RelationInteractorImpl invites = new RelationInteractorImpl();
        invites.addListener(SessionManager.getApiClient(), null);
        invites.updateInvitee(CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(binder), true,
                new ResultCallback<String>() {
            @Override
            public void onCompleted(String permaId) {
                inviting = false;
                invites.cleanup();
                if (view != null) {
                    view.onTransferDone(binder, true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                inviting = false;
                invites.cleanup();
                if (view != null) {
                    view.onTransferDone(binder, false);
                }
            }
        });
    }

    @Override
    public void showPendingClient(UserBinder openInBinder) {
        Log.i(TAG, "open in binder {}", openInBinder.getBoardId());
    }

    @Override
    public void openFile(BinderFile file, Page page) {
        if (file != null) {
            ActivityNavigator.navigateToPageView2(BinderAppManager.getAppContext(), board, file);
        }
    }

    @Override
    public void handleEntityAction(Feed feed, EntityBase target) {
        if (target instanceof BinderFile) {
            openFile((BinderFile) target, null);
        }
    }

    /** Shares a meet recording feed: its public link goes to the share sheet. */
    @Override
    public void onMeetFeedAction(final Feed feed, final UserBinder meet) {
        feedInteractor.getBinderUrl(feed, new ResultCallback<String>() {
            @Override
            public void onCompleted(String url) {
                if (view != null) {
                    view.shareFeed(feed, url, meet == null ? null : meet.getMeetTopic(), null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "share link: code={}, message={}", errorCode, message);
            }
        });
    }

    /** A bot button: posts its callback to the bot's server. */
    @Override
    public void sendBotPostback(Feed feed, String args, String primary, String meta, String domainUrl) {
        new PostBotCallbackTask(feed, args, primary, meta, domainUrl, view).execute();
    }

    /** A bot asks the user to link an account: opens the bot's link page. */
    @Override
    public void linkBotAccount(Feed feed) {
        if (feed.getBot() != null && view != null) {
            view.openUrl(feed.getBot().getResolvedUrl());
        }
    }

    /** Saves the conversation's description (its header). */
    @Override
    public void setDescription(String description) {
        new FileInteractor2(board).setPermission((int) board.getAcdSrStatus(), null, description, logged("description"));
    }

    /** The annotations of a page (for a download or share of it). */
    @Override
    public List<SvgTag> getElements(Page page) {
        final List<SvgTag> elements = new ArrayList<>();
        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);
        interactor.listMembers(new ResultCallback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> result) {
                if (result != null) {
                    elements.addAll(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "elements of {}: code={}", page.getId(), errorCode);
            }
        });
        interactor.cleanup();
        return elements;
    }

    @Override
    public void setCopyFiles(List<BinderFile> files) {
        this.copyFiles = files;
    }

    @Override
    public void setForwardTodo(TodoItem2 todo) {
        this.forwardTodo = todo;
    }

    /**
     * The binder picker's answer (SelectBinderPresenterImpl posts the picked binder under the
     * action id the chat opened it with): 124 copies the picked files there, 126 moves a file,
     * 115 forwards the to-do.
     */
    @Subscribe
    public void onBinderPicked(ActionPayload payload) {
        if (!(payload.getTarget() instanceof UserBinder) || board == null) {
            return;
        }
        final UserBinder target = (UserBinder) payload.getTarget();
        Bundle data = payload.getData() instanceof Bundle ? (Bundle) payload.getData() : null;
        BinderFolderVO folderVO = data == null ? null : (BinderFolderVO) Parcels.unwrap(data.getParcelable("BinderFolderVO"));
        switch (payload.getType()) {
            case 124:
                if (copyFiles != null) {
                    copy(target, folderVO);
                }
                break;
            case 126:
                if (copyFiles != null) {
                    move(target, folderVO);
                }
                break;
            case 114:
                // Sent once, by the conversation the message was copied from.
                if (data != null && data.getString("data") != null
                        && board.getObjectId().equals(data.getString("sourceBoardId"))) {
                    final MemberRequestInteractorImpl messages = new MemberRequestInteractorImpl();
                    messages.addBinderListener(new Board(target.getBoardId()), null);
                    messages.addMembers(data.getString("data"), null, null, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            messages.cleanup();
                            if (view != null) {
                                view.onBinderSelected(114, target);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "copy message: code={}, message={}", errorCode, message);
                            messages.cleanup();
                        }
                    });
                }
                break;
            case 115:
                if (forwardTodo != null) {
                    TodoInteractorImpl todo = new TodoInteractorImpl();
                    todo.registerListener(forwardTodo, null);
                    todo.updateSettings(target, logged("forward to-do"));
                    forwardTodo = null;
                    if (view != null) {
                        view.onBinderSelected(115, target);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void copy(final UserBinder target, BinderFolderVO folderVO) {
        final SignatureInteractor2 files = new PublicLinkInteractorImpl();
        files.init(board, null, null);
        files.copyFiles(copyFiles, target.getBoardId(), folderVO == null ? null : folderVO.toBinderFolder(), null,
                false, false, new ResultCallback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> result) {
                        files.cleanup();
                        copyFiles = null;
                        if (view != null) {
                            // a copy done while the chat is behind the picker only says so
                            view.onCopyFinished(target, !foreground);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        files.cleanup();
                        if (view != null) {
                            view.showCopyFailed();
                        }
                    }
                });
    }

    private void move(final UserBinder target, BinderFolderVO folderVO) {
        final SignatureInteractor2 files = new PublicLinkInteractorImpl();
        files.init(board, null, null);
        files.moveFiles(copyFiles, target.getInnerBoard(), folderVO == null ? null : folderVO.toBinderFolder(), null,
                new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        files.cleanup();
                        copyFiles = null;
                        if (view != null) {
                            view.onMoveSuccess(target);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        files.cleanup();
                        if (view != null) {
                            view.onMoveFailed();
                        }
                    }
                });
    }
}
