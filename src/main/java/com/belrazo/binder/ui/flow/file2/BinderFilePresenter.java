/*
 * Presenter for one page and its file, held in baseObject. It takes binder change callbacks and
 * acts only when a changed page or file has the same id as baseObject, showing a loading view on
 * update and the empty state on delete. It uses two interactors: the inherited interactor
 * subscribes to the files in the parent folder and copies files, and interactor2 creates, updates
 * and removes comments. interactor2 is made on each onOnlineChanged and released in cleanup, so
 * comment calls do nothing before the first online change and after cleanup. File copy targets
 * come in as EventBus events.
 */
package com.belrazo.binder.ui.flow.file2;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.flow.FileSharePresenter;
import com.belrazo.binder.ui.flow.file.FileDetailView;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class BinderFilePresenter extends FileSharePresenter<Page> implements SignatureInteractor2.SignatureItemsListener {
    public static final String TAG = "BinderFilePresenter";

    /**
     * Null until the first onOnlineChanged and again after cleanup; every comment method checks
     * for null before using it.
     */
    private BoardInteractor interactor2;

    @Override
    public void onOnlineChanged(boolean isOnline) {
        super.onOnlineChanged(isOnline);
        // The old interactor is cleaned up before it is replaced, so only one listener stays
        // registered on baseObject.
        if (interactor2 != null) {
            interactor2.cleanup();
        }
        interactor2 = new ElementsInteractorImpl();
        interactor2.registerListener(baseObject,null);
    }

    @Override
    public void onSignaturesCleared() {

    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        Log.i(TAG, "onBinderPagesUpdated");
        // Stops at the first page whose id matches baseObject; pages with other ids are ignored.
        for (Page p : pages) {
            if (!TextUtils.equals(p.getId(), baseObject.getId())) {
                continue;
            }
            FileDetailView localView = view;
            if (localView != null) {
                localView.showLoadingView();
            }
            break;
        }

    }

    @Override
    public void onPagesDeleted(List<Page> pages) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (Page p : pages) {
            // A matching deleted page puts the view in the empty state.
            if (!TextUtils.equals(p.getId(), baseObject.getId())) {
                continue;
            }
            FileDetailView localView = view;
            if (localView != null) {
                localView.showEmptyState();
            }
            break;
        }
    }

    @Override
    public void onBinderFilesAdded(List<BinderFile> files) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> files) {
        Log.i(TAG, "onBinderFilesUpdated");
        for (BinderFile f : files) {
            EntityBase item = baseObject.getFile();
            // If the page has no file, nothing can match, so the method returns at once.
            if (item == null) {
                return;
            }

            if (!TextUtils.equals(f.getId(), item.getId())) {
                continue;
            }
            FileDetailView localView = view;
            if (localView != null) {
                localView.showLoadingView();
            }
            break;
        }

    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> files) {
        Log.i(TAG, "onBinderFilesDeleted");
        for (BinderFile f : files) {
            EntityBase item = baseObject.getFile();
            // Same matching as onBinderFilesUpdated; a matching deleted file shows the empty
            // state.
            if (item == null) {
                return;
            }

            if (!TextUtils.equals(f.getId(), item.getId())) {
                continue;
            }
            FileDetailView localView = view;
            if (localView != null) {
                localView.showEmptyState();
            }
            break;
        }
    }

    @Override
    public void onFoldersAdded(List<BinderFolder> folders) {

    }



    @Override
    public void onFoldersUpdated(List<BinderFolder> folders) {

    }

    @Override
    public void onFoldersDeleted(List<BinderFolder> folders) {

    }


    @Override
    public void onFolderUpdated(BinderFolder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void initInteractor() {
        super.initInteractor();

        BinderFolder binderFolder = null;
        // Subscribes to the files under the file's parent folder. When the file or its parent is
        // missing, the folder passed is null; with no base object, only a warning is logged.
        if (baseObject != null) {
            BinderFile binderFile = baseObject.getFile();
            if (binderFile != null) {
                binderFolder = binderFile.getParent();
            }
            interactor.subscribeSubFiles(binderFolder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }

    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Releases interactor2 after the base cleanup and sets it to null, so comment calls become
        // no-ops.
        if (interactor2 != null) {
            interactor2.cleanup();
            interactor2 = null;
        }
    }

    protected void deleteComment3(Feed feed) {
        // Returns quietly on a null feed, a feed with no page comment, or no interactor. Success
        // and failure are only logged, and the view is not told either way.
        if (feed == null) return;
        PostEntity pageComment = feed.getPageComment();
        if (pageComment == null) return;
        if (interactor2 == null) return;
        interactor2.savePage(pageComment, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

    }

    public void updateComment4(Feed feed, String commentText, List<String> at_list) {
        if (feed == null) return;
        PostEntity comment = feed.getPageComment();
        if (comment == null) return;
        if (interactor2 == null) return;

        // Passes the comment, its new text and the mention list; the outcome is only logged.
        interactor2.sharePage(comment, commentText, at_list,new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "PAGE updateComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }


    @Override
    public void sendBinderTextMessage(String text, List<String> at_list) {
        if (interactor2 != null) {
            // Creates a text comment with no file path and a duration of 0.
            interactor2.createPage(text, at_list ,null, 0, new ResultCallback<PostEntity>() {
                @Override
                public void onCompleted(PostEntity result) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void sendPendingComment(String filePath, long duration, String resourceId) {
        if (interactor2 != null) {
            // Passes resourceId where text goes, with no mentions, plus the file path and
            // duration; the logs label it a voice message.
            interactor2.createPage(resourceId,null, filePath, duration, new ResultCallback<PostEntity>() {
                @Override
                public void onCompleted(PostEntity postEntity) {
                    Log.i(TAG, "PAGE sendVoiceMessage(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "PAGE sendVoiceMessage errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Subscribe
    @Override
    public void onSubscribeEvent(ActionPayload event) {
        // Acts only on type 119 events from module 3, the values openCopyToBinder puts in its
        // arguments.
        if (event.getType() == 119) {
            Bundle extras = event.getExtras();
            if (extras.getInt("action_module") != 3) {
                return;
            }
            // A missing folder VO gives a null target folder; a null target binder ends the method
            // before any progress is shown.
            BinderFolderVO vo = (BinderFolderVO) Parcels.unwrap(event.getExtras().getParcelable("BinderFolderVO"));
            BinderFolder binderFolder = vo != null ? vo.toBinderFolder() : null;
            UserBinder target = (UserBinder)event.getTarget();
            if (target == null)
                return;
            // Only the current page's file is copied. Its names come from the arg_file_list extra,
            // and whether a feed entry is suppressed depends on a feature flag. The progress
            // indicator is hidden on both success and error.
            List<BinderFile> binderFiles = new ArrayList<>();
            binderFiles.add(baseObject.getFile());
            showProgress();
            boolean suppressFeed = FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
            List<String> fileIds = EntityNames.getNames(binderFiles, extras.getStringArrayList("arg_file_list"));
            interactor.copyFiles(binderFiles, target.getBoardId(), binderFolder, fileIds, suppressFeed, false, new ResultCallback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> binderFileList) {
                    // close progress dialog
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, errorMessage);
                    // close progress dialog
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void onEntityLoaded(Page page) {
        // Called from the fragment's share menu item, and starts sharing of the given page.
        shareElement(page);
    }

}
