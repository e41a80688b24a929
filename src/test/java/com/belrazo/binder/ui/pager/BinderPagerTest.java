package com.belrazo.binder.ui.pager;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The page viewer's pager (G1): opened on a file it lists the binder's files, shows the opened
 * file's page, follows a new file added to the binder, pages on with a swipe, and lets its screen
 * sort the list; opened on one file alone it shows just that file's pages; opened on a to-do's
 * attachment it pages through the to-do's attachments only (G4).
 */
@RunWith(RobolectricTestRunner.class)
public class BinderPagerTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private Board board;
    private BinderFile first;
    private BinderFile second;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        pages.signIn("alice@example.com", "alice-pass");
        board = pages.createBinder("Plans");
        first = pages.uploadImage(board, "a-ground-floor.png", 200, 300, 0xffff0000);
        second = pages.uploadImage(board, "b-first-floor.png", 200, 300, 0xff00ff00);
    }

    private BinderPager open(EntityBase entity, boolean justThisFile) {
        return open(null, entity, justThisFile);
    }

    private BinderPager open(TodoItem2 todo, EntityBase entity, boolean justThisFile) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BinderPager pager = new BinderPager(activity, null);
        pager.setId(View.generateViewId());
        PageItem item = new PageItem();
        item.setBoard(board);
        item.setCurrentEntity(entity);
        item.setJustShowThisFile(justThisFile);
        item.setTodo(todo);
        item.setSortType(0);
        pager.setTag(item);
        pager.setOnCorePagerListener(new BinderPagerView.OnCorePagerListener() {
            @Override
            public void onListItemsChanged(List<EntityBase> list) {
                sortPages(list);
            }

            @Override
            public void sortPages(List<EntityBase> list) {
                Collections.sort(list, (a, b) -> name(b).compareTo(name(a)));
            }

            @Override
            public void onCurrentPageChanged(int position) {
                events.add("page " + position);
            }

            @Override
            public void onPageChosen(int position) {
            }

            @Override
            public boolean onCurrentItemNotFound() {
                return false;
            }

            @Override
            public void onEmptyList() {
                events.add("empty");
            }

            @Override
            public void onFileChanged(BinderFile file) {
            }
        });
        pager.setAdapter(new BinderPagerAdapter(activity.getSupportFragmentManager()));
        activity.setContentView(pager, new FrameLayout.LayoutParams(600, 800));
        idle();
        return pager;
    }

    private static String name(EntityBase entity) {
        return entity instanceof Page ? ((Page) entity).getFile().getName() : ((BinderFile) entity).getName();
    }

    @Test
    public void opensOnTheFileAndPagesThroughTheBinder() throws Exception {
        BinderPager pager = open(first.getFirstPage(), false);
        BinderPagerAdapter adapter = (BinderPagerAdapter) pager.getAdapter();

        assertEquals(2, adapter.getCount());
        assertEquals("sorted by the screen, names descending", "b-first-floor.png", name(adapter.getEntity(0)));
        assertEquals(first.getFirstPage(), adapter.getEntity(pager.getCurrentItem()));
        PageFragment shown = (PageFragment) adapter.getPrimaryItem();
        assertEquals(first.getFirstPage(), shown.getEntity());

        pages.uploadImage(board, "c-roof.png", 200, 300, 0xff0000ff);
        idle();
        assertEquals("a file added to the binder joins the pager", 3, adapter.getCount());
        assertEquals("the page shown stays", first.getFirstPage(), adapter.getEntity(pager.getCurrentItem()));

        pager.setCurrentItem(0, true);
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(events.contains("empty"));
    }

    @Test
    public void oneFileAloneShowsOnlyItsPages() {
        BinderPager pager = open(second, true);
        BinderPagerAdapter adapter = (BinderPagerAdapter) pager.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals(second.getFirstPage(), adapter.getEntity(0));
        assertTrue(events.contains("page 0"));
    }

    @Test
    public void aTodosAttachmentsArePagedThroughAlone() throws Exception {
        BinderFile third = pages.uploadImage(board, "c-roof.png", 200, 300, 0xff0000ff);
        MemberRequestInteractorImpl todos = new MemberRequestInteractorImpl();
        todos.addBinderListener(board, null);
        Result<TodoItem2> created = new Result<>();
        todos.createBinder("Check the plans", null, null, created);
        idle();
        assertNull(created.error);
        TodoItem2 todo = created.value;
        TodoInteractorImpl attachments = new TodoInteractorImpl();
        attachments.registerListener(todo, null);
        Result<Void> attached = new Result<>();
        List<EntityBase> files = new ArrayList<>();
        files.add(first);
        files.add(third);
        attachments.addBinders(files, attached);
        idle();
        assertNull(attached.error);
        assertEquals(2, todo.getAttachments().size());

        BinderPager pager = open(todo, third.getFirstPage(), false);
        BinderPagerAdapter adapter = (BinderPagerAdapter) pager.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(name(adapter.getEntity(i)));
        }
        assertEquals("the attachments only, sorted by the screen", "[c-roof.png, a-ground-floor.png]", names.toString());
        assertEquals(third.getFirstPage(), adapter.getEntity(pager.getCurrentItem()));
    }
}
