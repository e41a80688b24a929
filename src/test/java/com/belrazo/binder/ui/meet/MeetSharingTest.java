package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.BinderFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * H3: sharing into the meet alice hosts through the meet screen's presenter: each kind of content
 * goes to the meet and the screen is told to show it; stopping a share tells the screen it ended.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetSharingTest {
    @Rule
    public MeetScreens meets = new MeetScreens();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<MeetScreens.Call> shown = new ArrayList<>();
    private LiveMeetPresenter presenter;

    @Before
    public void hostAMeet() {
        meets.signIn("alice@example.com", "alice-pass");
        meets.startMeet("Design review");
        presenter = new LiveMeetPresenter();
        presenter.initialize(null);
        presenter.attachView(MeetScreens.recorder(MeetView3.class, shown));
        MeetScreens.idle();
        shown.clear();
    }

    @After
    public void release() {
        presenter.detachView();
        presenter.cleanup();
    }

    private File photo() throws Exception {
        File file = File.createTempFile("photo", ".png", folder.getRoot());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The screen was told to show content (the shared item's name, path or link) and no error. */
    private void assertShown(String method, Object content) {
        MeetScreens.idle();
        List<String> names = MeetScreens.names(shown);
        assertTrue(shown.toString(), names.contains("hideProgress"));
        assertFalse(shown.toString(), names.contains("showWarning") || names.contains("showError"));
        boolean found = false;
        for (MeetScreens.Call call : shown) {
            if (call.name.equals(method) && call.args.length == 1 && String.valueOf(call.args[0]).equals(String.valueOf(content))) {
                found = true;
            }
        }
        assertTrue(method + "(" + content + ") in " + shown, found);
        shown.clear();
    }

    @Test
    public void photoFileWebPageLocationVideoAndPagesAreSharedThenStopped() throws Exception {
        String photo = photo().getPath();
        presenter.onNameChange(photo);
        assertShown("showShareContent", photo);

        Uri file = Uri.fromFile(photo());
        presenter.onFileSelected(file);
        assertShown("showShareContent", file);

        presenter.onUserAction("https://www.example.com/plan", "Plan");
        assertShown("showShareContent", "https://www.example.com/plan");

        presenter.onMessageReceived("https://www.example.com/note", "Note");
        assertShown("showAttachment", "https://www.example.com/note");

        MediaPickResult.PhotoItem place = new MediaPickResult.PhotoItem();
        place.title = "Office";
        place.latitude = 51.5;
        place.longitude = -0.12;
        place.path = photo().getPath();
        presenter.onDocumentOpen(place, "1 Main St");
        assertShown("showShareContent", "1 Main St");

        MediaPickResult.VideoItem video = new MediaPickResult.VideoItem();
        video.file = photo();
        video.path = video.file.getPath();
        presenter.onPageChange(video);
        assertShown("showAttachment", video.path);

        BinderFile page = new BinderFile();
        page.setId("file-1");
        page.setObjectId("board-1");
        List<BinderFile> pages = Collections.singletonList(page);
        presenter.shareFiles("board-1", pages);
        assertShown("showShareContent", pages);

        presenter.setVideoEnabled(false);
        MeetScreens.idle();
        assertTrue(shown.toString(), MeetScreens.names(shown).contains("showRecordingStopped"));
    }

    @Test
    public void nothingToShareIsRefusedBeforeAnyRequest() {
        presenter.shareFiles("board-1", new ArrayList<BinderFile>());
        presenter.onNameChange("");
        presenter.onFileSelected(null);
        presenter.onDocumentOpen(null, null);
        presenter.onPageChange(null);
        presenter.onMessageReceived("", "Note");
        MeetScreens.idle();
        assertEquals(6, Collections.frequency(MeetScreens.names(shown), "showError"));
        assertFalse(MeetScreens.names(shown).contains("showProgress"));
    }
}
