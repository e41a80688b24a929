/*
 * One test opens a seeded chat's tab, shows the emoji panel with the emoji button, types text,
 * picks the first emoji in the panel's grid and then presses the panel's delete key, checking the
 * input after each step. A second tap on the button hides the panel again. The grid is reached by
 * a depth-first search under the panel. The @After method runs BinderAppManager's cleanup after
 * the test, whether it passes or fails.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E5: the emoji button opens the emoji panel under the input; a picked emoji goes into the
 * message at the cursor and the panel's delete key takes it out again.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiInputTest {
    @Rule
    public HomeSession session = new HomeSession();

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    @Test
    public void aPickedEmojiGoesIntoTheMessageAndDeleteTakesItOut() {
        ChatScreen.start(session, "alice@example.com", "alice-pass");
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        // The chat activity is opened directly and its chat tab taken, without going through a
        // chats list.
        ChatFragment timeline = ChatScreen.chatTab(ChatScreen.open(chat));
        View panel = timeline.getView().findViewById(R.id.layout_emojicon);
        assertEquals(View.GONE, panel.getVisibility());

        ChatScreen.tap(timeline, R.id.iv_emoji);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ChatScreen.type(timeline, "Great");
        ChatScreen.timeline(timeline);
        GridView grid = findGrid(panel);
        // Position 0 with id 0 picks the grid's first emoji; the expected input has it right after
        // Great, where the cursor sits once the text is typed.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("Great\uD83D\uDE00", ChatScreen.input(timeline));
        ((android.view.ViewGroup) grid.getParent()).getChildAt(0).performClick();
        assertEquals("Great", ChatScreen.input(timeline));

        ChatScreen.tap(timeline, R.id.iv_emoji);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Returns the root itself when it is a GridView, otherwise the first GridView found
     * depth-first in child order, or null when there is none.
     */
    private static GridView findGrid(View root) {
        if (root instanceof GridView) {
            return (GridView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                GridView found = findGrid(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
