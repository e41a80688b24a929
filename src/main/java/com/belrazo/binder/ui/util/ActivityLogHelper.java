/*
 * Builds activity-log records for user actions and sends them to the server. Each specific logger
 * fills a small activity object, serializes it to JSON with Gson and passes that as the detail
 * string to logActivity, which hands it to postActivityLog along with the current org id. The
 * clip, scan and download loggers first look up the conversation by board id so the record can
 * carry the chat title. They post from both the success and error callbacks of that lookup, so a
 * failed lookup only drops the name. The other loggers post straight away.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.interactor.ActivityLogInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserActivityInteractorImpl;
import com.belrazo.binder.ui.activitylog.ClipActivity;
import com.belrazo.binder.ui.activitylog.FileDownloadActivity;
import com.belrazo.binder.ui.activitylog.FileScanActivity;
import com.belrazo.binder.ui.activitylog.SignatureCreatedActivity;
import com.belrazo.binder.ui.activitylog.TodoActivity;
import com.belrazo.binder.ui.activitylog.TransactionButtonClickActivity;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.util.Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class ActivityLogHelper {
    private static final String TAG = "ActivityLogHelper";

    /**
     * Logs with no explicit user: the user id passed to postActivityLog is null, and only type,
     * action, object id and detail come from the caller.
     */
    public static void logActivity(String type, String action, String objectID, String detail) {
        postActivityLog(null, type, action, objectID, detail);
    }

    /**
     * Each call makes its own interactor and cleans it up in whichever callback fires, so
     * interactors are never shared between posts. The org id is read from the session at call
     * time.
     */
    public static void postActivityLog(String userID, String type, String action, String objectID,
            String detail) {
        Log.i(TAG, "detail=" + detail);
        String orgID = SessionManager.getInstance().getOrgId();
        final ActivityLogInteractor interactor = new UserActivityInteractorImpl();
        interactor.postActivityLog(userID, type, action, orgID, objectID, detail, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                // Failures are only written to the log and are not reported back to the caller.
                Log.e(TAG, "postActivityLog errorCode = {}, message = {}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    /**
     * Files with no original resource are skipped entirely, so the URL and sequence read below
     * always come from a real resource.
     */
    public static void logClipRecorded(final BinderFile file, String type) {
        if (file == null || file.getOriginalResource() == null) {
            return;
        }

        final ClipActivity clipActivity = new ClipActivity();
        clipActivity.setFileName(file.getName());
        clipActivity
                .setUrl(file.getOriginalResource() == null ? "" : file.getOriginalResource().getUrl());

        clipActivity.setBoardId(file.getBoardId());
        clipActivity.setResourceSequence(
                file.getOriginalResource() == null ? 0L : file.getOriginalResource().getSequence());
        clipActivity.setType(type);

        // Both branches post the same record, and only a successful lookup with a non-null chat
        // adds the conversation name, so the entry is written even when the chat cannot be
        // fetched.
        ConversationUtils.fetchChatById(file.getBoardId(), new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder ub) {
                if (ub != null) {
                    clipActivity.setConversationName(ConversationUtils.getChatTitle(ub));
                }
                String detail = new Gson().toJson(clipActivity, ClipActivity.class);
                logActivity("FILE_ACTIONS", "CLIP_RECORDED", file.getBoardId(), detail);
            }

            @Override
            public void onError(int errorCode, String message) {
                String detail = new Gson().toJson(clipActivity, ClipActivity.class);
                logActivity("FILE_ACTIONS", "CLIP_RECORDED", file.getBoardId(), detail);
            }
        });
    }

    /**
     * Filed under the destination board's id, with both conversation titles from
     * ConversationUtils.getChatTitle; callers must pass non-null boards and item.
     */
    public static void logTodoCopied(UserBinder srcBoard, UserBinder destBoard,
            TodoItem2 todoItem) {
        TodoActivity activity = new TodoActivity();
        activity.setOriginal_conversation_name(ConversationUtils.getChatTitle(srcBoard));
        activity.setConversation_name(ConversationUtils.getChatTitle(destBoard));
        activity.setTitle(todoItem.getName());
        String detail = new Gson().toJson(activity);
        logActivity("TO_DOS", "TO_DO_COPIED", destBoard.getBoardId(), detail);
    }

    /**
     * Resolves the board id, content type and page type from the file and its first page before
     * the conversation lookup.
     */
    public static void logFileDownloaded(BinderFile binderFile) {
        if (binderFile == null) {
            return;
        }
        PageResource resource = binderFile.getOriginalResource();
        // The content type stays empty when the file has no original resource.
        String type = "";
        if (resource != null) {
            type = resource.getContentType();
        }

        String boardId = binderFile.getBoardId();
        final FileDownloadActivity activity = new FileDownloadActivity();
        List<Page> pages = binderFile.getPages();
        // Only the first page is read: it supplies the page type and, when the file itself has no
        // board id, the board id. A file with an empty board id whose first page belongs to binder
        // X is logged under X.
        if (pages != null && !pages.isEmpty()) {
            Page page = pages.get(0);
            activity.setPageType(page.getPageType());
            if (TextUtils.isEmpty(boardId)) {
                boardId = page.getBinderId();
            }
        }

        activity.setFile_name(binderFile.getName());
        // The sequence is stored as text, empty without a resource, whereas the clip and scan
        // records use the number 0.
        activity.setResourceSequence(resource != null ? String.valueOf(resource.getSequence()) : "");
        activity.setBoardId(boardId);
        activity.setFileSequence(binderFile.getSequence());
        activity.setType(type);
        activity.setSignature(binderFile instanceof SignatureFile);

        ConversationUtils.fetchChatById(boardId, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder ub) {
                if (ub != null) {
                    activity.setConversationName(ConversationUtils.getChatTitle(ub));
                }
                String detail = new Gson().toJson(activity, FileDownloadActivity.class);
                // Uses the resolved board id on the activity, which may come from the first page
                // rather than the file.
                logActivity("FILE_ACTIONS", "FILE_DOWNLOADED", activity.getBoardId(), detail);
            }

            @Override
            public void onError(int errorCode, String message) {
                String detail = new Gson().toJson(activity, FileDownloadActivity.class);
                logActivity("FILE_ACTIONS", "FILE_DOWNLOADED", activity.getBoardId(), detail);
            }
        });
    }

    /**
     * Same flow as logClipRecorded, but fills a FileScanActivity and posts FILE_SCANNED.
     */
    public static void logFileScanned(final BinderFile file, String type) {
        if (file == null || file.getOriginalResource() == null) {
            return;
        }

        final FileScanActivity fileScanActivity = new FileScanActivity();
        fileScanActivity.setFile_name(file.getName());
        fileScanActivity
                .setUrl(file.getOriginalResource() == null ? "" : file.getOriginalResource().getUrl());
        fileScanActivity.setBoardId(file.getBoardId());
        fileScanActivity.setResourceSequence(
                file.getOriginalResource() == null
                        ? 0L : file.getOriginalResource().getSequence());
        fileScanActivity.setType(type);

        ConversationUtils.fetchChatById(file.getBoardId(), new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder ub) {
                if (ub != null) {
                    fileScanActivity.setConversationName(ConversationUtils.getChatTitle(ub));
                }
                String detail = new Gson()
                        .toJson(fileScanActivity, FileScanActivity.class);
                logActivity("FILE_ACTIONS", "FILE_SCANNED", file.getBoardId(), detail);
            }

            @Override
            public void onError(int errorCode, String message) {
                String detail = new Gson()
                        .toJson(fileScanActivity, FileScanActivity.class);
                logActivity("FILE_ACTIONS", "FILE_SCANNED", file.getBoardId(), detail);
            }
        });
    }

    /**
     * Same record as logTodoCopied under TO_DO_FORWARDED, again keyed by the destination board.
     */
    public static void logTodoForwarded(UserBinder srcBoard, UserBinder destBoard,
            TodoItem2 todoItem) {
        TodoActivity activity = new TodoActivity();
        activity.setOriginal_conversation_name(ConversationUtils.getChatTitle(srcBoard));
        activity.setConversation_name(ConversationUtils.getChatTitle(destBoard));
        activity.setTitle(todoItem.getName());
        String detail = new Gson().toJson(activity);
        logActivity("TO_DOS", "TO_DO_FORWARDED", destBoard.getBoardId(), detail);
    }

    /**
     * The board id comes from the caller rather than the file; a null file logs nothing.
     */
    public static void logSignatureRequestCreated(final SignatureFile file, String boardId) {
        if (file == null) {
            return;
        }
        SignatureCreatedActivity activity = new SignatureCreatedActivity();
        activity.setDocumentName(file.getName());
        activity.setSignatureSequence(file.getSequence());
        activity.setBoardId(boardId);
        List<SignatureSigner> signers = file.getSignees();
        // Signer names are joined with commas and no spaces, so three signers give "a,b,c". A null
        // list leaves assignees unset, while an empty list sets an empty string.
        if (signers != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < signers.size(); i++) {
                sb.append(signers.get(i).getActor().getName());
                if (i != signers.size() - 1) {
                    sb.append(",");
                }
            }
            activity.setAssignees(sb.toString());
        }
        String detail = new Gson().toJson(activity);
        logActivity("E_SIGNATURE", "ESIGN_REQUEST_CREATED", boardId, detail);
    }

    public static void logTransactionButtonClicked(final WorkflowTask task) {
        if (task == null) {
            return;
        }

        List<String> assignees = new ArrayList<>();
        List<WorkflowTask.TaskStep> steps = task.getSteps();
        if (steps != null && !steps.isEmpty()) {
            for (WorkflowTask.TaskStep step : steps) {
                assignees.add(step.getAssignee().getName());
            }
        }
        // With no steps the joined string is empty, and the record is still sent.
        String assignee = StringUtils.join(assignees, ",");
        TransactionButtonClickActivity activity = new TransactionButtonClickActivity();
        activity.setTitle(task.getTitle());
        activity.setSubtitle(task.getSubtitle());
        activity.setAssignee(assignee);

        String detail = new Gson().toJson(activity);
        logActivity("TRANSACTIONS", "ACTED_ON_TRANSACTION", task.getBinderId(), detail);
    }

    /**
     * Sends empty object id and detail and leaves the user id null.
     */
    public static void logUserSessionExpired() {
        logActivity("USER_SESSIONS", "USER_SESSION_EXPIRED", "", "");
    }

    /**
     * Same event, but the given user id is sent instead of null.
     */
    public static void logUserSessionExpiredWithId(String userId) {
        postActivityLog(userId, "USER_SESSIONS", "USER_SESSION_EXPIRED", "", "");
    }

}
