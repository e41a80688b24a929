/*
 * Presents a single binder file. Once the entity loads, it asks the binder interactor to open the
 * file's original resource and passes the resulting URL, server and content type to the view. When
 * the file has no original resource, it shares the page directly instead. After the interactor is
 * set up it subscribes to the files of the file's folder. The file and page callbacks turn any
 * update that touches this file into a loading view and any deletion into an empty state.
 * Event-bus actions reuse earlier state: the resource remembered after a successful open is what
 * gets emailed as a public link, and the base object is what gets copied to another binder.
 */
package com.belrazo.binder.ui.flow.file;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PreviewCallback;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.flow.FileSharePresenter;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class FileDetailPresenter extends FileSharePresenter<BinderFile> {

    public static final String TAG = "FileDetailPresenter";
    /**
     * Resource of the last successful open; it is set only in the openBinder success callback and
     * cleared once a share attempt completes or fails, so an email-link action before any
     * successful open returns without sending.
     */
    private PageResource pendingResource = null;

    @Override
    public void onEntityLoaded(BinderFile file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        final BinderFile finalFile = file;
        final PageResource resource = file.getOriginalResource();

        // Without an original resource there is nothing to open, so the page goes straight to
        // shareElement and no progress indicator is shown.
        if (null == resource) {
            Log.w(TAG, "No original resource found!");
            shareElement(file.getPage());
            return;
        }

        // Progress is shown before the asynchronous open, and both the success and error callbacks
        // hide it, but only while a view is still attached.
        if (view != null) {
            view.showProgress();
        }

        binderInteractor.openBinder(resource, new PreviewCallback() {
            @Override
            public void onSuccess(String url, String qosServer, String pageType) {
                if (view != null) {
                    view.hideProgress();
                    view.showFile(finalFile, url, qosServer, pageType);
                }
                // This is assigned outside the view check, so the resource stays available for a
                // later email action even if the view detached meanwhile.
                pendingResource = resource;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showDownloadError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void initInteractor() {
        super.initInteractor();

        // The subscription covers the files in the base object's folder; until a base object
        // exists, only a warning is logged and no file events are subscribed.
        if (baseObject != null) {
            BinderFolder folder = baseObject.getFolder();
            interactor.subscribeSubFiles(folder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    @Override
    public void onBinderFilesAdded(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    @Override
    public void onBinderFilesUpdated(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesUpdated");

        // Matching is by id, and the loop stops at the first match, so one batch shows the loading
        // view at most once.
        for (BinderFile bf : binderFiles) {
            if (TextUtils.equals(bf.getId(), baseObject.getId())) {
                if (view != null) {
                    view.showLoadingView();
                }
                break;
            }
        }
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesDeleted");

        for (BinderFile bf : binderFiles) {
            if (TextUtils.equals(bf.getId(), baseObject.getId())) {
                if (view != null) {
                    view.showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        Log.i(TAG, "onBinderPagesUpdated");

        // Pages are matched through the id of the file that owns them rather than their own id.
        for (Page page : pages) {
            EntityBase file = page.getFile();
            // A page with no file is skipped, so later pages in the same batch are still
            // compared.
            if (null == file) {
                continue;
            }

            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                if (view != null) {
                    view.showLoadingView();
                }
                break;
            }
        }

    }

    @Override
    public void onPagesDeleted(List<Page> pages) {
        Log.i(TAG, "onBinderPagesDeleted");

        // Mirrors onPagesUpdated: pages without a file are skipped, and the first page belonging
        // to this file switches the view to the empty state.
        for (Page page : pages) {
            EntityBase file = page.getFile();
            if (null == file) {
                continue;
            }

            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                if (view != null) {
                    view.showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFolderUpdated(BinderFolder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onSignaturesCleared() {

    }

    @Override
    public void onFoldersAdded(List<BinderFolder> folders) {

    }

    @Override
    public void onFoldersDeleted(List<BinderFolder> folders) {

    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> binderFolders) {

    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        // Only the two handled types do anything; any other payload type falls through the switch
        // with no effect.
        switch (payload.getType()) {
            case 112: // email a public view link of the opened resource
                Bundle bd = payload.getExtras();
                // The contacts are collected for any link type, but only type 2 sends them; a null
                // contact list yields an empty address list that is still passed to the share
                // call.
                int linkType = bd.getInt("email_public_link_type");
                List<ContactInfo> contactList = (List<ContactInfo>) payload.getTarget();
                List<String> emails = new ArrayList<String>();
                if (contactList != null) {
                    for (ContactInfo ci : contactList) {
                        emails.add(ci.getEmail());
                    }
                }

                if (linkType == 2) {
                    // Nothing has been opened successfully yet, so there is no resource to link
                    // and the action is dropped.
                    if (pendingResource == null) {
                        return;
                    }
                    BoardInteractor3 binderInteractor = new FileInteractor2();
                    binderInteractor.registerStateListener(null);
                    binderInteractor.shareBinderItem(pendingResource, emails, null, new ResultCallback<Void>() {

                        @Override
                        public void onCompleted(Void object) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            // Clearing on both outcomes means each email action needs a fresh
                            // successful open first.
                            pendingResource = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}",
                                    errorCode, errorMessage);
                            pendingResource = null;
                        }
                    });
                }
                break;
            case 119: // copy the file to another binder
                Bundle ab = payload.getExtras();
                int module = ab.getInt("action_module");
                // Only action module 4 triggers a copy; other module values leave the event
                // unhandled.
                if (module == 4) {
                    BinderFolderVO binderFolderVO = Parcels.unwrap(ab.getParcelable(
                            "BinderFolderVO"));
                    BinderFolder binderFolder = null;
                    // When the extras carry no folder VO, the destination folder stays null and is
                    // passed to copyFiles as such.
                    if (binderFolderVO != null) {
                        binderFolder = binderFolderVO.toBinderFolder();
                    }
                    UserBinder binder = (UserBinder) payload.getTarget();
                    // These early returns happen before showProgress, so an invalid target never
                    // leaves the progress indicator showing.
                    if (binder == null) {
                        return;
                    }
                    BinderFile binderFile = baseObject;
                    List<BinderFile> pageList = null;
                    if (binderFile == null || interactor == null) {
                        return;
                    }
                    // copyFiles takes a list, so the single base file is wrapped in a one-element
                    // list.
                    pageList = new ArrayList<BinderFile>();
                    pageList.add(binderFile);
                    showProgress();
                    boolean suppressFeed =
                            FeatureFlags.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                    // The names sent with the copy come from EntityNames.getNames applied to the
                    // one-file list and the arg_file_list strings in the extras.
                    List<String> fileNames = EntityNames.getNames(pageList,
                            ab.getStringArrayList("arg_file_list"));
                    interactor.copyFiles(pageList, binder.getBoardId(), binderFolder, fileNames,
                            suppressFeed, false, new ResultCallback<List<BinderFile>>() {
                        @Override
                        public void onCompleted(List<BinderFile> object) {
                            // Progress is hidden on both completion and error, closing the
                            // showProgress call made before the copy.
                            hideProgress();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}",
                                    errorCode, errorMessage);
                            hideProgress();
                        }
                    });
                }
                break;
        }
    }
}
