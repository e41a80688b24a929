package com.belrazo.binder.ui.pager;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.flow.FlowSession;
import com.belrazo.binder.ui.flow.todo.AttachmentsFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.common.framework.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The page viewer's pager (G1): opened on a file it lists the binder's files, shows the opened
 * file's page, follows a new file added to the binder, pages on with a swipe, and lets its screen
 * sort the list; opened on one file alone it shows just that file's pages; opened on a to-do's
 * attachment tapped in the to-do opened from the chat it pages through the to-do's attachments
 * only (G4).
 */
@RunWith(RobolectricTestRunner.class)
public class BinderPagerTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private UserBinder chat;
    private Board board;
    private BinderFile first;
    private BinderFile second;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        pages.signIn("alice@example.com", "alice-pass");
        chat = pages.createUserBinder("Plans");
        board = new Board(chat.getBoardId());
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

    private static ListView listIn(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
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

        // the to-do opened from the chat's to-do tab, its attachments listed, the second one tapped
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        FlowSession.assignToMe(board, todo);
        BinderFragment screen = ChatScreen.open(chat);
        screen.getView().findViewById(R.id.btn_todo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = listIn(screen.getView().findViewById(R.id.todo_list_container));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        MXStackActivity detail = PagesRule.opened(screen.getActivity(), MXStackActivity.class);
        detail.findViewById(R.id.layout_attachment_container).performClick();
        idle();
        RecyclerView rows = detail.getSupportFragmentManager().findFragmentByTag(AttachmentsFragment.TAG)
                .getView().findViewById(R.id.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        PagerActivity viewer = PagesRule.opened(detail, PagerActivity.class);
        BinderPager pager = (BinderPager) viewer.findViewById(R.id.pager);
        BinderPagerAdapter adapter = (BinderPagerAdapter) pager.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(name(adapter.getEntity(i)));
        }
        assertEquals("the attachments only", "[a-ground-floor.png, c-roof.png]", names.toString());
        assertEquals(third.getFirstPage(), adapter.getEntity(pager.getCurrentItem()));
    }
}
