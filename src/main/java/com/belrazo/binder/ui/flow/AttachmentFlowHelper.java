/*
 * Runs an attachment picker for a host fragment: a bottom sheet of entries whose taps start
 * pickers, cameras, a scanner, editors or other screens, and every result is routed to one
 * AttachmentResultListener. Most entries first ask the PermissionHelper, then launch with a
 * request code. The host must forward its onActivityResult to handleActivityResult, which decodes
 * the codes this class started and then hands every result to ResultDispatcher, whose messages
 * feed the media handlers. Other results arrive as ActionPayload events on the default EventBus;
 * the constructors register for these and release() unregisters. The requestSource tag goes into
 * outgoing extras and is checked on type 123 payloads, so those from other screens are ignored.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.content.ContentResolver;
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
import com.belrazo.binder.ui.webclip.WebClipLauncher;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;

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

public class AttachmentFlowHelper {

    private final static String LOG_TAG = "AttachmentFlowHelper";
    /**
     * The host fragment. Every launcher starts activities through it, so results return to its
     * onActivityResult, and isFragmentGone checks it before any UI work.
     */
    private final Fragment fragment;
    private final PermissionHelper permissionRequester;
    /**
     * Set by the constructor and cleared by release(). Every callback checks it for null, so
     * results that arrive after release are dropped.
     */
    private AttachmentResultListener resultListener;
    private SheetStateListener sheetListener;
    /**
     * The cached sheet, looked up by the container id R.id.layout_chat_buttons. It is null until
     * showFileSelector or attachButtonsFragment finds or creates it, and release() resets it.
     */
    private FileImportFragment chatButtonsFragment;
    /**
     * Built once by createButtonListener in the constructor and handed to each new sheet in
     * showFileSelector.
     */
    private FileImportFragment.Callback m_btnListener = null;
    /**
     * Set by setBinderId. Only openLocation3 reads it, to choose the board location path over the
     * permission-gated picker.
     */
    private String binderId;

    /**
     * Written as REQUEST_FROM into sheet and launcher extras and compared by isFromFlow. The
     * five-argument constructor replaces this default.
     */
    private String requestSource = "FLOW";
    /**
     * The constructors call this, so m_btnListener is ready before showFileSelector passes it to a
     * new sheet.
     */
    private void createButtonListener() {
        // file selector listener
        m_btnListener = new FileImportFragment.Callback() {
            @Override
            public void onEntryClicked(View.OnClickListener clickListener, int resourceId, View view, Bundle extras) {
                // Dispatches on the entry's resource id. Most branches only start a launcher
                // method below; their results come back later through handleActivityResult or
                // EventBus, not here.
                switch (resourceId) {
                    case 40:
                        openLocalStorage();
                        break;
                    // This entry does nothing beyond the sheet dismissal after the switch.
                    case 130:
                        break;
                    case 60:
                        // Request code 300 is matched in handleActivityResult, which accepts only
                        // the flow web note action.
                        WEditorFragment.startForResult(fragment.getContext(), fragment,
                                300, null, null);
                        break;
                    case 80:
                        // The action string and request code 301 pair with the web_url and
                        // web_clip_path handling in handleActivityResult.
                        WebClipLauncher.launch(fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                        break;
                    case 10:
                        scanDoc3();
                        break;
                    case 110:
                        openLocation3();
                        break;
                    case 100:
                        // Just open local contacts
                        openLocalContact3();
                        break;
                    case 320:
                        takePhoto3();
                        break;
                    case 330:
                        takeVideo3();
                        break;
                    case 300:
                        pickPhotos();
                        break;
                    case 310:
                        pickVideos3();
                        break;
                    case 120:
                        importBinderPages();
                        break;
                    case 70:
                        if (resultListener != null) {
                            // The listener handles this entry entirely; no result comes back
                            // through this class.
                            resultListener.onCreateNewItem();
                        }
                        break;
                    case 500:
                        // canImportFile returns false unconditionally, so this branch always opens
                        // RepositoryListFragment with the sheet's extras.
                        if (!canImportFile(fragment.getContext(), null)) {
                            UiUtils.startFragment(fragment.getContext(), ActivityNavigator.getActivityClass(8), RepositoryListFragment.class.getName(), extras);
                        }
                        break;
                    case 24:
                        // The host fragment is stored on the view under R.id.tag_key_2 before the
                        // click is forwarded, so the supplied listener can read it from the view.
                        view.setTag(R.id.tag_key_2, fragment);
                        if (clickListener != null) {
                            clickListener.onClick(view);
                        }
                        break;
                    default:
                        // Any other id goes to the session's FlowLauncher when both a session and
                        // a launcher exist. Otherwise the tap only dismisses the sheet.
                        AppSettings appSettings = BinderAppManager.getInstance().getSession();
                        if (appSettings != null) {
                            FlowLauncher flowLauncher = appSettings.getFlowLauncher();
                            if (flowLauncher != null) {
                                Bundle extras1 = new Bundle();
                                String lastFolderPath = BinderAppManager.getInstance().getAppDataFolder();
                                extras1.putString("downloads", lastFolderPath);
                                // REQUEST_FROM is the same key that isFromFlow reads from the
                                // extras of incoming payloads.
                                extras1.putString("REQUEST_FROM", requestSource);
                                extras1.putBoolean("flattened", true);
                                flowLauncher.launch(fragment.getContext(), resourceId, extras1);
                            }
                        }
                        break;
                }
                // Runs after every branch, the no-op one included, so the sheet closes on any tap.
                // It does nothing when the sheet is not visible.
                dismissFileSelector();
            }

            @Override
            public void setExpanded(boolean expanded) {

            }
        };
    }

    private boolean isFromFlow(ActionPayload payload) {
        // Only payloads tagged with this helper's requestSource pass. A missing extras bundle
        // counts as not from a flow.
        return payload.getExtras() != null ? TextUtils.equals(requestSource, payload.getExtras().getString("REQUEST_FROM")) : false;
    }

    /**
     * Result type 8 from ResultDispatcher lands here. The title is the address FileUtils derives
     * from the item, looked up with the host activity.
     */
    private void handleGeoLocation(MediaPickResult.PhotoItem item) {
        if (isFragmentGone()) {
            Log.w(LOG_TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(LOG_TAG, "onGeoLocation()");
        if(item == null) {
            Log.e(LOG_TAG, "Invalid parameters info=" + item);
            return;
        }
        String fileTitle = FileUtils.getLocationAddress(item, fragment.getActivity());
        if (resultListener != null) {
            resultListener.onGeoLocationSelected(item, fileTitle);
        }
    }

    /**
     * Result type 2. Only null is rejected, so an empty list still reaches the listener unchanged.
     */
    private void handlePickedPhotos(List<MediaPickResult.PhotoItem> items) {
        if (isFragmentGone()) {
            Log.w(LOG_TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(LOG_TAG, "onPickPhotos()");
        if (items == null) {
            Log.e(LOG_TAG, "Invalid parameters pics=" + items);
            return;
        }
        if (resultListener != null) {
            resultListener.onPhotosPicked(items);
        }

    }

    /**
     * Result type 4. A null item returns silently before the fragment check, so an empty pick
     * leaves no log.
     */
    private void handlePickedVideos(MediaPickResult.VideoItem item) {
        if (item == null) {
            return;
        }
        if (isFragmentGone()) {
            Log.w(LOG_TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(LOG_TAG, "onPickVideos() - succeed");
        if (resultListener != null) {
            resultListener.onVideoPicked(item);
        }

    }

    /**
     * Result type 1, which follows a camera launch from takePhoto3.
     */
    private void handleTakenPhoto(MediaPickResult.PhotoItem item) {
        if (isFragmentGone()) {
            Log.w(LOG_TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        // Undoes the lock that takePhoto3 set before the camera started. It runs before the null
        // check, so a capture that returns no item still frees rotation.
        AppUtils.lockOrientation(false, fragment.getActivity());
        if (item == null) {
            return;
        }

        if (resultListener != null) {
            // A single capture is wrapped as a one-element list, so the listener gets the same
            // shape as a gallery pick.
            resultListener.onPhotosPicked(Arrays.asList(item));
        }

    }

    /**
     * Result type 5, which follows takeVideo3. It uses the same unlock-then-null-check order as
     * handleTakenPhoto.
     */
    private void handleTakenVideo(MediaPickResult.VideoItem item) {
        if (isFragmentGone()) {
            Log.w(LOG_TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        AppUtils.lockOrientation(false, fragment.getActivity());
        if (item == null) {
            return;
        }

        if (resultListener != null) {
            resultListener.onVideoPicked(item);
        }

    }

    /**
     * Asks for permission, then starts the file picker with request code 132 and multiple
     * selection on. The result is decoded in handleActivityResult under case 132.
     */
    private void openLocalStorage() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        this.permissionRequester.requestPermission(activity, 20150, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                // Permission results arrive asynchronously, so the host may have been destroyed in
                // the meantime. Each permission callback below repeats this check.
                if (isFragmentGone()) {
                    Log.w(LOG_TAG, "openLocalStorage: original fragment is destroyed!!");
                    return;
                }

                StorageLauncher.pickFiles(fragment, 132, true);
            }
        });
    }

    private void openLocation3() {
        // When a local board handler exists and a binder id was set, location is handed to it and
        // nothing returns through this class. Otherwise LocationPickerFragment starts with request
        // code 10. handleActivityResult has no case for that code, so only ResultDispatcher
        // handles the result.
        if (BinderSettings.getLocalBoards() != null && !TextUtils.isEmpty(this.binderId)) {
            BinderSettings.getLocalBoards().openLocation(binderId, null);
        } else {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            this.permissionRequester.requestPermission(activity, 20180, new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionResult(int requestCode) {
                    if (isFragmentGone()) {
                        Log.w(LOG_TAG, "openLocation: original fragment is destroyed!!");
                        return;
                    }

                    Log.d(LOG_TAG, "openLocation()");
                    UiUtils.startFragmentForResult(fragment.getContext(),
                        fragment,
                        10, ActivityNavigator.getActivityClass(8),
                        LocationPickerFragment.class.getName(), null, null);
                }
            });
        }
    }

    /**
     * Permission-gated gallery photo pick with multiple selection on and request code 12.
     * handleActivityResult has no case for that code, so ResultDispatcher alone handles it.
     */
    private void pickPhotos() {

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        this.permissionRequester.requestPermission(activity, 20151, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(LOG_TAG, "pickPhotos: original fragment is destroyed!!");
                    return;
                }

                GalleryLauncher.pickPhotos(fragment, 12, true);
            }
        });
    }


    /**
     * Permission-gated gallery video pick with single selection and request code 5.
     * ResultDispatcher alone handles the result.
     */
    private void pickVideos3() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        this.permissionRequester.requestPermission(activity, 20152, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(LOG_TAG, "pickVideos: original fragment is destroyed!!");
                    return;
                }

                Log.d(LOG_TAG, "pickVideos()");
                GalleryLauncher.pickVideos(fragment, 5, false);
            }
        });
    }

    /**
     * Starts DocScanActivity with request code 140. handleActivityResult reads the file_name extra
     * from its result.
     */
    private void scanDoc3() {
        Log.d(LOG_TAG, "scanDoc()");
        final Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        this.permissionRequester.requestPermission(context, 20290, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(LOG_TAG, "scanDoc: original fragment is destroyed!!");
                    return;
                }

                Intent intent = new Intent(context, DocScanActivity.class);
                fragment.startActivityForResult(intent, 140);
            }
        });
    }

    /**
     * Locks orientation before launching the camera with request code 3. handleTakenPhoto releases
     * the lock when the result comes back.
     */
    private void takePhoto3() {

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        this.permissionRequester.requestPermission(activity, 20170, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(LOG_TAG, "takePhoto: original fragment is destroyed!!");
                    return;
                }

                Log.d(LOG_TAG, "takePhoto()");
                AppUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.takePicture(fragment, 3);
            }
        });

    }

    /**
     * Same pattern as takePhoto3, for video with request code 6. handleTakenVideo releases the
     * lock.
     */
    private void takeVideo3() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        this.permissionRequester.requestPermission(activity, 20171, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(LOG_TAG, "takeVideo: original fragment is destroyed!!");
                    return;
                }

                Log.d(LOG_TAG, "takeVideo()");
                AppUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.startVideoCapture(fragment, 6);
            }
        });
    }

    /**
     * Opens the binder selector showing files only, without the create-binder or current-binder
     * rows. The action_id 184 matches the payload type that onSubscribeEvent turns into
     * onBinderPagesImported.
     */
    private void importBinderPages() {
        if (isFragmentGone()) {
            Log.w(LOG_TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }

        Bundle args = new Bundle();
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 184);
        UiUtils.startFragment(fragment.getContext(), ActivityNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * Returns false and never reads its arguments.
     */
    public boolean canImportFile(Context context, BinderFolder binderFolder) {
        boolean handled = false;

        return handled;
    }

    /**
     * The host must forward its onActivityResult here. The switch decodes codes this class
     * launched, and then every result, matched or not, also goes to ResultDispatcher.
     */
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (isFragmentGone()) {
            Log.w(LOG_TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        // The default case sits before case 302, but Java matches by value, so 302 still reaches
        // its own case.
        switch (requestCode) {
            case 300:
                // The intent is read only after the RESULT_OK check, so a
                // cancelled result with no intent is not dereferenced. The action must match the
                // one the web note editor returns for flows.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".equals(intent.getAction())) {
                    Uri noteUri = intent.getData();
                    // The file_name extra becomes the note title, and the returned URI is resolved
                    // to a file path before it reaches the listener.
                    String fileName = intent.getExtras().getString("file_name");
                    if (resultListener != null) {
                        resultListener.onWebNoteCreated(FilePathUtils.getPath(BinderAppManager.getAppContext(), noteUri), fileName);
                    }
                }
                break;
            case 301:
                // When both extras are present, web_url wins and the clip path is ignored. A
                // result with neither is dropped.
                if (resultCode == Activity.RESULT_OK) {
                    if (intent.getExtras().containsKey("web_url")) {
                        String webUrl = intent.getExtras().getString("web_url");
                        if (resultListener != null) {
                            resultListener.onWebUrlSelected(webUrl, null);
                        }
                    } else if (intent.getExtras().containsKey("web_clip_path")) {
                        String webClipPath = intent.getExtras().getString("web_clip_path");
                        if (resultListener != null) {
                            resultListener.onFilesAttached(null, Arrays.asList(webClipPath));
                        }
                    }
                }
                break;
            case 132:
                if (resultCode == Activity.RESULT_OK) {
                    // FileUtils2 collects the URIs from the result intent. The listener gets them
                    // as URIs, not paths, with allowMultiple passed as false.
                    List<Uri> uris = FileUtils2.getUris(intent);
                    if (resultListener != null) {
                        resultListener.onFilesSelected(null, uris, false);
                    }
                }
                break;
            case 135:
                // Handles the result of the contact picker from openLocalContact3 by exporting the
                // chosen contact as a .vcf file in app storage and passing on its path. The result
                // code is not checked, only whether data is present.
                if (intent != null) {
                    Uri contactUri = intent.getData();
                    if (contactUri != null) {
                        ContentResolver cr = fragment.getActivity().getContentResolver();
                        Cursor cursor = cr.query(contactUri, (String[])null, (String)null, (String[])null, (String)null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // The lookup column gives the key that CONTENT_VCARD_URI needs to
                            // return the contact as vCard text.
                            String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
                            Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                            AssetFileDescriptor descriptor = null;
                            FileInputStream input = null;
                            FileOutputStream output = null;

                            try {
                                descriptor = cr.openAssetFileDescriptor(vcardUri, "r");
                                input = descriptor.createInputStream();
                                // The buffer holds the whole stream, read to its end.
                                byte[] buffer = IOUtils.toByteArray(input);
                                input.close();
                                String vcardText = new String(buffer);
                                // The file name comes from the first card's formatted name; for
                                // example, Front Desk gives storageDir/Front Desk.vcf. A card with
                                // no formatted name throws here and goes to the fallback.
                                String vcardFileName = Ezvcard.parse(vcardText).first().getFormattedName().getValue() + ".vcf";
                                String vcardPath = BinderAppManager.getStorageDir() + File.separator + vcardFileName;
                                // The name comes from contact data and may contain path parts.
                                // With storage /s and the name ../x, the canonical target /x.vcf
                                // lacks the prefix /s/, so the write is refused and the fallback
                                // runs.
                                if (!isInsideFolder(String.valueOf(BinderAppManager.getStorageDir()), new File(vcardPath))) {
                                    throw new IOException("Invalid contact file name: " + vcardFileName);
                                }
                                // The false flag overwrites an existing file with the same name
                                // instead of appending to it.
                                output = new FileOutputStream(vcardPath, false);
                                output.write(vcardText.getBytes());
                                output.close();
                                if (resultListener != null) {
                                    resultListener.onFilesAttached(null, Arrays.asList(new String[]{vcardPath}));
                                }

                                Log.d(LOG_TAG, vcardText);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(LOG_TAG, "Upload contact error:", e);
                                // Fall back to building the contact file from the cursor
                                String contactPath = ContactVcardUtil.exportContact(fragment.getContext(), cursor);
                                if (resultListener != null) {
                                    resultListener.onFilesAttached(null, Arrays.asList(new String[]{contactPath}));
                                }
                            } finally {
                                // closeQuietly tolerates both the streams already closed on
                                // success and the nulls left by an early failure.
                                IOUtils.closeQuietly(descriptor);
                                IOUtils.closeQuietly(input);
                                IOUtils.closeQuietly(output);
                            }
                        }
                        // The cursor is closed only after the try block because the fallback reads
                        // from it.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;
            case 140:
                String scannedPath;
                if (intent != null) {
                    scannedPath = intent.getStringExtra("file_name");
                } else {
                    scannedPath = null;
                }

                Log.d(LOG_TAG, "Doc Scan file created: " + scannedPath);
                // An empty or missing path skips the listener. Otherwise the listener gets the
                // absolute path with deleteFile set to true.
                if (!TextUtils.isEmpty(scannedPath) && resultListener != null) {
                    File scannedFile = new File(scannedPath);
                    resultListener.onScannedDocuments(null, Collections.singletonList(scannedFile.getAbsolutePath()), true);
                }
                break;
            default:
                break;
            case 302:
                // A Page is built only when the entity unwraps to a BinderPageVO, copying its item
                // and object ids. Otherwise null is handed on.
                Page page = null;
                if (intent != null) {
                    Object entity = Parcels.unwrap(intent.getParcelableExtra("entity"));
                    if (entity instanceof BinderPageVO) {
                        page = new Page();
                        page.setId(((BinderPageVO)entity).getItemId());
                        page.setObjectId(((BinderPageVO)entity).getObjectId());
                    }
                }

                // Runs for every result on this code, cancelled or not, before the note update
                // check.
                LiveMeetManager.getInstance().setPageEditor(page, false);
                // Only an OK result with the update action passes the note's file path to
                // LiveMeetManager for the page.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.UPDATE_WEB_NOTE".equals(intent.getAction())) {
                    Uri noteUri = intent.getData();
                    if (noteUri != null) {
                        String notePath = noteUri.getPath();
                        LiveMeetManager.getInstance().updateVector2(page, notePath);
                    }
                }
        }

        // Runs after the switch for every request code. Only messages with what 1012 and a data
        // bundle are handled; arg1 picks the handler, and obj is cast to the type that handler
        // expects.
        ResultDispatcher.dispatch(this.fragment.getContext(), new ResultDispatcher.ResultMessageHandler() {
            @Override
            public void onResultMessage(Message message) {
                if (message.what == 1012 && message.getData() != null) {
                    int resultType = message.arg1;
                    MediaPickResult.VideoItem videoItem;
                    // Type 2 carries a photo list, types 4 and 5 a video item, and types 1 and 8 a
                    // single photo item. Any other type is ignored.
                    if (resultType == 2) {
                        List<MediaPickResult.PhotoItem> photoItems = (List<MediaPickResult.PhotoItem>) message.obj;
                        handlePickedPhotos(photoItems);
                    } else if (resultType == 4) {
                        videoItem = (MediaPickResult.VideoItem)message.obj;
                        handlePickedVideos(videoItem);
                    } else if (resultType == 5) {
                        videoItem = (MediaPickResult.VideoItem)message.obj;
                        handleTakenVideo(videoItem);
                    } else if (resultType == 1) {
                        MediaPickResult.PhotoItem photoItem = (MediaPickResult.PhotoItem)message.obj;
                        handleTakenPhoto(photoItem);
                    } else if (resultType == 8) {
                        MediaPickResult.PhotoItem locationItem = (MediaPickResult.PhotoItem)message.obj;
                        handleGeoLocation(locationItem);
                    }

                }
            }
        }, requestCode, resultCode, intent);

    }

    /**
     * Asks for permission, then opens the system contact picker with request code 135, which
     * handleActivityResult decodes.
     */
    protected void openLocalContact3() {

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        this.permissionRequester.requestPermission(activity, 20130, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isFragmentGone()) {
                    Log.w(LOG_TAG, "openLocalContact: original fragment is destroyed!!");
                    return;
                }

                Log.d(LOG_TAG, "openLocalContact()");
                Intent pickIntent = new Intent("android.intent.action.PICK");
                pickIntent.setData(ContactsContract.Contacts.CONTENT_URI);
                fragment.startActivityForResult(pickIntent, 135);
            }
        });
    }

    public void setBinderId(String id) {
        this.binderId = id;
    }

    /**
     * Works as a toggle: a visible sheet is dismissed, a missing one is created and added, and an
     * existing hidden one is shown again. The binderId parameter only goes into the new sheet's
     * extras and is separate from the field that setBinderId sets.
     */
    public void showFileSelector(FragmentManager fragmentManager, String binderId) {
        if (isFragmentGone()) {
            Log.w(LOG_TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }

        chatButtonsFragment = (FileImportFragment) DialogUtils.findFragment(fragmentManager, R.id.layout_chat_buttons);
        if (chatButtonsFragment != null && chatButtonsFragment.isVisible()) {
            chatButtonsFragment.dismiss();
            if (sheetListener != null) {
                sheetListener.onSheetDismissed();
            }
        } else if (chatButtonsFragment == null) {
            chatButtonsFragment = FileImportFragment.newInstance(m_btnListener, binderId, false);
            // The arguments bundle from newInstance is extended in place and then passed to
            // addFragment.
            Bundle extras = chatButtonsFragment.getArguments();
            extras.putString("REQUEST_FROM", requestSource);
            if (!TextUtils.isEmpty(binderId)) {
                extras.putString("current_binder_id", binderId);
            }
            DialogUtils.addFragment(fragmentManager, chatButtonsFragment, extras, R.id.layout_chat_buttons);
            if (sheetListener != null) {
                sheetListener.onSheetShown();
            }
        } else {
            chatButtonsFragment.show(fragmentManager, null);
            if (sheetListener != null) {
                sheetListener.onSheetShown();
            }
        }
    }

    /**
     * Receives ActionPayload events from the default bus while registered. Only type 123 is
     * filtered through isFromFlow; types 183 and 184 are accepted from any source.
     */
    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        switch (payload.getType()) {
            case 183: {
                AgentDevice agentDevice = (AgentDevice)payload.getTarget();
                FileEntry fileEntry = (FileEntry)payload.getData();
                if (resultListener != null) {
                    resultListener.onBinderItemPicked(agentDevice, fileEntry);
                }
                break;
            }
            case 123: {
                if (isFromFlow(payload)) {
                    BinderFolder binderFolder = (BinderFolder) payload.getTarget();
                    List<String> paths = (List<String>) payload.getData();
                    if (resultListener != null) {
                        resultListener.onFilesAttached(binderFolder, paths);
                    }
                }
                break;
            }
            case 184: {
                // The target holds the chosen FileItems and the data holds a Bundle with
                // binder_id. Each item's entity is cast to BinderFile. If either is missing, an
                // error is logged and nobody is notified.
                List<FileItem> fileItems = (List<FileItem>)payload.getTarget();
                String binderId = ((Bundle) payload.getData()).getString("binder_id", null);
                if (fileItems != null && binderId != null) {
                    List<BinderFile> binderFiles = new ArrayList<>();
                    for (FileItem fileItem:fileItems) {
                        binderFiles.add((BinderFile)fileItem.getEntity());
                    }
                    if (resultListener != null) {
                        resultListener.onBinderPagesImported(binderId, binderFiles);
                    }
                } else {
                    Log.e(LOG_TAG, "Error, files or binder is null when import pages from binder.");
                }
                break;
            }
        }
    }

    /**
     * Finds an existing sheet by its container id and reports it shown if it is added. It never
     * creates a sheet.
     */
    public void attachButtonsFragment(FragmentManager fragmentManager) {
        chatButtonsFragment = (FileImportFragment) DialogUtils.findFragment(fragmentManager, R.id.layout_chat_buttons);
        if (chatButtonsFragment != null && chatButtonsFragment.isAdded()) {
            if (sheetListener != null) {
                sheetListener.onSheetShown();
            }
        }
    }

    /**
     * Drops the result listener and the sheet reference and unregisters from the bus. After this,
     * later events and results no longer reach the listener. The sheet listener is kept.
     */
    public void release() {
        resultListener = null;
        chatButtonsFragment = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Dismisses only a visible sheet and reports that. A hidden or missing sheet is left alone
     * with no callback.
     */
    public void dismissFileSelector() {
        if (chatButtonsFragment != null && chatButtonsFragment.isVisible()) {
            chatButtonsFragment.dismiss();
            if (sheetListener != null) {
                sheetListener.onSheetDismissed();
            }
        }
    }

    public boolean isFileSelectorShowing() {
        return chatButtonsFragment != null && chatButtonsFragment.isVisible();
    }

    /**
     * True when the host is null or detached from its activity. Every asynchronous entry point
     * checks this before touching the UI.
     */
    private boolean isFragmentGone() {
        return fragment == null || fragment.getActivity() == null;
    }

    /**
     * Compares canonical paths, so dot segments and links are resolved first. The trailing
     * separator on the prefix stops a sibling such as /s2/f from matching the base /s.
     */
    private static boolean isInsideFolder(String folderPath, File file) throws IOException {
        String base = new File(folderPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Receives each finished attachment. This class passes a null folder to onFilesAttached except
     * for type 123 events, a null title to onWebUrlSelected, false as allowMultiple to
     * onFilesSelected, and true as deleteFile to onScannedDocuments.
     */
    public interface AttachmentResultListener {

        void onFilesAttached(BinderFolder folder, List<String> filePaths);
        void onPhotosPicked(List<MediaPickResult.PhotoItem> items);
        void onVideoPicked(MediaPickResult.VideoItem item);
        void onScannedDocuments(BinderFolder binderFolder, List<String> scannedFilePaths, boolean deleteFile);
        void onGeoLocationSelected(MediaPickResult.PhotoItem item, String title);
        void onWebNoteCreated(String notePath, String title);
        void onFilesSelected(BinderFolder binderFolderVM, List<Uri> selectedFileList, boolean allowMultiple);
        void onCreateNewItem();
        void onWebUrlSelected(String url, String title);
        void onBinderItemPicked(AgentDevice agentDevice, FileEntry fileEntry);
        void onBinderPagesImported(String binderId, List<BinderFile> files);

    }

    /**
     * Notified each time showFileSelector, attachButtonsFragment or dismissFileSelector shows or
     * dismisses the sheet.
     */
    public interface SheetStateListener {

        void onSheetDismissed();
        void onSheetShown();

    }

    /**
     * Registers on the default EventBus at once, so release() is needed to undo it. requestSource
     * stays at its FLOW default.
     */
    public AttachmentFlowHelper(Fragment fragment, PermissionHelper permissionRequester, AttachmentResultListener resultListener, SheetStateListener sheetStateListener) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        this.resultListener = resultListener;
        this.sheetListener = sheetStateListener;
        EventBus.getDefault().register(this);
        createButtonListener();
    }
    /**
     * Same as the four-argument form, except that the given requestSource replaces the FLOW
     * default.
     */
    public AttachmentFlowHelper(Fragment fragment, PermissionHelper permissionRequester, AttachmentResultListener resultListener,
                                SheetStateListener sheetStateListener, String requestSource) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        this.resultListener = resultListener;
        this.sheetListener = sheetStateListener;
        EventBus.getDefault().register(this);
        createButtonListener();

        this.requestSource = requestSource;
    }

}
