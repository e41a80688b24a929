/*
 * Holds one binder's board and two long-lived interactors built on it by initialize, which must
 * run before attachView because attachView reads both. A view may attach and detach many times;
 * the first attach starts a single load, and every asynchronous callback reads the view field when
 * it fires, so results that arrive while no view is attached are dropped. All attach-sheet uploads
 * share one chat file interactor and one callback factory that logs success and passes errors to
 * the view. To-do and feed lookups create short-lived interactors that are cleaned up in both
 * callback branches. Starting or joining a meet ends in openMeet or onMeetError, and cleanup
 * releases the two long-lived interactors.
 */
package com.belrazo.binder.ui.conversation;

import android.app.Activity;
import android.net.Uri;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.common.BinderLoadResult;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AgentInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The binder screen's data side: it loads the binder (the screen's tabs wait for it), uploads
 * what the attach sheet picked (photos, videos, files, a location, a contact card, a scan, a new
 * whiteboard) into the conversation or the given folder, invites members, opens an item by its
 * sequence, and answers the app-wide conversation events the ConversationEventRouter hands it.
 */
public class ConversationPresenter implements ConversationEventListener {
    private static final String TAG = "ConversationPresenter";

    /**
     * Null while detached; every callback checks it before use rather than keeping the view it
     * started with.
     */
    private ConversationView view;
    private UserBinder binder;
    private Board board;
    private BoardInteractor3 boardInteractor;
    private ChatInteractor fileInteractor;
    /**
     * Set only when the load succeeds, so a later attach skips reloading, while a failed load is
     * tried again on the next attach.
     */
    private boolean loaded;

    @Override
    public void initialize(UserBinder data) {
        // The binder is kept for inviting members; the board supplies the object id and backs both
        // interactors below.
        this.binder = data;
        this.board = data.getInnerBoard();
        boardInteractor = new FileInteractor2(board);
        fileInteractor = new ChatFileInteractor();
        fileInteractor.removeMessage(board);
        ConversationEventRouter.start();
    }

