/*
 * Runs the attachment menu of a live meeting for one host fragment. It shows an import dialog,
 * launches the picker, camera, location, web clip, web note, binder or agent screen that each
 * entry needs, and turns what comes back into calls on its Listener. Results arrive by two paths:
 * activity results that the host forwards to handleActivityResult, and ActionPayload events on the
 * default EventBus, which the constructor registers for and release unregisters. Several launchers
 * first request a runtime permission and, in its callback, check that the fragment still has an
 * activity before starting anything. release must be called when the host goes away.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.agent.AgentActivity;
import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.fileimport.FileImportFragment;
import com.belrazo.binder.fileimport.RepositoryListFragment;
import com.belrazo.binder.core.flow.FlowLauncher;
import com.belrazo.binder.location.LocationPickerFragment;
import com.belrazo.binder.location.LocationPlace;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.AppSettings;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.UiCallback;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.CameraIntents;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.GalleryLauncher;
import com.belrazo.binder.ui.util.ResultDispatcher;
import com.belrazo.binder.ui.util.StorageLauncher;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipLauncher;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class MeetAttachmentController {
    private static final String TAG = "MeetAttachmentController";
    /**
     * Host whose activity and context every launch uses; the controller counts it as destroyed
     * when it is null or has no activity.
     */
    private final Fragment fragment;
    private final PermissionHelper permissionRequester;
    /**
     * Nulled by release; each delivery checks it, so results arriving after release are dropped.
     */
    private Listener listener;
    /**
     * Built lazily on the first showFileSelector and reused afterwards; release drops it.
     */
    private FileImportFragment shareOptionsDialog;

    /**
     * Receives each chosen attachment, one call per item; for example, three picked photos produce
     * three onFileSelected calls.
     */
    public interface Listener {
        void onShowNotes();

        void onFileSelected(Uri uri);

        void onLocationSelected(MediaPickResult.PhotoItem info, String address);

        void onWebUrlSelected(String url, String title);

        void onWebNoteCreated(String filePath, String fileName);

        void onVideoReady(MediaPickResult.VideoItem video);

        void onPathSelected(String path);

        void onBinderPageSelected(AgentDevice agentDevice, FileEntry fileEntry);

        void onPagesImported(String binderId, List<BinderFile> files);
    }

    /**
     * Registers with the default EventBus at once, so onSubscribeEvent can fire as soon as the
     * constructor returns; release must undo this registration.
     */
    public MeetAttachmentController(Fragment fragment, PermissionHelper permissionRequester, Listener listener) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        this.listener = listener;
        EventBus.getDefault().register(this);
    }

    private void handlePickedPhotos(List<MediaPickResult.PhotoItem> items) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        // A null list is logged and ignored; an empty list simply makes no calls.
        if (items == null) {
            Log.e(TAG, "Invalid parameters pics=" + items);
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            MediaPickResult.PhotoItem item = items.get(i);
            if (listener != null) {
                listener.onFileSelected(item.uri);
            }
        }
    }

    private void handlePickedVideos(MediaPickResult.VideoItem item) {
        // A null item returns before the destroyed check, so nothing is logged for it.
        if (item == null) {
            return;
        }

        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickVideos() - succeed");

        if (listener != null) {
            listener.onVideoReady(item);
        }
    }

    private void handleTakePhoto(MediaPickResult.PhotoItem item) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        // Unlocks orientation before the null check, so a cancelled capture still releases the
        // lock set by takePhoto4; the photo is then delivered as a file path rather than a URI.
        AppUtils.lockOrientation(false, fragment.getActivity());

        if (item == null) {
            return;
        }

        if (listener != null) {
            listener.onPathSelected(item.path);
        }
    }

    private void handleTakeVideo(MediaPickResult.VideoItem item) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }

        // Same unlock as handleTakePhoto, pairing with the lock set in takeVideo4; the captured
        // video goes to onVideoReady just like a gallery pick.
        AppUtils.lockOrientation(false, fragment.getActivity());

        if (item == null) {
            return;
        }

        if (listener != null) {
            listener.onVideoReady(item);
        }
    }

    private void openLocalStorage() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return;

        // The permission callback does not examine resultCode; the picked files come back under
        // request code 132 in handleActivityResult.
        permissionRequester.requestPermission(activity, 20150,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int resultCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
                            return;
                        }

                        StorageLauncher.pickFiles(fragment, 132, true);
                    }
                });
    }

    private void openLocation4() {
        UserBinder binder = LiveMeetManager.getInstance().getBinder().getUserBoard();
        // When local boards are configured and the meeting has a user board, that board is opened
        // instead and no location picker starts.
        if (BinderSettings.getLocalBoards() != null && binder != null) {
            BinderSettings.getLocalBoards().openBoard(binder.getBoardId(), null);
            return;
        }

        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return;

        permissionRequester.requestPermission(activity, 20180,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int resultCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "openLocation: original fragment is destroyed!!");
                            return;
                        }

                        Log.d(TAG, "openLocation()");
                        // The picker opens for request code 10, the same code shareCurrentLocation
                        // feeds into handleActivityResult, so both reach the listener by one path.
                        UiUtils.startFragmentForResult(fragment.getContext(), fragment, 10,
                                ActivityNavigator.getActivityClass(8),
                                LocationPickerFragment.class.getName(), null, null);
                    }
                });
    }

    private void pickVideos4() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return;

        permissionRequester.requestPermission(activity, 20152,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int resultCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
                            return;
                        }

                        Log.d(TAG, "pickVideos()");
                        // The gallery video pick is launched under request code 5 once the
                        // permission answer arrives.
                        GalleryLauncher.pickVideos(fragment, 5, false);
                    }
                });
    }

    private void takePhoto4() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return;

        permissionRequester.requestPermission(activity, 20170,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int resultCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
                            return;
                        }

                        Log.d(TAG, "takePhoto()");
                        // Orientation is locked before the camera starts; handleTakePhoto unlocks
                        // it when the result comes back through ResultDispatcher.
                        AppUtils.lockOrientation(true, fragment.getActivity());
                        CameraIntents.takePicture(fragment, 3);
                    }
                });
    }

    private void takeVideo4() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return;

        permissionRequester.requestPermission(activity, 20171,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int resultCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
                            return;
                        }

                        Log.d(TAG, "takeVideo()");
                        // Locked here and unlocked by handleTakeVideo when the capture result is
                        // dispatched.
                        AppUtils.lockOrientation(true, fragment.getActivity());
                        CameraIntents.startVideoCapture(fragment, 6);
                    }
                });
    }

    private void pickFiles() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return;

        permissionRequester.requestPermission(activity, 20151,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int resultCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "pickFiles: original fragment is destroyed!!");
                            return;
                        }

                        // Launches the gallery photo picker under request code 12; the picked
                        // photos return through ResultDispatcher to handlePickedPhotos.
                        GalleryLauncher.pickPhotos(fragment, 12, true);
                    }
                });
    }

    private void importBinderPages() {
        // Needs no permission, only an attached fragment.
        if (isFragmentDestroyed()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        // Opens the binder list showing files, without create or current-binder entries; the
        // chosen files come back as ActionPayload type 140 in onSubscribeEvent.
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_files", true);
        bundle.putBoolean("show_create_binder", false);
        bundle.putBoolean("show_current_binder", false);
        bundle.putInt("action_id", 140);
        UiUtils.startFragment(fragment.getContext(),
                ActivityNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
    }

    private boolean isFragmentDestroyed() {
        // Guard used before launches and result deliveries that need the host's activity.
        return fragment == null || fragment.getActivity() == null;
    }

    private boolean isFromMeet(ActionPayload payload) {
        // True only for payloads whose extras carry REQUEST_FROM set to MEET; a payload without
        // extras counts as not from the meeting.
        if (payload.getExtras() != null) {
            return "MEET".equals(payload.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    private void handleGeoLocation(MediaPickResult.PhotoItem info) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onGeoLocation()");
        if (info == null) {
            Log.e(TAG, "Invalid parameters info=" + info);
            return;
        }
        // Resolves a readable address for the place with the activity as context before passing
        // both to the listener.
        String address = FileUtils.getLocationAddress(info, fragment.getActivity());

        if (listener != null) {
            listener.onLocationSelected(info, address);
        }
    }

    public void showFileSelector(final FragmentManager fm) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }

        // The dialog is bound to the meeting's user board when first built; later calls reuse it
        // unchanged.
        if (shareOptionsDialog == null) {
            shareOptionsDialog = FileImportFragment.newInstance(new FileImportFragment.Callback() {
                @Override
                public void onEntryClicked(View.OnClickListener listener, int itemId, View v, Bundle extras) {
                    // Each id only starts a launcher; the chosen content returns later through
                    // handleActivityResult or onSubscribeEvent, not here.
                    switch (itemId) {
                        case 40:
                            openLocalStorage();
                            break;
                        case 60:
                            // The web note editor's result returns under request code 300.
                            WEditorFragment.startForResult(fragment.getContext(), fragment, 300, null, null);
                            break;
                        case 70:
                            if (MeetAttachmentController.this.listener != null) {
                                MeetAttachmentController.this.listener.onShowNotes();
                            }
                            break;
                        case 80:
                            // The web clip result returns under request code 301 with either a URL
                            // or a saved clip path.
                            WebClipLauncher.launch(fragment, 301,
                                    "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                            break;
                        case 110:
                            openLocation4();
                            break;
                        case 120:
                            importBinderPages();
                            break;
                        case 125:
                            // the same binder list, whose chosen binder opens the page picker;
                            // the page comes back as 120's file does (ActionPayload 140)
                            Bundle pages = new Bundle();
                            pages.putBoolean("show_pages", true);
                            pages.putBoolean("show_create_binder", false);
                            pages.putBoolean("show_current_binder", false);
                            pages.putInt("action_id", 140);
                            UiUtils.startFragment(fragment.getContext(), ActivityNavigator.getActivityClass(8),
                                    SelectBinderFragment.class.getName(), pages, "select_binder_fragment");
                            break;
                        case 130:
                            // The agent list posts the picked file as ActionPayload type 183,
                            // which onSubscribeEvent turns into onBinderPageSelected.
                            UiUtils.startFragment(fragment.getContext(),
                                    ActivityNavigator.getActivityClass(2),
                                    AgentActivity.class.getName(), null);
                            break;
                        case 300:
                            pickFiles();
                            break;
                        case 310:
                            pickVideos4();
                            break;
                        case 320:
                            takePhoto4();
                            break;
                        case 330:
                            takeVideo4();
                            break;
                        case 500:
                            // A registered add-sharing-files listener for this meeting takes
                            // precedence; only without one does the repository list open, carrying
                            // the entry's extras plus REQUEST_FROM=MEET.
                            if (!tryAddSharingFiles(fragment.getContext(), null)) {

                                Bundle bundle = new Bundle();

                                if (extras != null) {
                                    bundle.putAll(extras);
                                }
                                bundle.putString("REQUEST_FROM", "MEET");
                                UiUtils.startFragment(fragment.getContext(),
                                        ActivityNavigator.getActivityClass(8),
                                        RepositoryListFragment.class.getName(), bundle);
                            }
                            break;
                        default:
                            // Any other entry is handed to the app's flow launcher
                            AppSettings settings = BinderAppManager.getInstance().getSession();
                            // With no session or no flow launcher nothing is launched, but the
                            // dialog below is still dismissed.
                            if (settings != null) {
                                FlowLauncher flowLauncher = settings.getFlowLauncher();
                                if (flowLauncher != null) {
                                    // The flow gets the app data folder under "downloads" and is
                                    // marked as coming from the meeting.
                                    Bundle flowBundle = new Bundle();
                                    flowBundle.putString("downloads", BinderAppManager.getInstance().getAppDataFolder());
                                    flowBundle.putString("REQUEST_FROM", "MEET");
                                    flowBundle.putBoolean("flattened", true);
                                    flowLauncher.launch(fragment.getContext(), itemId, flowBundle);
                                }
                            }
                            break;
                    }
                    // Dismissed after every entry, including ids the switch does not know.
                    if (shareOptionsDialog != null) {
                        shareOptionsDialog.dismiss();
                    }
                }

                @Override
                public void setExpanded(boolean expanded) {
                }
            }, LiveMeetManager.getInstance().getBinder().getUserBoard().getBoardId(), true);
        }

        // REQUEST_FROM is re-added on every call before showing, so the dialog's arguments always
        // mark the request as coming from the meeting.
        Bundle argument = shareOptionsDialog.getArguments();
        argument.putString("REQUEST_FROM", "MEET");
        shareOptionsDialog.setArguments(argument);
        shareOptionsDialog.show(fm, null);
    }

    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        switch (payload.getType()) {
            case 183:
                // Type 183 carries the agent device as target and the chosen file entry as data.
                AgentDevice agentDevice = (AgentDevice) payload.getTarget();
                FileEntry entry = (FileEntry) payload.getData();
                if (listener != null) {
                    listener.onBinderPageSelected(agentDevice, entry);
                }
                break;
            case 140:
                // Type 140 carries the chosen FileItems as target and a Bundle with binder_id as
                // data; each item's entity is cast to BinderFile, so the list must hold only file
                // entities.
                List<FileItem> files = (List<FileItem>) payload.getTarget();
                Bundle binderObject = (Bundle) payload.getData();
                String binderId = binderObject.getString("binder_id", null);
                // If either the file list or the binder id is missing, the whole import is logged
                // and dropped.
                if (files == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                List<BinderFile> binderFiles = new ArrayList<>();
                for (FileItem fileItem : files) {
                    binderFiles.add((BinderFile) fileItem.getEntity());
                }
                if (listener != null) {
                    listener.onPagesImported(binderId, binderFiles);
                }
                break;
            case 123:
                // Type 123 is handled only when isFromMeet confirms the request came from the
                // meeting; each path then reaches onPathSelected separately.
                if (isFromMeet(payload)) {
                    List<String> paths = (List<String>) payload.getData();
                    for (int i = 0; i < paths.size(); i++) {
                        if (listener != null) {
                            listener.onPathSelected(paths.get(i));
                        }
                    }
                }
            default:
                break;
        }
    }

    /**
     * Skips the picker screen: after the location permission answer it fetches the current place
     * and feeds it into handleActivityResult as a successful request 10 with the place under
     * "place", the same path a picker result takes.
     */
    public void shareCurrentLocation() {
        final Context context = fragment.getContext();
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return;

        permissionRequester.requestPermission(activity, 20180,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int resultCode) {
                        // The progress indicator is shown and hidden only when the host implements
                        // BaseView.
                        if (fragment instanceof BaseView)
                            ((BaseView)fragment).showProgress();
                        UiCallback uiCallback = BinderAppManager.getInstance().getUiCallback();
                        if (uiCallback == null)
                            return;

                        uiCallback.getLocationManager().fetchCurrentPlace(context, new ResultCallback<LocationPlace>() {
                            @Override
                            public void onCompleted(LocationPlace place) {
                                if (fragment instanceof BaseView)
                                    ((BaseView)fragment).hideProgress();

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("place", place);
                                intent.putExtras(bundle);
                                handleActivityResult(10, Activity.RESULT_OK, intent);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.e(TAG, "errorCode:" + errorCode + ", message:" + errorMsg);
                                if (fragment instanceof BaseView)
                                    ((BaseView)fragment).hideProgress();
                            }
                        });
                    }
                });

    }

    public void release() {
        // Must run when the host is finished: dropping the listener makes late results no-ops, and
        // unregistering stops further EventBus delivery.
        listener = null;
        shareOptionsDialog = null;
        EventBus.getDefault().unregister(this);
    }

    public boolean tryAddSharingFiles(Context mActivity, BinderFolder folder) {
        // The meeting binder and folder are stored in BinderSettings first, before the session
        // controller for this meeting id is looked up.
        BinderSettings.setSnapshot(LiveMeetManager.getInstance().getBinder(), folder);
        MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        // Returns true only when that controller exists and has an add-sharing-files listener,
        // which is invoked with null arguments; false tells the caller to open its own picker.
        if (null != meetSessionController && null != meetSessionController.getAddSharingFilesActionListener()) {
            meetSessionController.getAddSharingFilesActionListener().onAction(null, null);
            return true;
        }
        return false;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host's onActivityResult. Codes 132, 301, 300 and 302 are handled
        // directly, and every call, whatever its code, is also passed to ResultDispatcher, which
        // reports gallery, camera and location results through the handler below.
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        switch (requestCode) {
            case 132:
                if (resultCode == Activity.RESULT_OK) {
                    // Each URI in the intent, whether one or several were picked, reaches
                    // onFileSelected separately.
                    List<Uri> dataList = FileUtils2.getUrisFromIntent(data);
                    for (int i = 0; i < dataList.size(); i++) {
                        Uri uri = dataList.get(i);
                        Log.d(TAG, "pick file, uri=" + uri);
                        if (listener != null) {
                            listener.onFileSelected(uri);
                        }
                    }
                }
                break;
            case 301:
                if (resultCode == Activity.RESULT_OK) {
                    // A web clip result holds web_url, passed on with the localized "Web Page"
                    // title, or web_clip_path, passed as a path; web_url is checked first.
                    if (data.getExtras().containsKey("web_url")) {
                        String url = data.getExtras().getString("web_url");
                        if (listener != null) {
                            listener.onWebUrlSelected(url, BinderAppManager.getLocalizedString(R.string.Web_Page));
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String path = data.getExtras().getString("web_clip_path");
                        if (listener != null) {
                            listener.onPathSelected(path);
                        }
                    }
                }
                break;
            case 300:
                if (resultCode == Activity.RESULT_OK) {
                    // Only results whose action marks a live-meet web note are used; the URI is
                    // converted to a file path for the listener.
                    if ("com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(data.getAction())) {
                        Uri uri = data.getData();
                        String fileName = data.getExtras().getString("file_name");
                        if (listener != null) {
                            listener.onWebNoteCreated(FilePathUtils.getPath(BinderAppManager.getAppContext(), uri), fileName);
                        }
                    }
                }
                break;
            case 302:
                // The edited page is rebuilt from the parceled BinderPageVO when one is returned;
                // setPageEditor is called even when none is, with the page left null.
                Page note = null;
                if (data != null) {
                    Parcelable entity = data.getParcelableExtra("entity");
                    Object obj = Parcels.unwrap(entity);
                    if (obj instanceof BinderPageVO) {
                        note = new Page();
                        note.setId(((BinderPageVO) obj).getItemId());
                        note.setObjectId(((BinderPageVO) obj).getObjectId());
                    }
                }
                LiveMeetManager.getInstance().setPageEditor(note, false);
                // The vector content is updated only on success with the update-web-note action
                // and a non-null URI.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        LiveMeetManager.getInstance().updateVector2(note,
                                FilePathUtils.getPath(BinderAppManager.getAppContext(), uri));
                    }
                }
            default:
                break;
        }

        ResultDispatcher.dispatch(fragment.getContext(), new ResultDispatcher.ResultMessageHandler() {
            @Override
            public void onResultMessage(Message msg) {
                // Only messages with what 1012 and a data bundle are handled; arg1 selects the
                // handler, and any other arg1 value is ignored.
                if (msg.what == 1012
                        && msg.getData() != null) {
                    switch (msg.arg1) {
                        case 2:
                            List<MediaPickResult.PhotoItem> items = (List<MediaPickResult.PhotoItem>) msg.obj;
                            handlePickedPhotos(items);
                            break;
                        case 4:
                            MediaPickResult.VideoItem item = (MediaPickResult.VideoItem) msg.obj;
                            handlePickedVideos(item);
                            break;
                        case 5:
                            item = (MediaPickResult.VideoItem) msg.obj;
                            handleTakeVideo(item);
                            break;
                        case 8:
                            MediaPickResult.PhotoItem info = (MediaPickResult.PhotoItem) msg.obj;
                            handleGeoLocation(info);
                            break;
                        case 1:
                        case 6:
                            MediaPickResult.PhotoItem photoItem = (MediaPickResult.PhotoItem) msg.obj;
                            handleTakePhoto(photoItem);
                            break;
                    }
                }
            }
        }, requestCode, resultCode, data);
    }
}
