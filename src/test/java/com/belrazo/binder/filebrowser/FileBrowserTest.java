package com.belrazo.binder.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXFileBrowserActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * I1: the cloud file browser (FileBrowserFragment in MXFileBrowserActivity). The app registers no
 * drive provider, so the browser says it cannot reach files; with a provider registered (as a host
 * would), the drive is listed, a folder opens, and the files picked are downloaded before the
 * browser closes with RESULT_OK; a drive refusing its token is asked to sign in again.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    @Rule
    public TemporaryFolder downloads = new TemporaryFolder();

    @Before
    public void start() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        FileBrowserRegistry.getInstance().setProvider(null);
    }

    private MXFileBrowserActivity open() {
        Bundle args = new Bundle();
        args.putString("downloads", downloads.getRoot().getPath());
        UiUtils.startFragment(RuntimeEnvironment.getApplication(), MXFileBrowserActivity.class,
                FileBrowserFragment.class.getName(), args);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXFileBrowserActivity activity = Robolectric.buildActivity(MXFileBrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ListView laidOut(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 20000);
        return list;
    }

    private static FileItem entry(FileItem.EntryType type, String name, String path) {
        FileItem item = new FileItem();
        item.type = type;
        item.name = name;
        item.path = path;
        item.size = 12;
        item.downloadable = true;
        return item;
    }

    @Test
    public void withoutAProviderTheBrowserSaysFilesCannotBeReached() {
        open();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Unable_to_access_files),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDriveIsBrowsedAndThePickedFileDownloaded() {
        FileBrowserRegistry.getInstance().setProvider(new Drive());
        MXFileBrowserActivity activity = open();
        ListView list = laidOut(activity);
        assertEquals(2, list.getAdapter().getCount());
        // folders first
        assertEquals("Reports", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        list = laidOut(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("q3.pdf", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        activity.findViewById(R.id.btn_right_text).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(downloads.getRoot(), "q3.pdf").exists());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void aDriveRefusingTheTokenIsAskedToSignInAgain() {
        Drive drive = new Drive();
        drive.refusal = "INVALID_TOKEN";
        FileBrowserRegistry.getInstance().setProvider(drive);
        open();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.To_continue_please_log_in_again),
                ShadowToast.getTextOfLatestToast());
        assertEquals(downloads.getRoot().getPath(), drive.reauthenticatedInto);
    }

    /**
     * A drive as a host would register it: a "Reports" folder holding q3.pdf, and a file at the top;
     * or one refusing every listing.
     */
    private static class Drive implements FileBrowserRegistry.FileBrowserProvider, FileDownloader {
        String refusal;
        String reauthenticatedInto;

        @Override
        public int getEmptyRes() {
            return R.string.Sign_Out;
        }

        @Override
        public FileDownloader createApi(FileBrowserFragment2 fragment) {
            return this;
        }

        @Override
        public void startLogin(Activity activity) {
        }

        @Override
        public void reauthenticate(Context context, String downloadsPath, String requestFrom) {
            reauthenticatedInto = downloadsPath;
        }

        @Override
        public String getName() {
            return "Drive";
        }

        @Override
        public DownloadMode getSyncMode() {
            return DownloadMode.Synchronous;
        }

        @Override
        public DownloadMode getAsyncMode() {
            return DownloadMode.Synchronous;
        }

        @Override
        public DownloadMode getDefaultMode() {
            return DownloadMode.Synchronous;
        }

        @Override
        public void initialize(Context context) {
        }

        @Override
        public ArrayList<FileItem> listFiles(String url, Object extraData) throws ApiException {
            if (refusal != null) {
                throw new ApiException(refusal);
            }
            ArrayList<FileItem> items = new ArrayList<>();
            if ("/".equals(url)) {
                items.add(entry(FileItem.EntryType.ENTRY_FILE, "notes.txt", "/notes.txt"));
                items.add(entry(FileItem.EntryType.ENTRY_FOLDER, "Reports", "/Reports"));
            } else {
                items.add(entry(FileItem.EntryType.ENTRY_FILE, "q3.pdf", "/Reports/q3.pdf"));
            }
            return items;
        }

        @Override
        public void downloadWithListener(FileItem info, String folderPath, DownloadListener listener) {
        }

        @Override
        public void downloadItem(FileItem info, String path, FileDownloadListener listener, Bundle bundle) {
            try (FileWriter out = new FileWriter(path)) {
                out.write(info.path);
            } catch (IOException e) {
                listener.onFileFinished(true);
                return;
            }
            listener.onFileFinished(false);
        }

        @Override
        public void cancelAll() {
        }
    }
}
