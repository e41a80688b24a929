package com.belrazo.binder.ui.files;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.fileselect.SelectFilesFragment;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * G11, the binder's Files tab (FilesFragment over BinderFilesPresenter and FileListAdapter), and
 * G10's folder picker (SelectFilesFragment) that its copy and move open: folders are created,
 * opened and left, files renamed and deleted, a file copied into a folder picked in the picker;
 * a folder that holds files is not deleted, and a cancelled pick copies nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private Application app;
    private UserBinder binder;
    private Board board;
    private FilesFragment tab;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BinderAppManager.getInstance().setApplication(app);
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Projects");
        board = new Board(binder.getBoardId());
        pages.uploadImage(board, "plan.png", 120, 80, 0xff3366cc);
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        tab = (FilesFragment) host(FilesFragment.class.getName(), args);
    }

    static Fragment host(String fragment, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", fragment);
        intent.putExtra("primary_fragment_args", args);
        return host(intent);
    }

    static Fragment host(Intent intent) {
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        FileListAdapter adapter = tab.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItemAt(i).getName());
        }
        return names;
    }

    private int row(String name) {
        int index = rows().indexOf(name);
        assertTrue(name + " listed in " + rows(), index >= 0);
        return index;
    }

    private List<BinderFile> filesIn(BinderFolder folder) {
        SignatureInteractor2 files = new PublicLinkInteractorImpl();
        files.init(board, null, null);
        Result<List<BinderFile>> listed = new Result<>();
        files.subscribeSubFiles(folder, listed);
        idle();
        files.cleanup();
        assertNull(listed.error);
        return listed.value;
    }

    private BinderFolder folder(String name) {
        return (BinderFolder) tab.getAdapter().getItemAt(row(name)).getEntity();
    }

    @Test
    public void foldersAndFilesAreOpenedRenamedAndDeleted() {
        assertEquals("the top level: the files folder, then the file", "[Files, plan.png]", rows().toString());

        tab.createFolder("Reports");
        idle();
        assertEquals("the new folder is opened", "Reports", tab.getCurrentFolder().getName());
        assertFalse(rows().contains("plan.png"));

        assertTrue(tab.handleBack());
        idle();
        assertNull(tab.getCurrentFolder());
        assertEquals("folders before files", "[Files, Reports, plan.png]", rows().toString());
        assertFalse("back at the top level is the binder screen's", tab.handleBack());

        BinderFile plan = (BinderFile) tab.getAdapter().getItemAt(row("plan.png")).getEntity();
        tab.renameFile(plan, "plan-v2");
        idle();
        assertEquals("the extension stays", "plan-v2.png", plan.getName());
        assertTrue(rows().contains("plan-v2.png"));

        tab.onMenuAction(FilesFragment.MENU_DELETE, row("plan-v2.png"));
        idle();
        assertEquals("[Files, Reports]", rows().toString());
        assertTrue(filesIn(null).isEmpty());

        tab.onItemClick(null, row("Reports"), 0);
        idle();
        assertEquals("Reports", tab.getCurrentFolder().getName());
    }

    @Test
    public void uploadedFileJoinsAndSelectedFilesAreDeletedTogether() throws Exception {
        pages.uploadImage(board, "notes.png", 60, 60, 0xff33cc66);
        idle();
        assertTrue("a new file joins the list shown: " + rows(), rows().contains("notes.png"));

        tab.onMenuAction(FilesFragment.MENU_SELECT, row("plan.png"));
        assertTrue(tab.getAdapter().isSelectionMode());
        tab.getAdapter().notifySelectionChanged();
        assertEquals("folders are never selected", 2, tab.getAdapter().getSelectedFiles().size());

        tab.onMenuAction(FilesFragment.MENU_DELETE, row("plan.png"));
        idle();
        assertEquals("[Files]", rows().toString());
        assertFalse("deleting leaves selection mode", tab.getAdapter().isSelectionMode());
        assertTrue(filesIn(null).isEmpty());
    }

    @Test
    public void fileIsCopiedIntoTheFolderPickedInThePicker() {
        tab.createFolder("Reports");
        idle();
        tab.handleBack();
        idle();
        BinderFolder reports = folder("Reports");

        tab.onMenuAction(FilesFragment.MENU_COPY, row("plan.png"));
        Intent opened = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertNotNull("the folder picker opens", opened);
        assertEquals(SelectFilesFragment.class.getName(), opened.getStringExtra("primary_fragment_clazz"));
        SelectFilesFragment picker = (SelectFilesFragment) host(opened);
        FileListAdapterRows pickerRows = new FileListAdapterRows(picker);
        int at = pickerRows.indexOf("Reports");
        assertTrue("the picker lists the binder's folders: " + pickerRows, at >= 0);

        picker.onItemClick(null, at, 0);
        idle();
        picker.getView().findViewById(R.id.btn_action).performClick();
        idle();
        assertTrue(picker.getActivity().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.getActivity()).getResultCode());

        List<BinderFile> copied = filesIn(reports);
        assertEquals(1, copied.size());
        assertEquals("plan.png", copied.get(0).getName());
        assertEquals("the copy knows its folder", reports, copied.get(0).getParent());
        assertEquals("the original stays", 1, filesIn(null).size());
    }

    @Test
    public void folderWithFilesIsNotDeletedAndCancelledPickCopiesNothing() {
        tab.createFolder("Reports");
        idle();
        tab.handleBack();
        idle();
        BinderFolder reports = folder("Reports");

        tab.onMenuAction(FilesFragment.MENU_COPY, row("plan.png"));
        SelectFilesFragment picker = (SelectFilesFragment) host(shadowOf(tab.getActivity()).getNextStartedActivity());
        ((MXStackActivity) picker.getActivity()).getActionBarView().findViewById(R.id.btn_right_text).performClick();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.getActivity()).getResultCode());
        assertTrue("nothing copied", filesIn(reports).isEmpty());

        tab.onMenuAction(FilesFragment.MENU_MOVE, row("plan.png"));
        picker = (SelectFilesFragment) host(shadowOf(tab.getActivity()).getNextStartedActivity());
        picker.onItemClick(null, new FileListAdapterRows(picker).indexOf("Reports"), 0);
        idle();
        picker.getView().findViewById(R.id.btn_action).performClick();
        idle();
        assertEquals("moved", 1, filesIn(reports).size());
        assertTrue(filesIn(null).isEmpty());

        tab.onMenuAction(FilesFragment.MENU_DELETE, row("Reports"));
        idle();
        assertTrue("a folder holding files stays", rows().contains("Reports"));
    }

    /**
     * The names of the picker's rows.
     */
    static class FileListAdapterRows extends ArrayList<String> {
        FileListAdapterRows(SelectFilesFragment picker) {
            android.support.v7.widget.RecyclerView list =
                    (android.support.v7.widget.RecyclerView) picker.getView().findViewById(R.id.recyclerView);
            com.belrazo.binder.ui.fileselect.FileListAdapter adapter =
                    (com.belrazo.binder.ui.fileselect.FileListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                add(adapter.getItem(i).getName());
            }
        }
    }
}
