/*
 * Uploads a recorded clip into a chat for the preview screen. initialize must run first with the
 * board; it creates a chat-file interactor and a sub-file interactor. attachView then hooks the
 * chat controller's content-filter listener onto the chat-file interactor. createClipFile first
 * fetches the folder's existing files to derive a unique clip name, then sends the file with its
 * dimensions, images and duration, reporting progress, the new file or an error to the view.
 * Callbacks that arrive after detachView or cleanup find null references and stop quietly.
 */
package com.belrazo.binder.ui.pageview.clippreview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.vo.ClipVO;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.List;

/**
 * create record uploader handler
 */
public class ClipPreviewPresenterImpl implements ClipPreviewPresenter {

    private static final String TAG = "ClipPreviewPresenterImpl";

    private ClipPreviewView view;
    private Board chat;
    /**
     * Set to null by cleanup; every use checks for that.
     */
    private ChatInteractor clipInteractor;
    private SignatureInteractor2 subFileInteractor;

    @Override
    public void initialize(Board arg) {
        chat = arg;
        clipInteractor = new ChatFileInteractor();
        clipInteractor.removeMessage(chat);

        subFileInteractor = new PublicLinkInteractorImpl();
        subFileInteractor.init(arg, null, null);
    }

    @Override
    public void attachView(ClipPreviewView view) {
        this.view = view;
        // Looked up by the board's object id; if none is registered, no filtered-content listener
        // is set.
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(chat.getObjectId(), "ChatController");
        if (controller != null) {
            clipInteractor.setChatContentFilteredListener(controller.getChatContentFilteredListener());
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        // The view is left as is; the fragment detaches it separately in onDestroyView.
        if (clipInteractor != null) {
            clipInteractor.cleanup();
            clipInteractor = null;
        }
        subFileInteractor = null;
    }

    /**
     * Success and failure both end in callback.onCompleted, with the unique name on success and
     * null on error or once cleanup has cleared the interactor.
     */
    private void subscribeSubFiles2(BinderFolder sub, final String objectId, final ResultCallback<String> callback) {
        if (subFileInteractor == null) {
            callback.onCompleted(null);
            return;
        }
        subFileInteractor.subscribeSubFiles(sub, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> result) {
                // The clip name is checked against the folder's current files to produce the name
                // used for the upload.
                String json = EntityNames.makeUniqueName(objectId, result);
                callback.onCompleted(json);
            }

            @Override
            public void onError(int errorCode, String errMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errMessage);
                callback.onCompleted(null);
            }
        });
    }

    @Override
    public void createClipFile(final ClipVO clip, final BinderFolder folder) {
        // Both interactors must exist, meaning initialize ran and cleanup has not.
        if (clipInteractor == null || subFileInteractor == null) {
            Log.i(TAG, "createClipFile aborted: illegal internal object state");
            return;
        }

        Log.d(TAG, "createClipFile, clip info: {}", clip);
        if (view != null) {
            view.showProgress();
        }

        // On success the view hides the spinner, opens the new file and closes the screen, in that
        // order; the activity log entry is written even when the view is gone.
        final ResultCallback<BinderFile> callback = new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.d(TAG, "createClipFile, response = {}", file);
                ActivityLogHelper.logClipRecorded(file, "video/mp4");
                if (view != null) {
                    view.hideProgress();
                    view.openFile(file);
                    view.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String errMessage) {
                Log.i(TAG, "createClipFile failed, errorCode = {}, message = {}", errorCode, errMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, errMessage);
                }
            }
        };

        subscribeSubFiles2(folder, clip.getName(), new ResultCallback<String>() {
            @Override
            public void onCompleted(String text) {
                // cleanup may run while the folder lookup is pending, so the interactor is checked
                // again here.
                if (clipInteractor == null) {
                    Log.i(TAG, "createClipFile aborted: illegal internal object state");
                    return;
                }
                // A null name from a failed lookup is passed on unchanged.
                clipInteractor.sendMessage(folder, clip.getPath(), text, clip.getWidth(), clip.getHeight(),
                        clip.getBackgroundPath(), clip.getThumbnailPath(), clip.getDuration(), false, null, callback);
            }

            @Override
            public void onError(int errorCode, String errMessage) {
                // Only hides the spinner; no error is shown.
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }
}
