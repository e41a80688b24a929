/*
 * Coordinates attachment choices for a host fragment. It shows or hides an import chooser dialog,
 * turns each chooser entry into a permission request followed by a picker, camera, scanner or
 * editor launch, and sends the results to an AttachmentCallback. Results come back by three
 * routes: handleActivityResult for request codes started from the host fragment, media messages
 * produced by ResultDispatcher inside that same method, and ActionPayload events posted on the
 * default EventBus. The host must forward its activity results to handleActivityResult. Launches
 * and result handlers generally check first that the fragment is still attached to an activity.
 */
package com.belrazo.mepsdk.attach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.fileimport.FileImportFragment;
import com.belrazo.binder.fileimport.RepositoryListFragment;
import com.belrazo.binder.core.flow.FlowLauncher;
import com.belrazo.binder.location.LocationPickerFragment;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.app.AppSettings;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.CameraIntents;
import com.belrazo.binder.ui.util.ContactVcardUtil;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.GalleryLauncher;
import com.belrazo.binder.ui.util.ResultDispatcher;
import com.belrazo.binder.ui.util.StorageLauncher;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.webclip.WebClipLauncher;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds no UI of its own; everything it shows is added to, or started from, the fragment passed
 * in, and every outcome is reported through the two nullable callback fields.
 */
public class AttachmentPresenter {

    private static final String TAG = "AttachmentPresenter";

    private final Fragment fragment;
    private final PermissionHelper<BaseFragment> permissionHelper;
    /**
     * Cached chooser dialog, re-read from the FragmentManager by showFileSelector and
     * refreshChooser and then used by dismissChooser without another lookup.
     */
    private FileImportFragment chatButtons;
    /**
     * Built once by createButtonListener in the constructor and handed to every chooser that
     * showFileSelector creates, so entry clicks always route back into this instance.
     */
    private FileImportFragment.Callback buttonListener = null;
    private AttachmentCallback callback;
    private ChooserCallback chooserCallback;
    /**
     * Set only through setBinderId and read only by openLocation5; it is separate from the binder
     * id passed to showFileSelector, which goes to the chooser and is not stored.
     */
    private String binderId;

