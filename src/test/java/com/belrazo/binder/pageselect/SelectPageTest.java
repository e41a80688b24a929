package com.belrazo.binder.pageselect;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.common.framework.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * G10, the page picker (SelectPageFragment over SelectFolderPresenter and PageGridAdapter): the
 * binder's folders and files under their headers, a folder opened and left, and a file's tile
 * picked: the screen finishes with its page's address and cover.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectPageTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private List<String> tiles(PageGridAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    @Test
    public void folderIsBrowsedAndFilePicked() throws Exception {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        Board board = pages.createBinder("Designs");
        BinderFile logo = pages.uploadImage(board, "logo.png", 64, 64, 0xffcc3333);
        PublicLinkInteractorImpl folders = new PublicLinkInteractorImpl();
        folders.init(board, null, null);
        Result<BinderFolder> made = new Result<>();
        folders.createFolder("Drafts", null, made);
        idle();
        assertNull(made.error);

        Bundle args = new Bundle();
        args.putString("binder_id", board.getObjectId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", SelectPageFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        MXStackActivity stack = controller.get();
        SelectPageFragment picker = (SelectPageFragment) stack.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        RecyclerView grid = (RecyclerView) picker.getView().findViewById(R.id.recyclerView);
        PageGridAdapter adapter = (PageGridAdapter) grid.getAdapter();
        assertEquals("[Folders, Drafts, Files, logo.png]", tiles(adapter).toString());
        assertTrue("headers take the row", adapter.isHeader(0) && adapter.isHeader(2));

        picker.onFileCellClick(null, 1, 0);
        idle();
        assertTrue("the folder is empty", tiles(adapter).isEmpty());
        stack.getActionBarView().findViewById(R.id.btn_left_text).performClick();
        idle();
        assertEquals("back at the top level", 4, adapter.getItemCount());

        PageGridViewHolder tile = adapter.onCreateViewHolder(grid, adapter.getItemViewType(3));
        adapter.onBindViewHolder(tile, 3);
        tile.itemView.performClick();
        assertTrue(stack.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stack).getResultCode());
        Intent result = shadowOf(stack).getResultIntent();
        assertEquals(logo.getFirstPage().getUrl(), result.getData().toString());
        assertTrue(result.hasExtra("binder_cover_image"));
    }
}