    /**
     * The parameter hides the field, so the callbacks below name ConversationPresenter.this.view
     * to reach whichever view is attached when they run, not the one passed here.
     */
    @Override
    public void attachView(ConversationView view) {
        this.view = view;
        if (loaded) {
            return;
        }
        boardInteractor.fetchUserProfile(board.getObjectId(), new ResultCallback<BinderLoadResult>() {
            @Override
            public void onCompleted(BinderLoadResult result) {
                loaded = true;
                if (ConversationPresenter.this.view != null) {
                    ConversationPresenter.this.view.hideProgress3();
                    ConversationPresenter.this.view.onTodoAvailable(true);
                    ConversationPresenter.this.view.onBoardUpdated(board);
                    ConversationPresenter.this.view.finishView();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // loaded stays false here, so attaching again retries the load.
                Log.e(TAG, "load {}: code={}, message={}", board.getObjectId(), errorCode, message);
                if (ConversationPresenter.this.view != null) {
                    ConversationPresenter.this.view.showDialog();
                }
            }
        });
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        // The null checks let cleanup run even when initialize never did.
        if (boardInteractor != null) {
            boardInteractor.cleanup();
        }
        if (fileInteractor != null) {
            fileInteractor.cleanup();
        }
    }

    /**
     * Builds one callback per upload; the label only tags the log lines, and an error reaches the
     * view only if one is attached when it arrives.
     */
    private ResultCallback<BinderFile> uploaded(final String what) {
        return new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.d(TAG, "{} uploaded: {}", what, file);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "{}: code={}, message={}", what, errorCode, message);
                if (view != null) {
                    view.onError(errorCode, message);
                }
            }
        };
    }

    /**
     * Keeps just the last path element as the display name, for example "/sdcard/DCIM/a.jpg" gives
     * "a.jpg"; a null path gives a null name.
     */
    private static String nameOf(String path) {
        return path == null ? null : new File(path).getName();
    }

    // ---- the attach sheet

    @Override
    public void uploadPhoto(MediaPickResult.PhotoItem photo, BinderFolder folder) {
        fileInteractor.prepareTimedMessage(folder, photo.path, nameOf(photo.path), photo.width, photo.height, null, null,
                false, null, uploaded("photo"));
    }

    @Override
    public void uploadPhotos(List<MediaPickResult.PhotoItem> photos, BinderFolder folder) {
        // Each photo is its own upload with its own callback, so one failure neither stops the
        // rest nor hides their errors; an empty list sends nothing.
        for (MediaPickResult.PhotoItem photo : photos) {
            uploadPhoto(photo, folder);
        }
    }

    @Override
    public void uploadVideo(MediaPickResult.VideoItem video, BinderFolder folder) {
        // A local file wins over the URI; width and height are passed as 0 for video.
        String path = video.file != null ? video.file.getAbsolutePath() : String.valueOf(video.uri);
        fileInteractor.sendMessage(folder, path, video.getName(), 0, 0, null, null, video.getSize(), false, null,
                uploaded("video"));
    }

    @Override
    public void uploadLocation(MediaPickResult.PhotoItem location, BinderFolder folder, String address) {
        // The address is also passed as the upload's name, and the coordinates travel as decimal
        // strings under the latitude and longitude keys.
        Map<String, String> extras = new HashMap<>();
        extras.put("address", address);
        extras.put("latitude", String.valueOf(location.latitude));
        extras.put("longitude", String.valueOf(location.longitude));
        fileInteractor.sendMessageWithExtras(folder, location.path, address, location.width, location.height, null, extras,
                false, null, uploaded("location"));
    }

    @Override
    public void uploadFiles(List<Uri> uris, BinderFolder folder) {
        // A null list is ignored; each URI then becomes its own attachment named by its last path
        // segment.
        if (uris == null) {
            return;
        }
        for (Uri uri : uris) {
            fileInteractor.sendAttachment(folder, uri, uri.getLastPathSegment(), false, null, uploaded("file"));
        }
    }

    /**
     * Contacts and scans take the same call and differ only in their log label.
     */
    @Override
    public void uploadContact(BinderFolder folder, String path, String name) {
        fileInteractor.prepareMessage(folder, path, name, false, null, uploaded("contact"));
    }

    @Override
    public void uploadScannedDoc(BinderFolder folder, String path, String name) {
        fileInteractor.prepareMessage(folder, path, name, false, null, uploaded("scan"));
    }

    @Override
    public void createWhiteboard(BinderFolder folder, int width, int height, String title) {
        fileInteractor.sendAudioMessage(folder, width, height, title, false, uploaded("whiteboard"));
    }

    /** No repository app is linked: the built-in repository list opens. */
    @Override
    public boolean openRepository(Activity activity, BinderFolder folder) {
        return false;
    }

    @Override
    public void inviteMembers(InviteesVO invitees) {
        // A fresh interactor per invitation; on success the view's list is refreshed, on failure
        // the view gets the code and message.
        BinderInteractor2 interactor = new BinderInteractorImpl();
        interactor.inviteMembers(binder, invitees, 200, null, false, true, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.refreshList();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onInviteSentFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void startMeet(UserBinder meet) {
        // The view is dismissed before the meet starts; the result goes through openMeet or
        // onMeetError like a join does.
        if (view != null) {
            view.dismiss();
        }
        LiveMeetManager.getInstance().startScheduledMeet2(meet, null, new LiveMeetManager.JoinResultCallback() {
            @Override
            public void onMeetIdReady(String meetId) {
                openMeet(meetId);
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                onMeetError(errorCode, errorMsg);
            }
        }, null);
    }

    @Override
    public void joinMeet(UserBinder meet) {
        if (view != null) {
            // Loading is shown here and hidden, through ProgressHud, in openMeet or onMeetError.
            view.showLoading();
        }
        LiveMeetManager.getInstance().joinScheduledMeet(meet, new LiveMeetManager.JoinListener() {
            @Override
            public void onError5(int errorCode, String message) {
                onMeetError(errorCode, message);
            }

            // Intermediate join states are not shown; only completion or an error changes the
            // screen.
            @Override
            public void onJoinStatus(LiveMeetManager.JoinStatus status) {
            }

            @Override
            public void onJoinCompleted(String meetId) {
                openMeet(meetId);
            }
        });
    }

    /** The meet started or joined (the session runs): the live meet screen opens. */
    private void openMeet(String meetId) {
        // The HUD is dismissed even when no view is attached, so it is not left on screen.
        ProgressHud.dismiss2();
        if (view != null) {
            view.onMeetStarted(meetId);
        }
    }

    private void onMeetError(int errorCode, String message) {
        Log.w(TAG, "meet: code={}, message={}", errorCode, message);
        ProgressHud.dismiss2();
        if (view != null) {
            view.onError(errorCode, message);
        }
    }

    /**
     * Opens the item of the binder with the feed sequence: the feed's detail, its to-do, page,
     * file or flow by the type asked for.
     */
    @Override
    public void openItem(String kind, final long sequence, String binderId) {
        // Requests for any other binder, or before a board is set, are dropped.
        if (board == null || binderId == null || !binderId.equals(board.getObjectId())) {
            return;
        }
        if ("file".equals(kind)) {
            // Files are found by walking the binder's folders, without a separate load.
            BinderFile file = findFile(sequence);
            if (file != null && view != null) {
                view.showFile(file);
            }
        } else if ("todo".equals(kind)) {
            // A throwaway interactor observes this board just long enough to load its to-dos and
            // is cleaned up in both callbacks.
            final TodoListInteractorImpl todos = new TodoListInteractorImpl();
            todos.observeBinder(board, null);
            todos.loadArchivedBinders(new ResultCallback<List<TodoItem>>() {
                @Override
                public void onCompleted(List<TodoItem> result) {
                    todos.cleanup();
                    if (result == null || view == null) {
                        return;
                    }
                    // The first to-do whose sequence matches opens and the scan stops; no match
                    // opens nothing.
                    for (TodoItem todo : result) {
                        if (todo.getSequence() == sequence) {
                            view.openTodoWithChat(todo);
                            return;
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    todos.cleanup();
                    Log.w(TAG, "open to-do {}: code={}, message={}", sequence, errorCode, message);
                }
            });
        }
    }

    /**
     * The binder's file with this sequence, in its top level or any folder; null when none.
     */
    private BinderFile findFile(long sequence) {
        // Breadth-first walk: the id list starts with one entry and grows as subfolders are found,
        // so files nearer the top are checked first.
        List<String> folderIds = new java.util.ArrayList<>();
        folderIds.add("");
        // An index loop, not for-each, because ids are appended during the walk and a for-each
        // over a growing ArrayList would throw ConcurrentModificationException.
        for (int i = 0; i < folderIds.size(); i++) {
            BinderFolder folder = new BinderFolder();
            folder.setObjectId(board.getObjectId());
            folder.setId(folderIds.get(i));
            for (BinderFile file : folder.getFiles()) {
                if (file.getSequence() == sequence) {
                    return file;
                }
            }
            for (BinderFolder sub : folder.getSubFolders()) {
                folderIds.add(sub.getId());
            }
        }
        return null;
    }

    @Override
    public void locateItem(final String type, final long sequence) {
        final BinderInteractor3 feeds = new MemberRequestInteractorImpl();
        feeds.addBinderListener(board, null);
        // Asks for one feed starting just before the sequence, for example sequence 42 asks for 1
        // feed from 41, then checks the sequence itself below.
        feeds.loadBinders(sequence - 1, 1, null, new ResultCallback<Collection<Feed>>() {
            @Override
            public void onCompleted(Collection<Feed> result) {
                feeds.cleanup();
                Feed feed = null;
                // The whole result is scanned; if several feeds match, the last one is kept.
                for (Feed f : result) {
                    if (f.getFeedSequence() == sequence) {
                        feed = f;
                    }
                }
                if (view == null) {
                    return;
                }
                if (feed == null) {
                    view.onFeedNotFound(sequence);
                } else if ("todo".equals(type) && feed.getTodo() != null) {
                    view.scrollToFeed(feed.getTodo());
                } else if ("page".equals(type) && feed.getFirstPage() != null) {
                    view.openPage(feed.getFirstPage());
                } else if ("file".equals(type) && feed.getFile() != null) {
                    view.showFile(feed.getFile());
                } else if ("flow".equals(type) && feed.getFlow() != null) {
                    view.showFlowDetail(feed.getFlow());
                } else {
                    view.openFeedDetail(feed);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                feeds.cleanup();
                // A failed load is shown the same way as a missing feed.
                if (view != null) {
                    view.onFeedNotFound(sequence);
                }
            }
        });
    }

    // ---- app-wide events (ConversationEventRouter)

    /** A feed of this binder was picked elsewhere (favorites, mentions): its detail opens. */
    @Override
    public void onEventType128(ActionPayload payload) {
        // Only feed targets are handled, and only feeds of this board, checked by object id below.
        if (!(payload.getTarget() instanceof Feed)) {
            return;
        }
        Feed feed = (Feed) payload.getTarget();
        if (board.getObjectId().equals(feed.getObjectId())) {
            // Navigation goes through the current activity, not the view, so it works whether or
            // not a view is attached.
            ActivityNavigator.navigateToFlowDetailWithFeed(BinderAppManager.getCurrentActivity(), feed, false);
        }
    }

    /** Files downloaded from a file browser (their paths): uploaded to the binder's folder. */
    @Override
    @SuppressWarnings("unchecked")
    public void onEventType123(ActionPayload payload) {
        // With a target that is not a folder, the folder is null when passed to each upload.
        BinderFolder folder = payload.getTarget() instanceof BinderFolder ? (BinderFolder) payload.getTarget() : null;
        if (!(payload.getData() instanceof List)) {
            return;
        }
        if (view != null) {
            view.hideLoading();
        }
        // Every path is uploaded with its own callback; the view then shows its empty state once
        // every upload call has returned, not when the uploads finish.
        for (String path : (List<String>) payload.getData()) {
            fileInteractor.prepareMessage(folder, path, nameOf(path), false, null, uploaded("imported file"));
        }
        if (view != null) {
            view.showEmpty();
        }
    }

    /**
     * These event types are accepted and only logged with the board's id; nothing else happens for
     * them.
     */
    @Override
    public void onEventType129(ActionPayload payload) {
        Log.d(TAG, "event 129 ignored in {}", board.getObjectId());
    }

    @Override
    public void onEventType132(ActionPayload payload) {
        Log.d(TAG, "event 132 ignored in {}", board.getObjectId());
    }

    @Override
    public void onEventType136(ActionPayload payload) {
        Log.d(TAG, "event 136 ignored in {}", board.getObjectId());
    }

    @Override
    public void onEventType145(ActionPayload payload) {
        Log.d(TAG, "event 145 ignored in {}", board.getObjectId());
    }

    @Override
    public void onEventType162(ActionPayload payload) {
        Log.d(TAG, "event 162 ignored in {}", board.getObjectId());
    }

    @Override
    public void onEventType198(ActionPayload payload) {
        Log.d(TAG, "event 198 ignored in {}", board.getObjectId());
    }

    @Override
    public void onEventType183(ActionPayload payload) {
        // A short-lived interactor, cleaned up in both callbacks. The payload must carry an
        // AgentDevice target and FileEntry data, or the casts below throw ClassCastException.
        final AgentInteractorImpl agents = new AgentInteractorImpl();
        agents.retrieveMemberBinders(SessionManager.getInstance().getCurrentUser(), null);
        agents.addDocumentToBinder((AgentDevice) payload.getTarget(), (FileEntry) payload.getData(), board.getObjectId(),
                new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        agents.cleanup();
                        Log.d(TAG, "agent file uploaded to {}", board.getObjectId());
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        agents.cleanup();
                        Log.e(TAG, "agent file: code={}, message={}", errorCode, message);
                    }
                });
    }

    /** A meet event (165): a meet of this binder started, the screen opens it. */
    @Override
    public void onMeetingEvent(ActionPayload payload) {
        // The meet's session key is handed on only when a view is attached; otherwise the event is
        // dropped.
        if (payload.getTarget() instanceof UserBinder && view != null) {
            view.onMeetStarted(((UserBinder) payload.getTarget()).getMeetSessionKey());
        }
    }
}
