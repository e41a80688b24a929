/*
 * Checks BinderPager, the page viewer's pager, in the two ways it is opened. setUp signs alice in
 * through PagesRule, makes the chat "Plans" and uploads two images to its board, keeping the
 * uploaded files to compare with the adapter's entities. The first test opens the viewer on one
 * file and checks what the adapter lists and shows as the binder changes and the user swipes. The
 * second attaches two of three files to a to-do, opens the to-do through the chat's to-do tab and
 * its attachment list, taps one, and checks that the pager lists only those attachments.
 */
package com.belrazo.binder.ui.pager;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The page viewer's pager (G1): opened on a file from the chat's row it lists the binder's files,
 * shows the opened file's page, follows a new file added to the binder and pages on with a swipe;
 * opened on a to-do's attachment tapped in the to-do opened from the chat it pages through the
 * to-do's attachments only (G4).
 */
@RunWith(RobolectricTestRunner.class)
public class BinderPagerTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private UserBinder chat;
    private Board board;
    private BinderFile first;
    private BinderFile second;

    @Before
    public void setUp() throws Exception {
        pages.signIn("alice@example.com", "alice-pass");
        chat = pages.createUserBinder("Plans");
        board = new Board(chat.getBoardId());
        // The name prefixes a-, b- and later c- give the files a fixed name order.
        first = pages.uploadImage(board, "a-ground-floor.png", 200, 300, 0xffff0000);
        second = pages.uploadImage(board, "b-first-floor.png", 200, 300, 0xff00ff00);
    }

    /**
     * An adapter entity is a Page or a BinderFile and both yield their file's name; any other type
     * would throw ClassCastException.
     */
    private static String name(EntityBase entity) {
        return entity instanceof Page ? ((Page) entity).getFile().getName() : ((BinderFile) entity).getName();
    }

    @Test
    public void opensOnTheFileAndPagesThroughTheBinder() throws Exception {
        PagerActivity viewer = PagesRule.viewer(chat, "a-ground-floor.png");
        BinderPager pager = (BinderPager) viewer.findViewById(R.id.pager);
        BinderPagerAdapter adapter = (BinderPagerAdapter) pager.getAdapter();

        assertEquals(2, adapter.getCount());
        // The pager opens on the first page of the file named, not simply at position 0.
        assertEquals(first.getFirstPage(), adapter.getEntity(pager.getCurrentItem()));
        PageFragment shown = (PageFragment) adapter.getPrimaryItem();
        assertEquals(first.getFirstPage(), shown.getEntity());

        pages.uploadImage(board, "c-roof.png", 200, 300, 0xff0000ff);
        idle();
        assertEquals("a file added to the binder joins the pager", 3, adapter.getCount());
        // The current item must still hold the same entity after the adapter grew from 2 to 3
        // entries.
        assertEquals("the page shown stays", first.getFirstPage(), adapter.getEntity(pager.getCurrentItem()));

        // Picks a position other than the current one (current 0 gives 1, anything else gives 0),
        // so the swipe always changes the page.
        int other = pager.getCurrentItem() == 0 ? 1 : 0;
        pager.setCurrentItem(other, true); // a swipe
        idle();
        assertEquals(other, pager.getCurrentItem());
    }

    /**
     * Depth-first search returning the first ListView found in pre-order, or null; a view that is
     * no ViewGroup ends the loop at once, as the loop condition checks its type.
     */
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
        // first and third are attached but not second, so the expected list differs from the
        // binder's three files.
        attachments.addBinders(files, attached);
        idle();
        assertNull(attached.error);
        assertEquals(2, todo.getAttachments().size());

        // the to-do opened from the chat's to-do tab, its attachments listed, the second one tapped
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        FlowSession.assignToMe(board, todo);
        BinderFragment screen = ChatScreen.open(chat);
        screen.getView().findViewById(R.id.btn_todo).performClick();
        // Advances the main looper's clock by one second, so tasks posted with a delay up to then
        // also run; plain idle() runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = listIn(screen.getView().findViewById(R.id.todo_list_container));
        // Clicks row 0, the only to-do, with a row view made by the adapter for that position.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        MXStackActivity detail = PagesRule.opened(screen.getActivity(), MXStackActivity.class);
        detail.findViewById(R.id.layout_attachment_container).performClick();
        idle();
        RecyclerView rows = detail.getSupportFragmentManager().findFragmentByTag(AttachmentsFragment.TAG)
                .getView().findViewById(R.id.recyclerView);
        // A RecyclerView makes no view holders until measured and laid out; the exact 480 by 800
        // size gives it room so position 1 has a holder to click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Position 1 is the second attachment, c-roof.png, as the attachments were added in the
        // order first, third.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        PagerActivity viewer = PagesRule.opened(detail, PagerActivity.class);
        BinderPager pager = (BinderPager) viewer.findViewById(R.id.pager);
        BinderPagerAdapter adapter = (BinderPagerAdapter) pager.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(name(adapter.getEntity(i)));
        }
        // Only the to-do's two attachments appear, in the order they were attached;
        // b-first-floor.png from the binder is left out.
        assertEquals("the attachments only", "[a-ground-floor.png, c-roof.png]", names.toString());
        // The pager opens on the attachment tapped, not on the first one.
        assertEquals(third.getFirstPage(), adapter.getEntity(pager.getCurrentItem()));
    }
}