    /**
     * Either callback may be null; every place that reports to one checks it first, so a null
     * callback silently drops that kind of result.
     */
    public AttachmentPresenter(Fragment fragment, PermissionHelper<BaseFragment> permissionHelper,
            AttachmentCallback callback, ChooserCallback chooserCallback) {
        this.fragment = fragment;
        this.permissionHelper = permissionHelper;
        this.callback = callback;
        this.chooserCallback = chooserCallback;
        // Registration happens in the constructor, so the instance receives ActionPayload events
        // on the default bus from the moment it is built, until its fragment is gone.
        EventBus.getDefault().register(this);
        // Must run before any showFileSelector call, because a chooser created while
        // buttonListener is still null would receive no click callback.
        createButtonListener();
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /**
     * Works as a toggle. A visible chooser is dismissed; otherwise an existing hidden one is shown
     * again, or a new one is created and added to the R.id.layout_chat_buttons container.
     * ChooserCallback hears the matching shown or dismissed event in each branch.
     */
    public void showFileSelector(final FragmentManager fm, String binderId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        // Looking the dialog up by container id finds one that survived activity re-creation, so a
        // second chooser is not stacked on top of it.
        chatButtons = (FileImportFragment) DialogUtils.findFragment(fm, R.id.layout_chat_buttons);
        if (chatButtons != null && chatButtons.isVisible()) {
            chatButtons.dismiss();
            if (chooserCallback != null) {
                chooserCallback.onChooserDismissed();
            }
        } else {
            if (chatButtons == null) {
                chatButtons = FileImportFragment.newInstance(buttonListener, binderId, false);

                // The extra keys are written into the bundle that newInstance attached as
                // arguments, and that same bundle is then passed to addFragment.
                Bundle data = chatButtons.getArguments();
                data.putString("REQUEST_FROM", "SR");
                // A null or empty binder id leaves the key out entirely rather than storing an
                // empty value.
                if (!TextUtils.isEmpty(binderId)) {
                    data.putString("current_binder_id", binderId);
                }

                DialogUtils.addFragment(fm, chatButtons, data, R.id.layout_chat_buttons);
            } else {
                chatButtons.show(fm, null);
            }

            if (chooserCallback != null) {
                chooserCallback.onChooserShown();
            }
        }
    }

    /**
     * Dispatches bus events by type. Type 123 is handled only when the payload's extras mark it as
     * coming from "MEET". Type 184 carries the files chosen in the picker that importBinderPages
     * opens with action_id 184. Type 183 carries a device and a file entry. Any other type is
     * ignored.
     */
    @Subscribe
    public void onSubscribeEvent(final ActionPayload event) {
        // A presenter whose screen is gone leaves the bus at the next event, unhandled.
        if (isFragmentDestroyed()) {
            EventBus.getDefault().unregister(this);
            return;
        }
        switch (event.getType()) {
            case 123:
                if (isFromMeet(event)) {
                    BinderFolder folder = (BinderFolder) event.getTarget();
                    // The cast is unchecked, so a list holding some other element type would only
                    // fail once the callback reads an element.
                    List<String> paths = (List<String>) event.getData();
                    if (callback != null) {
                        callback.onPathsAdded(folder, paths);
                    }
                }
                break;
            case 184:
                List<FileItem> fileItems = (List<FileItem>) event.getTarget();
                Bundle data = (Bundle) (event.getData());
                String binderId = data.getString("binder_id", null);
                // A missing file list or missing binder_id ends handling with a log line;
                // returning here has the same effect as break, since nothing follows the switch.
                if (fileItems == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }
                List<BinderFile> files = new ArrayList<>();
                // Each FileItem's entity is cast to BinderFile, and the list keeps the order in
                // which the items arrived.
                for (FileItem item : fileItems) {
                    files.add((BinderFile) item.getEntity());
                }
                if (callback != null) {
                    callback.onPagesImported(binderId, files);
                }
                break;
            // The braces scope the locals; as the last case it needs no break.
            case 183: {
                AgentDevice agentDevice = (AgentDevice) event.getTarget();
                FileEntry fileEntry = (FileEntry) event.getData();
                if (callback != null) {
                    callback.onEntityShared(agentDevice, fileEntry);
                }
            }
        }
    }

    /**
     * Counts a fragment that is merely detached from its activity as destroyed too, so results
     * arriving during a detach are dropped.
     */
    private boolean isFragmentDestroyed() {
        return fragment == null || fragment.getActivity() == null;
    }

    /**
     * Null extras yield false; otherwise only an exact, case-sensitive match on "MEET" passes.
     */
    private boolean isFromMeet(ActionPayload payload) {
        Bundle extras = payload.getExtras();
        return extras != null ? "MEET".equals(extras.getString("REQUEST_FROM")) : false;
    }

    /**
     * Re-reads the chooser after the host has been rebuilt and reports it as shown if it is added,
     * even when it is not visible; this method never reports a dismissal.
     */
    public void refreshChooser(final FragmentManager fm) {
        chatButtons = (FileImportFragment) DialogUtils.findFragment(fm, R.id.layout_chat_buttons);
        if (chatButtons != null && chatButtons.isAdded()) {
            if (chooserCallback != null) {
                chooserCallback.onChooserShown();
            }
        }
    }

    /**
     * Relies on the cached field, so it acts only after showFileSelector or refreshChooser has
     * found a chooser; a null or hidden chooser leaves everything unchanged and fires no callback.
     */
    public void dismissChooser() {
        if (chatButtons != null && chatButtons.isVisible()) {
            chatButtons.dismiss();
            if (chooserCallback != null) {
                chooserCallback.onChooserDismissed();
            }
        }
    }

    /**
     * Returns false here, so entry 500 always opens; being public and non-final, it can be
     * overridden by a subclass to block that entry.
     */
    public boolean shouldSkipFeature(Context context, BinderFolder targetFolder) {
        return false;
    }

    /**
     * The listener maps each chooser entry type to one action and, after the switch, always
     * dismisses the chooser, including for type 130, which does nothing else, and for the default
     * branch.
     */
    private void createButtonListener() {
        buttonListener = new FileImportFragment.Callback() {

            @Override
            public void setExpanded(boolean b) {
            }

            @Override
            public void onEntryClicked(View.OnClickListener listener, int type, View v,
                    Bundle data) {
                switch (type) {
                    // Written first but matched last by Java's switch rules: any type not listed
                    // below goes to the session's FlowLauncher with the app data folder under
                    // "downloads", REQUEST_FROM "FLOW" and flattened set to true. With no session
                    // or no launcher, the click only dismisses the chooser.
                    default: {
                        AppSettings appSettings = BinderAppManager.getInstance().getSession();
                        if (appSettings != null) {
                            FlowLauncher launcher = appSettings.getFlowLauncher();
                            if (launcher != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("downloads",
                                        BinderAppManager.getInstance().getAppDataFolder());
                                bundle.putString("REQUEST_FROM", "FLOW");
                                bundle.putBoolean("flattened", true);
                                launcher.launch(fragment.getContext(), type, bundle);
                            }
                        }
                    }
                    break;
                    case 40: {
                        requestLocalStorage();
                    }
                    break;
                    case 24:
                        // Stores the host fragment on the clicked view under tag_key_2 before
                        // forwarding the click, so the supplied listener can read the fragment
                        // from the view; a null listener makes this entry do nothing.
                        v.setTag(R.id.tag_key_2, fragment);
                        if (listener != null) {
                            listener.onClick(v);
                        }
                        break;
                    case 320: {
                        takePhoto5();
                    }
                    break;
                    case 500: {
                        if (!shouldSkipFeature(fragment.getContext(), null)) {
                            // Passes the chooser's own data bundle through unchanged as arguments
                            // for RepositoryListFragment.
                            UiUtils.startFragment(fragment.getContext(), ActivityNavigator.getActivityClass(8),
                                    RepositoryListFragment.class.getName(), data);
                        }
                    }
                    break;
                    case 70: {
                        if (callback != null) {
                            callback.onBlankNoteRequested();
                        }
                    }
                    break;
                    case 120: {
                        importBinderPages();
                    }
                    break;
                    case 60: {
                        // Request code 300 is matched by case 300 in handleActivityResult, which
                        // accepts only the CREATE_WEB_NOTE_FOR_FLOW action.
                        WEditorFragment.startForResult(fragment.getContext(), fragment, 300, null, null);
                    }
                    break;
                    case 110: {
                        openLocation5();
                    }
                    break;
                    case 80: {
                        // Request code 301 comes back to case 301 in handleActivityResult, which
                        // reads either web_url or web_clip_path from the result.
                        WebClipLauncher.launch(fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                    }
                    break;
                    case 10: {
                        scanDoc4();
                    }
                    break;
                    case 100: {
                        openLocalContact4();
                    }
                    break;
                    case 310:
                        pickVideos5();
                        break;
                    case 330:
                        takeVideo5();
                        break;
                    case 300:
                        pickFiles();
                        break;
                    case 130:
                        break;
                }
                // Runs after every branch, so the chooser closes even when the chosen action ends
                // early because the activity is gone or a permission is pending.
                dismissChooser();
            }
        };
    }

    /**
     * Takes one of two routes. When the local boards hook exists and binderId is non-empty, it
     * opens the location there and asks for no permission. Otherwise it requests permission and
     * starts LocationPickerFragment for request code 10.
     */
    private void openLocation5() {
        if (BinderSettings.getLocalBoards() != null && !TextUtils.isEmpty(binderId)) {
            BinderSettings.getLocalBoards().openLocation(binderId, null);
            return;
        }

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // As in the other launchers below, onPermissionResult simply calls onGranted, so both
        // callbacks lead to the same launch code.
        permissionHelper.requestPermission(activity, 20180,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "openLocation: original fragment is destroyed!!");
                            return;
                        }

                        Log.d(TAG, "openLocation()");

                        // Request code 10 has no case in handleActivityResult's switch, so its
                        // result is seen only by ResultDispatcher.dispatch at the end of that
                        // method.
                        UiUtils.startFragmentForResult(fragment.getContext(), fragment, 10,
                                ActivityNavigator.getActivityClass(8),
                                LocationPickerFragment.class.getName(), null, null);
                    }

                    public void onPermissionResult(int requestCode) {
                        onGranted(requestCode);
                    }
                });
    }

    /**
     * Opens the gallery for photos with request code 12 and the flag set to true; the picked
     * photos come back through ResultDispatcher rather than through a case in the switch.
     */
    private void pickFiles() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermission(activity, 20151,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        GalleryLauncher.pickPhotos(fragment, 12, true);
                    }

                    public void onPermissionResult(int requestCode) {
                        onGranted(requestCode);
                    }
                });
    }

    /**
     * Takes a photo with request code 3 after permission. The screen orientation is locked just
     * before the camera opens and is unlocked only in handleTakenPhoto.
     */
    private void takePhoto5() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermission(activity, 20170,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
                            return;
                        }

                        Log.d(TAG, "takePhoto()");
                        AppUtils.lockOrientation(true, fragment.getActivity());
                        CameraIntents.takePicture(fragment, 3);
                    }

                    public void onPermissionResult(int requestCode) {
                        onGranted(requestCode);
                    }
                });
    }

    /**
     * Same flow as takePhoto5 but records video with request code 6; handleTakenVideo is where the
     * orientation lock is released.
     */
    private void takeVideo5() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermission(activity, 20171,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
                            return;
                        }

                        Log.d(TAG, "takeVideo()");
                        AppUtils.lockOrientation(true, fragment.getActivity());
                        CameraIntents.startVideoCapture(fragment, 6);
                    }

                    public void onPermissionResult(int requestCode) {
                        onGranted(requestCode);
                    }
                });
    }

    /**
     * Opens the storage picker with request code 132; case 132 in handleActivityResult turns the
     * returned intent into URIs and reports them through onFilesAdded.
     */
    private void requestLocalStorage() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        permissionHelper.requestPermission(activity, 20150,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
                            return;
                        }

                        StorageLauncher.pickFiles(fragment, 132, true);
                    }

                    public void onPermissionResult(int requestCode) {
                        onGranted(requestCode);
                    }
                });
    }

    /**
     * Uses the activity itself as the Context for both the permission request and the intent. Code
     * 140 comes back to case 140, which reads the scanned file's name from the result.
     */
    private void scanDoc4() {
        Log.d(TAG, "scanDoc()");
        final Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        permissionHelper.requestPermission(context, 20290, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                Intent intent = new Intent(context, DocScanActivity.class);
                fragment.startActivityForResult(intent, 140);
            }

            public void onPermissionResult(int requestCode) {
                onGranted(requestCode);
            }
        });
    }

    /**
     * Picks videos from the gallery with request code 5 and the flag set to false, unlike
     * pickFiles, which passes true.
     */
    private void pickVideos5() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermission(activity, 20152,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
                            return;
                        }

                        Log.d(TAG, "pickVideos()");
                        GalleryLauncher.pickVideos(fragment, 5, false);
                    }

                    public void onPermissionResult(int requestCode) {
                        onGranted(requestCode);
                    }
                });
    }

    /**
     * Protected, unlike the other launchers, so a subclass can replace how contacts are picked.
     * The system contact picker returns to case 135 in handleActivityResult.
     */
    protected void openLocalContact4() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermission(activity, 20130,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        Log.d(TAG, "openLocalContact()");
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setData(ContactsContract.Contacts.CONTENT_URI);
                        fragment.startActivityForResult(intent, 135);
                    }

                    public void onPermissionResult(int requestCode) {
                        onGranted(requestCode);
                    }
                });
    }

    /**
     * Opens SelectBinderFragment listing files only, without the create-binder or current-binder
     * entries. Its action_id 184 is the same number that onSubscribeEvent handles as the
     * imported-pages event type.
     */
    private void importBinderPages() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("show_files", true);
        bundle.putBoolean("show_create_binder", false);
        bundle.putBoolean("show_current_binder", false);
        bundle.putInt("action_id", 184);

        UiUtils.startFragment(fragment.getContext(),
                ActivityNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(),
                bundle,
                "select_binder_fragment");
    }

    /**
     * First runs the switch for the request codes launched directly by this class, then always
     * hands the same request code, result code and intent to ResultDispatcher.dispatch. The media
     * cases below are reported from there, so a code handled in the switch also reaches the
     * dispatcher.
     */
    public void handleActivityResult(int requestCode, final int resultCode, final Intent intent) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        switch (requestCode) {
            case 132: {
                // A cancelled pick is ignored; accepted files are reported with a null folder and
                // the delete flag set to false.
                if (resultCode == Activity.RESULT_OK) {
                    List<Uri> uris = FileUtils2.getUrisFromIntent(intent);
                    if (callback != null) {
                        callback.onFilesAdded(null, uris, false);
                    }
                }
            }
            break;
            case 135: {
                // This case does not check resultCode; a cancelled pick shows up as a missing
                // intent or a missing data URI, and both end the case with no callback.
                if (intent == null) {
                    break;
                }

                Uri lookupUri = intent.getData();
                if (lookupUri == null) {
                    break;
                }

                // Queries the picked contact and uses only its first row; an empty or null cursor
                // skips the export and the callback entirely.
                Cursor cursor = fragment.getActivity().getContentResolver().query(lookupUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String lookupKey = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    // Appending the contact's lookup key to CONTENT_VCARD_URI addresses that one
                    // contact's vCard stream.
                    Uri vcardUri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                    AssetFileDescriptor fd = null;
                    FileInputStream inputStream = null;
                    FileOutputStream output = null;
                    try {
                        fd = fragment.getActivity().getContentResolver().openAssetFileDescriptor(
                                vcardUri, "r");
                        inputStream = fd.createInputStream();
                        byte[] contentByte = IOUtils.toByteArray(inputStream);
                        inputStream.close();

                        // The bytes are decoded with the platform default charset and written back
                        // with the same default, so the file keeps the text as it was parsed.
                        String content = new String(contentByte);

                        // The file name is the vCard formatted name plus ".vcf"; for example
                        // "Front Desk" becomes "Front Desk.vcf". A vCard with no formatted name
                        // throws here and takes the catch path.
                        String contactName = ezvcard.Ezvcard.parse(content).first().getFormattedName().getValue() + ".vcf";

                        String baseDirectory = BinderAppManager.getStorageDir();
                        String filename = baseDirectory + File.separator + contactName;
                        // Guards the name against leaving the storage directory. A name such as
                        // "../x" gives base/../x.vcf, whose canonical path lies outside base, so
                        // the IOException sends the contact to the catch path instead. The
                        // trailing separator keeps a sibling directory such as base2 from passing
                        // the prefix test.
                        String basePath = new File(baseDirectory + File.separator).getCanonicalPath();
                        if (!basePath.endsWith(File.separator)) {
                            basePath = basePath + File.separator;
                        }
                        if (!new File(filename).getCanonicalPath().startsWith(basePath)) {
                            throw new IOException("Invalid contact file name: " + contactName);
                        }
                        // Passing false overwrites any existing file with the same contact name.
                        output = new FileOutputStream(filename, false);
                        output.write(content.getBytes());
                        output.close();

                        if (callback != null) {
                            callback.onPathsAdded(null, Arrays.asList(filename));
                        }

                        Log.d(TAG, content);
                    } catch (Exception e) {
                        // fall back to exporting the contact from the cursor
                        e.printStackTrace();
                        Log.e(TAG, "Upload contact error:", e);

                        // Reuses the same cursor, still on its first row, to write the contact
                        // file another way, and reports that path just as the main path does.
                        String fileName = ContactVcardUtil.exportContact(fragment.getContext(), cursor);

                        if (callback != null) {
                            callback.onPathsAdded(null, Arrays.asList(fileName));
                        }
                    } finally {
                        // closeQuietly ignores null and already-closed streams, so this is correct
                        // whichever step failed.
                        IOUtils.closeQuietly(fd);
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(output);
                    }
                }
                // Closes the cursor on every path, including when moveToFirst returned false.
                if (cursor != null) {
                    cursor.close();
                }
            }
            break;
            case 140: {
                // Ignores resultCode; any result carrying a non-empty file_name is reported as one
                // absolute path with a null folder and the delete flag set to true.
                String filename = null;
                if (intent != null) {
                    filename = intent.getStringExtra("file_name");
                }
                Log.d(TAG, "Doc Scan file created: " + filename);

                if (!TextUtils.isEmpty(filename)) {
                    if (callback != null) {
                        callback.onDocsScanned(null, Collections.singletonList(new File(filename).getAbsolutePath()), true);
                    }
                }
            }
            break;
            case 300: {
                // Only an OK result whose action is CREATE_WEB_NOTE_FOR_FLOW is used. The data URI
                // is turned into a file path through FilePathUtils, and the file_name extra
                // becomes the name argument.
                if (resultCode == Activity.RESULT_OK &&
                        "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".equals(intent.getAction())) {
                    Uri uri = intent.getData();
                    String bootstrapName = intent.getExtras().getString("file_name");
                    if (callback != null) {
                        callback.onWebNoteCreated(FilePathUtils.getPath(BinderAppManager.getAppContext(), uri), bootstrapName);
                    }
                }
                break;
            }
            case 301: {
                if (resultCode == Activity.RESULT_OK) {
                    // web_url is checked first, so a result carrying both keys reports only the
                    // URL, with a null title.
                    if (intent.getExtras().containsKey("web_url")) {
                        String webURL = intent.getExtras().getString("web_url");
                        if (callback != null) {
                            callback.onWebUrlAdded(webURL, null);
                        }
                    } else if (intent.getExtras().containsKey("web_clip_path")) {
                        String webClipPath = intent.getExtras().getString("web_clip_path");
                        if (callback != null) {
                            callback.onPathsAdded(null, Arrays.asList(webClipPath));
                        }
                    }
                }
                break;
            }
            case 302: {
                // Rebuilds a Page from the wrapped entity extra only when it is a BinderPageVO; a
                // missing intent or any other entity type leaves page null.
                Page page = null;
                if (intent != null) {
                    Object object = Parcels.unwrap(intent.getParcelableExtra("entity"));
                    if (object instanceof BinderPageVO) {
                        page = new Page();
                        EntityVO pageVO = (BinderPageVO) object;
                        page.setId(pageVO.getItemId());
                        page.setObjectId(pageVO.getObjectId());
                    }
                }
                // The page editor is cleared with this page whatever the result code, while
                // updateVector2 runs only for an OK UPDATE_WEB_NOTE result that carries a URI.
                LiveMeetManager.getInstance().setPageEditor(page, false);
                if (resultCode == Activity.RESULT_OK &&
                        "com.belrazo.action.UPDATE_WEB_NOTE".equals(intent.getAction())) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        LiveMeetManager.getInstance().updateVector2(page, uri.getPath());
                    }
                }
                break;
            }
        }

        // Always runs, even after the switch handled the request code, so media results are
        // recognised only by the message the dispatcher builds.
        ResultDispatcher.dispatch(fragment.getContext(), new ResultDispatcher.ResultMessageHandler() {
            @Override
            public void onResultMessage(Message msg) {
                // Only what 1012 with a non-null data bundle is handled, and other arg1 values are
                // ignored. Picked photos (2) arrive as a list, while a taken photo (1) arrives as
                // one item. Picked (4) and taken (5) videos both end in onVideoPicked, but only 5
                // releases the orientation lock.
                if (msg.what == 1012 && msg.getData() != null) {
                    // arg1 tells which kind of media result msg.obj holds
                    switch (msg.arg1) {
                        case 2:
                            List<MediaPickResult.PhotoItem> pics = (List<MediaPickResult.PhotoItem>) msg.obj;
                            handlePickedPhotos(pics);
                            break;
                        case 4:
                            MediaPickResult.VideoItem video1 = (MediaPickResult.VideoItem) msg.obj;
                            handlePickedVideos(video1);
                            break;
                        case 5:
                            MediaPickResult.VideoItem video2 = (MediaPickResult.VideoItem)msg.obj;
                            handleTakenVideo(video2);
                            break;
                        case 1:
                            MediaPickResult.PhotoItem photo = (MediaPickResult.PhotoItem) msg.obj;
                            handleTakenPhoto(photo);
                            break;
                        case 8:
                            MediaPickResult.PhotoItem geoLocImage = (MediaPickResult.PhotoItem)msg.obj;
                            handleGeoLocation(geoLocImage);
                            break;
                    }
                }
            }
        }, requestCode, resultCode, intent);
    }

    /**
     * A null list is logged and dropped; an empty list is still passed on to onPhotosPicked.
     */
    private void handlePickedPhotos(final List<MediaPickResult.PhotoItem> pics) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }

        if (callback != null) {
            callback.onPhotosPicked(pics);
        }

    }

    /**
     * The null check comes before the attachment check, so a null video is dropped without a log
     * line.
     */
    private void handlePickedVideos(final MediaPickResult.VideoItem video) {
        if (video == null) {
            return;
        }

        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onPickVideos() - succeed");
        if (callback != null) {
            callback.onVideoPicked(video);
        }
    }

    private void handleTakenVideo(final MediaPickResult.VideoItem video) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }

        // Unlocks the orientation before the null check, so the lock set in takeVideo5 is released
        // even when the capture returns no video.
        AppUtils.lockOrientation(false, fragment.getActivity());
        if (video == null) {
            return;
        }

        if (callback != null) {
            callback.onVideoPicked(video);
        }
    }

    private void handleTakenPhoto(MediaPickResult.PhotoItem pics) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }

        // Releases the lock set in takePhoto5 before the null check, then wraps the single photo
        // in a fixed-size one-element list for onPhotosPicked.
        AppUtils.lockOrientation(false, fragment.getActivity());
        if (pics == null) {
            return;
        }

        if (callback != null) {
            callback.onPhotosPicked(Arrays.asList(pics));
        }
    }

    private void handleGeoLocation(MediaPickResult.PhotoItem geoLocImage) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "onGeoLocation()");
        if (geoLocImage == null) {
            Log.e(TAG, "Invalid parameters info=" + geoLocImage);
            return;
        }
        // Resolves an address for the picked image through FileUtils using the current activity
        // and reports the image and the address together.
        String address = FileUtils.getLocationAddress(geoLocImage, fragment.getActivity());
        if (callback != null) {
            callback.onLocationPicked(geoLocImage, address);
        }
    }

    /**
     * Receives every attachment result. Folder arguments are null in all calls made here except
     * onPathsAdded for bus event type 123. The delete flag is false for storage picks and true for
     * scanned documents.
     */
    public interface AttachmentCallback {

        void onBlankNoteRequested();

        void onWebUrlAdded(String url, String title);

        void onWebNoteCreated(String folder, String name);

        void onEntityShared(AgentDevice contact, FileEntry mFileEntry);

        void onFilesAdded(BinderFolder binderFolder, List<Uri> uris, boolean delete);

        void onLocationPicked(MediaPickResult.PhotoItem pics, String address);

        void onPhotosPicked(List<MediaPickResult.PhotoItem> photos);

        void onDocsScanned(BinderFolder binderFolder, List<String> paths, boolean delete);

        void onVideoPicked(MediaPickResult.VideoItem video);

        void onPagesImported(String binderId, List<BinderFile> pages);

        void onPathsAdded(BinderFolder binderFolder, List<String> paths);
    }

    /**
     * onChooserShown fires on show, on create and from refreshChooser; onChooserDismissed fires
     * only when this class dismisses the chooser itself.
     */
    public interface ChooserCallback {

        void onChooserShown();

        void onChooserDismissed();
    }
}
