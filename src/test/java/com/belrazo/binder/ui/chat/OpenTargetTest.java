/*
 * Drives a chat timeline under Robolectric: each test seeds a conversation through ChatScreen,
 * opens its chat tab, clicks a row or one of its buttons, and then reads the next activity Intent
 * the application recorded to check which screen was started and what entity it carries. The
 * HomeSession rule and start() sign alice in before every test, and stop() calls the app manager's
 * cleanup after each one. Rows are found through their ViewHolder tags, so only rows currently
 * laid out as children of the ListView can be matched. Work that finishes later is awaited by
 * polling with HomeSession.idle().
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.belrazo.binder.core.contact.ContactDetailsFragment;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.SessionRule;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * E7: a tap on a message opens what it is about: a shared file opens in the page viewer on that
 * file, a shared contact card (E12: its row shows the card's name) opens the contact's details,
 * which show the card; a sent signature file opens in the signature viewer (a meet of the chat:
 * ChatMeetRowsTest); E6 an e-mail sent to the chat's address offers its attachment, which opens in the
 * page viewer and is shared by its link.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenTargetTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void start() {
        // Runs before every test, so each test builds its chats as this signed-in user.
        ChatScreen.start(session, "alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        BinderAppManager.getInstance().cleanup(true);
    }

    /**
     * Clicks the first laid-out row whose content text equals text, then idles so the click's
     * started activity is recorded before the caller reads it. Only the ListView's current
     * children are searched, so a row that is not laid out is not found.
     */
    private static void tapRow(ChatFragment chat, String text) {
        ListView list = ChatScreen.timeline(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // contentEquals compares against the CharSequence itself, so text held as a styled or
            // spanned sequence still matches.
            if (child.getTag() instanceof ChatListHelper.ViewHolder
                    && text.contentEquals(((ChatListHelper.ViewHolder) child.getTag()).contentText.getText())) {
                child.performClick();
                HomeSession.idle();
                return;
            }
        }
        // Lists the rows that were present, to show what the timeline held instead.
        throw new AssertionError("no row " + text + " in " + ChatScreen.rows(chat));
    }

    /**
     * Uses the same match as tapRow without clicking; the card test uses it as a polling condition
     * while a row's text changes.
     */
    private static boolean shows(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof ChatListHelper.ViewHolder
                    && text.contentEquals(((ChatListHelper.ViewHolder) tag).contentText.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every TextView's text under view depth-first, parent before children and in child
     * order. The email test relies on that order when it compares a button line with
     * ["invoice.txt", "Share"].
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void aFileOpensInThePageViewerAndAContactCardShowsItsNameAndOpensItsDetails() throws Exception {
        // A chat named Launch whose first message is "hello"; the two shares below add a file row
        // and a contact card row.
        UserBinder binder = ChatScreen.chat("Launch", "hello");
        ChatScreen.share(binder, "report.pdf", "%PDF-1.4 report");
        ChatScreen.share(binder, "ann.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n");
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(binder));

        tapRow(chat, "report.pdf");
        // getNextStartedActivity removes and returns the oldest recorded start, so right after a
        // click it yields that click's Intent, or null if nothing was started.
        Intent viewer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(viewer);
        // The expected class is whatever ActivityNavigator maps index 7 to, so the test follows
        // that mapping.
        assertEquals(ActivityNavigator.getActivityClass(7).getName(), viewer.getComponent().getClassName());
        BinderFileVO file = Parcels.unwrap(viewer.getParcelableExtra("entity"));
        // Matching the row's file id proves the viewer opened on the tapped file rather than on
        // any file.
        assertEquals(ChatScreen.row(chat, "report.pdf").getFeed().getFile().getId(), file.getItemId());

        // E12: the card's row reads the person's name once the card is loaded
        ListView list = ChatScreen.timeline(chat);
        // Polls up to 50 times at 100 ms, about five seconds, idling each time so posted UI
        // updates run; it stops early once the card's row shows the name. If the name never
        // appears, tapRow fails with the rows listed.
        for (int tries = 0; tries < 50 && !shows(list, "Ann Lee"); tries++) {
            Thread.sleep(100);
            HomeSession.idle();
        }
        tapRow(chat, "Ann Lee");
        Intent contact = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The contact screen is an activity hosting a fragment named by this extra, so the extra
        // identifies which screen opens.
        assertEquals(ContactDetailsFragment.class.getName(), contact.getStringExtra("primary_fragment_clazz"));
        // the contact's details show the card
        MXStackActivity details = Robolectric.buildActivity(MXStackActivity.class, contact).setup().get();
        // Builds the started activity from the same Intent and polls its whole window, as above,
        // until the card's name is shown.
        for (int tries = 0; tries < 50 && !texts(details.getWindow().getDecorView()).contains("Ann Lee"); tries++) {
            Thread.sleep(100);
            HomeSession.idle();
        }
        assertTrue(texts(details.getWindow().getDecorView()).toString(),
                texts(details.getWindow().getDecorView()).contains("Ann Lee"));
    }

    @Test
    public void anEmailSentToTheChatOpensAndSharesItsAttachment() throws Exception {
        UserBinder binder = ChatScreen.chat("Orders", "hello");
        // Delivers a mail to the board's own address with two attachments given as name and
        // content pairs; a null result would mean no mail was made.
        assertNotNull(MxBinderSdkCoreWrapper.emailArrives(binder.getInnerBoard().getEmailAddress(), "bob@example.com",
                "Invoice 42", "Please find the invoice.", "invoice.txt", "Total: 42", "terms.txt", "Net 30"));
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(binder));
        ListView list = ChatScreen.timeline(chat);
        ViewGroup actions = null;
        // Keeps the buttons of the last matching row, since the loop does not stop at the first
        // match.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof ChatListHelper.ViewHolder
                    && "Invoice 42".contentEquals(((ChatListHelper.ViewHolder) tag).contentText.getText())) {
                actions = ((ChatListHelper.ViewHolder) tag).buttonsLayout;
            }
        }
        assertNotNull("the mail's row in " + ChatScreen.rows(chat), actions);
        // a line of buttons per attachment
        assertEquals(java.util.Arrays.asList("invoice.txt", "Share"), texts(actions.getChildAt(0)));
        assertEquals(java.util.Arrays.asList("terms.txt", "Share"), texts(actions.getChildAt(1)));
        // The second line's second child is terms.txt's Share button; it is taken before the first
        // click starts the viewer.
        View share = ((ViewGroup) actions.getChildAt(1)).getChildAt(1);

        ((ViewGroup) actions.getChildAt(0)).getChildAt(0).performClick();
        // Idles so the attachment click's activity start is recorded before it is read.
        HomeSession.idle();
        Intent viewer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityNavigator.getActivityClass(7).getName(), viewer.getComponent().getClassName());
        BinderFileVO file = Parcels.unwrap(viewer.getParcelableExtra("entity"));
        assertEquals("invoice.txt", file.toBinderFile().getName());

        share.performClick();
        HomeSession.idle();
        // Sharing goes through a chooser, so the share Intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("terms.txt", link.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must contain the board id, so the link leads back to this chat's board.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT), link.getStringExtra(Intent.EXTRA_TEXT).contains(binder.getBoardId()));
    }

    @Test
    public void aSentSignatureFileOpensInTheSignatureViewer() throws Exception {
        UserBinder binder = ChatScreen.chat("Contracts", "hello");
        ChatScreen.share(binder, "lease.pdf", "%PDF-1.4 lease");
        // A folder object for the board; its first file is lease.pdf, the only file shared above.
        BinderFolder top = new BinderFolder();
        top.setObjectId(binder.getBoardId());
        top.setId("");
        // Result collects the SignatureFile passed to the callback; made.value is filled only once
        // the main thread is idled.
        SessionRule.Result<SignatureFile> made = new SessionRule.Result<>();
        new FileInteractor2().signDocument(top.getFiles().get(0), false, "Lease", made);
        // Without this idle, made.value would still be empty when the next call uses it.
        HomeSession.idle();
        new FileInteractor2().leaveBinder(made.value, null);
        HomeSession.idle();
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(binder));

        // the signature file's row (display type 22) reads the file's name, as the file's own row does
        ListView list = ChatScreen.timeline(chat);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows the adapter item at the first visible position plus i, so this pairs
            // each laid-out row with its feed.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof DecoratedFeed && ((DecoratedFeed) item).getType() == 22) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull("a row for the signature file in " + ChatScreen.rows(chat), row);
        row.performClick();
        HomeSession.idle();
        Intent viewer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the signature viewer opens", viewer);
        assertEquals(ActivityNavigator.getActivityClass(7).getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("view_sign_file", false));
        // The signature viewer takes the file under "entity_file", not the "entity" key the plain
        // file viewer uses.
        BinderFileVO opened = Parcels.unwrap(viewer.getParcelableExtra("entity_file"));
        assertEquals(made.value.getId(), opened.getItemId());
    }
}
