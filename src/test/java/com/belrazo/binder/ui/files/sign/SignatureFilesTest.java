package com.belrazo.binder.ui.files.sign;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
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
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents to sign (G8) over the signature workflow's server calls (G5): a file made into a
 * signature file, the signed-in user added as its signee with a signature field, sent, shows in
 * the binder's list of files waiting for my signature (the Documents to Sign screen, whose Sign
 * opens the signature and initials screen and whose Decline asks the reason on its own screen);
 * declining it or signing and submitting it takes it off the list, the signee's status says which; a deleted file closes
 * the status and decline screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureFilesTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private UserBinder binder;
    private Board board;
    private SignatureFile signatureFile;
    private SignatureSigner signee;
    private SvgTag field;
    private ElementsInteractorImpl elements;
    private SignaturePresenter presenter;
    private final ListView view = new ListView();

    @Before
    public void setUp() throws Exception {
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Contracts");
        board = new Board(binder.getBoardId());
        BinderFile lease = pages.uploadImage(board, "lease.png", 200, 300, 0xffffffff);

        Result<SignatureFile> made = new Result<>();
        new FileInteractor2().signDocument(lease, false, "Lease", made);
        idle();
        assertNull(made.error);
        signatureFile = made.value;
        assertEquals("being prepared", 10, signatureFile.getStatus());
        Page page = signatureFile.getFirstPage();
        assertNotNull("the signature file has the file's page", page);

        elements = new ElementsInteractorImpl();
        elements.registerListener(page, null);
        Result<SignatureSigner> added = new Result<>();
        elements.createBinder(me(), added);
        idle();
        assertNull(added.error);
        signee = added.value;

        Result<SvgTag> created = new Result<>();
        elements.fetchMember("<image x=\"20\" y=\"40\" width=\"120\" height=\"40\"/>", 60, created);
        idle();
        assertNull(created.error);
        field = created.value;
        Result<Void> assigned = new Result<>();
        elements.assignRole(field, signee.getActor(), assigned);
        idle();
        assertNull(assigned.error);
        assertEquals("the field is the signee's", 1, signee.getElementsCount());
        assertTrue(signee.getActor().isMyself());

        presenter = new SignaturePresenter();
        presenter.initialize(UserBinderVO.fromUserBinder(binder));
        presenter.attachView(view);
        idle();
    }

    @After
    public void tearDown() {
        presenter.detachView();
        presenter.cleanup();
        elements.cleanup();
    }

    /**
     * The signed-in user's member item of the binder, as the member picker hands it over.
     */
    private Member me() {
        for (Member member : board.getMembers()) {
            if (member.isMyself()) {
                return member;
            }
        }
        throw new AssertionError("not a member of the binder");
    }

    private void send() {
        Result<Void> sent = new Result<>();
        new FileInteractor2().leaveBinder(signatureFile, sent);
        idle();
        assertNull(sent.error);
    }

    /**
     * The documents-to-sign screen as the chat's banner opens it, showing its one row.
     */
    private MXStackActivity listScreen(View[] row) {
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(binder));
        TextView banner = chat.getView().findViewById(R.id.tv_pending_documents);
        assertTrue("the banner shows", banner.isShown());
        assertEquals(chat.getString(R.string.one_Document_to_Sign), banner.getText().toString());
        ChatScreen.tap(chat, R.id.pending_documents_holder);
        MXStackActivity list = opened(chat.getActivity(), MXStackActivity.class);
        android.widget.ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        row[0] = rows.getAdapter().getView(0, null, rows);
        assertEquals("Lease", ((TextView) row[0].findViewById(R.id.tv_file_name)).getText().toString());
        return list;
    }

    @Test
    public void aSentFileWaitsForMySignatureUntilIDeclineIt() {
        assertTrue("not listed while being prepared", view.items.isEmpty());
        send();
        assertEquals(20, signatureFile.getStatus());
        assertEquals("I can sign now", 2, signee.getStatus());
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());

        View[] row = new View[1];
        MXStackActivity list = listScreen(row);
        // the row opens the file; its Status lists the signees, me on my turn
        android.widget.ListView rows = list.findViewById(android.R.id.list);
        rows.performItemClick(row[0], 0, 0);
        PagerActivity viewer = opened(list, PagerActivity.class);
        PagesRule.tap(viewer, viewer.getString(R.string.Status));
        MXStackActivity status = opened(viewer, MXStackActivity.class);
        android.widget.ListView signees = status.findViewById(android.R.id.list);
        assertEquals(1, signees.getAdapter().getCount());
        View mine = signees.getAdapter().getView(0, null, signees);
        assertEquals(status.getString(R.string.YOUR_TURN), ((TextView) mine.findViewById(R.id.tv_status)).getText().toString());

        row[0].findViewById(R.id.btn_sign).performClick();
        assertTrue(list.isFinishing());
        Intent signing = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MXSignActivity.class.getName(), signing.getComponent().getClassName());
        BinderFileVO file = Parcels.unwrap(signing.getBundleExtra("primary_fragment_args").getParcelable("BinderFileVO"));
        assertEquals(signatureFile.getId(), file.getItemId());

        list = listScreen(row);
        row[0].findViewById(R.id.btn_decline).performClick();
        Intent asked = Shadows.shadowOf(list).peekNextStartedActivityForResult().intent;
        MXStackActivity reason = opened(list, MXStackActivity.class);
        ((EditText) reason.findViewById(R.id.et_reason)).setText("The rent is wrong");
        reason.findViewById(R.id.btn_right_text).performClick();
        assertTrue(reason.isFinishing());
        Shadows.shadowOf(list).receiveResult(asked, Shadows.shadowOf(reason).getResultCode(),
                Shadows.shadowOf(reason).getResultIntent());
        idle();
        assertEquals(40, signatureFile.getStatus());
        assertEquals("The rent is wrong", signee.getDeclineReason());
        assertEquals("declined", 5, signee.getStatus());
        assertTrue("a declined file leaves the list", view.items.isEmpty());
    }

    @Test
    public void signingAndSubmittingCompletesTheFile() {
        send();
        assertEquals(1, view.items.size());

        Result<Void> signed = new Result<>();
        elements.grantPermission(field.getRef(), "<image x=\"20\" y=\"40\" width=\"120\" height=\"40\"/>", null, null, signed);
        idle();
        assertNull(signed.error);
        Result<Void> submitted = new Result<>();
        new FileInteractor2().updateMemberStatus(signatureFile, submitted);
        idle();
        assertNull(submitted.error);

        assertEquals("signed by all", 30, signatureFile.getStatus());
        assertTrue(signatureFile.isSigned());
        assertTrue(signee.isCompleted());
        assertEquals("submitted with its field", 4, signee.getStatus());
        assertTrue(view.items.isEmpty());
    }

    @Test
    public void aDeletedFileClosesItsStatusAndDeclineScreens() {
        send();
        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(signatureFile);
        vo.setSignFile(true);
        SignatureStatusPresenterImpl status = new SignatureStatusPresenterImpl();
        status.initialize(vo);
        status.setBoard(board);
        final List<String> closed = new ArrayList<>();
        status.attachView(new StatusView(closed, "status"));
        DeclineReasonPresenterImpl decline = new DeclineReasonPresenterImpl();
        com.belrazo.binder.ui.vo.BinderObjectVO binder = new com.belrazo.binder.ui.vo.BinderObjectVO();
        binder.copyFrom(board);
        decline.initialize(binder);
        decline.setSignatureFile(signatureFile);
        decline.attachView(new StatusView(closed, "decline"));
        idle();

        presenter.discardFile(view.items.get(0));
        idle();
        assertTrue(view.items.isEmpty());
        assertTrue(closed.toString(), closed.contains("status"));
        assertTrue(closed.toString(), closed.contains("decline"));
        status.cleanup();
        decline.cleanup();
    }

    private static class ListView implements SignatureView {
        List<SignatureFile> items = new ArrayList<>();
        final List<String> events = new ArrayList<>();

        @Override
        public void setListItems(List<SignatureFile> list) {
            items = new ArrayList<>(list);
        }

        @Override
        public void showFileDetail(Board board, SignatureFile file) {
            events.add("detail " + file.getId());
        }

        @Override
        public void showSignPage(Board board, SignatureFile file) {
            events.add("sign " + file.getId());
        }

        @Override
        public void showFileDeleted() {
            events.add("deleted");
        }

        @Override
        public void showDeclineFailed() {
            events.add("decline failed");
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showError(String message) {
            events.add("error " + message);
        }
    }

    private static class StatusView implements SignatureStatusView, DeclineReasonView {
        private final List<String> closed;
        private final String name;

        StatusView(List<String> closed, String name) {
            this.closed = closed;
            this.name = name;
        }

        @Override
        public void showFileDeleted() {
            closed.add(name);
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showError(String message) {
        }
    }
}
