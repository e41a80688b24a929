/*
 * Robolectric tests of documents to sign that go through a chat's pending-documents banner. The
 * before method signs in, creates the Contracts binder and builds a signature file with prepared,
 * which also records the signee. Each test calls send, then listScreen opens the list from the
 * banner; statusScreen or declineScreen go one level deeper, and deletedWhileOpen removes the file
 * and expects that screen to close. Every asynchronous interactor call hands a Result to its
 * callback, and idle runs the main looper before the error is checked. The fields are shared by
 * these helpers, and asked passes the decline request from declineScreen to the test that answers
 * it.
 */
package com.belrazo.binder.ui.files.sign;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Documents to sign (G8) from the chat: a file made into a signature file, the signed-in user
 * added as its signee with a signature field, sent, shows in the chat's banner; its list (the
 * Documents to Sign screen) opens the file, whose Status names me on my turn, Sign opens the
 * signature and initials screen, and Decline asks the reason on its own screen; a declined file
 * leaves the list. A file deleted by its sender closes the status and decline screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureFilesTest {

    @Rule
    public PagesRule pages = new PagesRule();

    /**
     * The binder whose chat shows the banner.
     */
    private UserBinder binder;
    /**
     * Built from the binder's id; me reads the member list from it.
     */
    private Board board;
    private SignatureFile signatureFile;
    /**
     * Overwritten by every call to prepared, so it always refers to the signee of the most
     * recently prepared file.
     */
    private SignatureSigner signee;

    @Before
    public void setUp() throws Exception {
        // The app manager is given the Robolectric application before sign-in and the interactor
        // calls that follow.
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Contracts");
        board = new Board(binder.getBoardId());
        signatureFile = prepared("lease.png");
    }

    /**
     * The image made a signature file with me as its signee of a signature field.
     */
    private SignatureFile prepared(String image) throws Exception {
        Result<SignatureFile> made = new Result<>();
        // Every prepared file is named Lease whatever the image is; listScreen relies on this
        // name.
        new FileInteractor2().signDocument(pages.uploadImage(board, image, 200, 300, 0xffffffff), false, "Lease", made);
        idle();
        assertNull(made.error);
        // The signature field is placed on the file's first page.
        Page page = made.value.getFirstPage();

        ElementsInteractorImpl elements = new ElementsInteractorImpl();
        // Binds the elements interactor to that page with no listener; the calls below act on this
        // page.
        elements.registerListener(page, null);
        Result<SignatureSigner> added = new Result<>();
        // Given my member item, this call yields the SignatureSigner that becomes signee.
        elements.createBinder(me(), added);
        idle();
        assertNull(added.error);
        signee = added.value;

        Result<SvgTag> created = new Result<>();
        // Yields the SvgTag for an image element with the given box, which assignRole then gives
        // to the signee.
        elements.fetchMember("<image x=\"20\" y=\"40\" width=\"120\" height=\"40\"/>", 60, created);
        idle();
        Result<Void> assigned = new Result<>();
        // Tying the tag to the signee's actor makes it that signee's signature field.
        elements.assignRole(created.value, signee.getActor(), assigned);
        idle();
        assertNull(assigned.error);
        // The interactor is released once the field is assigned, so no listener stays bound to the
        // page.
        elements.cleanup();
        return made.value;
    }

    /**
     * The signed-in user's member item of the binder, as the member picker hands it over.
     */
    private Member me() {
        // If no member is marked as myself, the AssertionError below fails the test.
        for (Member member : board.getMembers()) {
            if (member.isMyself()) {
                return member;
            }
        }
        throw new AssertionError("not a member of the binder");
    }

    private void send() {
        send(signatureFile);
    }

    private void send(SignatureFile file) {
        Result<Void> sent = new Result<>();
        // Sending goes through leaveBinder on the file; its callback error has to be null.
        new FileInteractor2().leaveBinder(file, sent);
        idle();
        assertNull(sent.error);
    }

    /**
     * The documents-to-sign screen as the chat's banner opens it, showing its one row.
     */
    private MXStackActivity listScreen(ChatFragment chat, View[] row) {
        // The banner must be shown and read the singular one-document text before its holder is
        // tapped.
        TextView banner = chat.getView().findViewById(R.id.tv_pending_documents);
        assertTrue("the banner shows", banner.isShown());
        assertEquals(chat.getString(R.string.one_Document_to_Sign), banner.getText().toString());
        ChatScreen.tap(chat, R.id.pending_documents_holder);
        MXStackActivity list = opened(chat.getActivity(), MXStackActivity.class);
        android.widget.ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        // The row is built from the adapter with no view to recycle, so it is a detached view; it
        // is stored in row[0] because the method returns the list screen.
        row[0] = rows.getAdapter().getView(0, null, rows);
        assertEquals("Lease", ((TextView) row[0].findViewById(R.id.tv_file_name)).getText().toString());
        return list;
    }

    /**
     * The file's sender deletes it on another device; the screen shows the alert, whose OK closes it.
     */
    private void deletedWhileOpen(Activity screen) {
        // (a permission prompt the screens raised is left unanswered)
        while (Shadows.shadowOf(screen).getNextStartedActivity() != null) {
        }
        // Removes the signature file with no callback; the open screen has to react by showing its
        // alert.
        new FileInteractor2().removeMember(signatureFile, null);
        idle();
        opened(screen, MXAlertDialog.class);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The alert's OK has to finish the screen itself, not only close the dialog.
        assertTrue(screen.isFinishing());
    }

    private MXStackActivity statusScreen(MXStackActivity list, View row) {
        android.widget.ListView rows = list.findViewById(android.R.id.list);
        // The detached row is clicked as position 0 of the list, which opens the file in the pager
        // viewer.
        rows.performItemClick(row, 0, 0);
        PagerActivity viewer = opened(list, PagerActivity.class);
        PagesRule.tap(viewer, viewer.getString(R.string.Status));
        return opened(viewer, MXStackActivity.class);
    }

    private Intent asked;

    private MXStackActivity declineScreen(MXStackActivity list, View row) {
        row.findViewById(R.id.btn_decline).performClick();
        // peek reads the request without taking it off the recorded queue, and the intent is kept
        // in asked for the answer later.
        asked = Shadows.shadowOf(list).peekNextStartedActivityForResult().intent;
        return opened(list, MXStackActivity.class);
    }

    @Test
    public void aSentFileWaitsForMySignatureUntilIDeclineIt() throws Exception {
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(binder));
        // A file that is still being prepared is not counted by the banner.
        assertFalse("not listed while being prepared", chat.getView().findViewById(R.id.tv_pending_documents).isShown());
        // sent while the chat is open: its banner counts it
        send();
        // After sending, the file's status and the signee's status move to the values the rest of
        // this test checks against.
        assertEquals(20, signatureFile.getStatus());
        assertEquals("I can sign now", 2, signee.getStatus());

        View[] row = new View[1];
        MXStackActivity list = listScreen(chat, row);
        // the row opens the file; its Status lists the signees, me on my turn
        MXStackActivity status = statusScreen(list, row[0]);
        android.widget.ListView signees = status.findViewById(android.R.id.list);
        assertEquals(1, signees.getAdapter().getCount());
        View mine = signees.getAdapter().getView(0, null, signees);
        assertEquals(status.getString(R.string.YOUR_TURN), ((TextView) mine.findViewById(R.id.tv_status)).getText().toString());
        View back = status.findViewById(R.id.btn_left_text);
        assertTrue("the back arrow shows", back.isShown());
        back.performClick();
        assertTrue(status.isFinishing());

        // The detached row has never been laid out, so it is measured at an exact width of 480
        // pixels; before this, every measured width would be 0.
        row[0].measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue("Sign shows beside Decline", row[0].findViewById(R.id.btn_sign).getMeasuredWidth() > 0);
        row[0].findViewById(R.id.btn_sign).performClick();
        assertTrue(list.isFinishing());
        // The signing screen is read from the application's shadow rather than the list's, because
        // the list only had to finish.
        Intent signing = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MXSignActivity.class.getName(), signing.getComponent().getClassName());
        // The file travels Parceler-wrapped under BinderFileVO inside the primary_fragment_args
        // bundle.
        BinderFileVO file = Parcels.unwrap(signing.getBundleExtra("primary_fragment_args").getParcelable("BinderFileVO"));
        assertEquals(signatureFile.getId(), file.getItemId());

        // Sign finished the old list, so the banner opens a new one.
        list = listScreen(chat, row);
        MXStackActivity reason = declineScreen(list, row[0]);
        ((EditText) reason.findViewById(R.id.et_reason)).setText("The rent is wrong");
        reason.findViewById(R.id.btn_right_text).performClick();
        assertTrue(reason.isFinishing());
        // Robolectric does not pass results between activities by itself, so the reason screen's
        // code and intent are handed to the list under the saved request.
        Shadows.shadowOf(list).receiveResult(asked, Shadows.shadowOf(reason).getResultCode(),
                Shadows.shadowOf(reason).getResultIntent());
        idle();
        // After declining, the file's status, the reason and the signee's status all take their
        // declined values.
        assertEquals(40, signatureFile.getStatus());
        assertEquals("The rent is wrong", signee.getDeclineReason());
        assertEquals("declined, submitted with no signed fields", 3, signee.getStatus());
        android.widget.ListView rows = list.findViewById(android.R.id.list);
        assertEquals("a declined file leaves the list", 0, rows.getAdapter().getCount());

        // two files sent to me: the banner counts them
        send(prepared("deed.png"));
        // Each prepared call replaces signee, but only the banner's plural count is checked here.
        send(prepared("loan.png"));
        assertEquals("2 Documents to Sign", ((TextView) chat.getView().findViewById(R.id.tv_pending_documents)).getText().toString());
    }

    @Test
    public void aDeletedFileClosesItsStatusScreen() {
        // Here the file is sent before the chat opens, so the banner already counts it when it is
        // shown.
        send();
        View[] row = new View[1];
        MXStackActivity list = listScreen(ChatScreen.chatTab(ChatScreen.open(binder)), row);
        deletedWhileOpen(statusScreen(list, row[0]));
    }

    @Test
    public void aDeletedFileClosesItsDeclineScreen() {
        send();
        View[] row = new View[1];
        MXStackActivity list = listScreen(ChatScreen.chatTab(ChatScreen.open(binder)), row);
        deletedWhileOpen(declineScreen(list, row[0]));
    }
}
