package com.belrazo.mepsdk.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * C11: service requests from the dashboard tile: the list, a new request submitted from its form,
 * and a request's detail screen (reply, complete).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void signIn() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        session.signIn("alice@example.com", "alice-pass");
    }

    /** The stack activity that the app was last asked to start, built, and its fragment. */
    static <F extends Fragment> F started(Class<F> clazz) {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(clazz.getName(), intent.getStringExtra("primary_fragment_clazz"));
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        HomeSession.idle();
        return clazz.cast(activity.getSupportFragmentManager().getFragments().get(0));
    }

    @Test
    public void aRequestSubmittedFromTheTileJoinsTheList() {
        SRLayout tile = new SRLayout(RuntimeEnvironment.getApplication(), null);
        tile.performClick();
        SRListFragment list = started(SRListFragment.class);
        list.getView().findViewById(R.id.btn_sr_new).performClick();
        CreateSrFragment form = started(CreateSrFragment.class);

        ((TextView) form.getView().findViewById(R.id.et_sr_title)).setText("Card blocked");
        ((TextView) form.getView().findViewById(R.id.et_sr_desc)).setText("My card stopped working");
        Shadows.shadowOf(form.getActivity()).clickMenuItem(R.id.menu_item_sr_submit);
        HomeSession.idle();

        assertTrue(form.getActivity().isFinishing());
        List<UserBinder> requests = CoreSdk.getInstance().getBinderCache().getEntities();
        assertEquals(1, requests.size());
        assertEquals("Card blocked", requests.get(0).getName());
        assertEquals(10, requests.get(0).getAcdSrStatus());
        RecyclerView open = (RecyclerView) list.getView().findViewById(R.id.sr_open_list);
        assertEquals(1, open.getAdapter().getItemCount());
    }

    /** A request submitted through the form, as the list shows it. */
    private SRListFragment listWithARequest() {
        new SRLayout(RuntimeEnvironment.getApplication(), null).performClick();
        SRListFragment list = started(SRListFragment.class);
        list.getView().findViewById(R.id.btn_sr_new).performClick();
        CreateSrFragment form = started(CreateSrFragment.class);
        ((TextView) form.getView().findViewById(R.id.et_sr_title)).setText("Card blocked");
        ((TextView) form.getView().findViewById(R.id.et_sr_desc)).setText("My card stopped working");
        Shadows.shadowOf(form.getActivity()).clickMenuItem(R.id.menu_item_sr_submit);
        HomeSession.idle();
        return list;
    }

    @Test
    public void theRequestIsAnsweredGetsAFileAndIsCompleted() throws Exception {
        SRListFragment list = listWithARequest();
        RecyclerView open = (RecyclerView) list.getView().findViewById(R.id.sr_open_list);
        open.getChildAt(0).performClick();
        SrDetailFragment detail = started(SrDetailFragment.class);
        View root = detail.getView();
        assertEquals("Card blocked", ((TextView) root.findViewById(R.id.tv_sr_title)).getText().toString());
        assertEquals("My card stopped working", ((TextView) root.findViewById(R.id.tv_sr_desc)).getText().toString());

        ((TextView) root.findViewById(R.id.et_input)).setText("Any news?");
        root.findViewById(R.id.btn_send).performClick();
        HomeSession.idle();
        RecyclerView feeds = (RecyclerView) root.findViewById(R.id.sr_feed_recyclerview);
        assertEquals(1, feeds.getAdapter().getItemCount());

        root.findViewById(R.id.iv_addbutton).performClick();
        HomeSession.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_chat_buttons).getVisibility());
        detail.onActivityResult(132, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipt())));
        HomeSession.idle();
        assertEquals("1", ((TextView) root.findViewById(R.id.tv_sr_attachment_count)).getText().toString());

        Shadows.shadowOf(detail.getActivity()).clickMenuItem(R.id.menu_item_sr_submit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeSession.idle();
        assertEquals(40, CoreSdk.getInstance().getBinderCache().getEntities().get(0).getAcdSrStatus());
    }

    /** C12: a file picked from storage in the form's chooser is uploaded into the new request. */
    @Test
    public void aFilePickedInTheFormIsUploadedWithTheRequest() throws Exception {
        new SRLayout(RuntimeEnvironment.getApplication(), null).performClick();
        started(SRListFragment.class).getView().findViewById(R.id.btn_sr_new).performClick();
        CreateSrFragment form = started(CreateSrFragment.class);
        form.getView().findViewById(R.id.sr_add_attachment_button).performClick();
        HomeSession.idle();
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.layout_chat_buttons).getVisibility());
        form.onActivityResult(132, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipt())));
        HomeSession.idle();
        RecyclerView attachments = (RecyclerView) form.getView().findViewById(R.id.sr_attachment_recyclerview);
        assertEquals(1, attachments.getAdapter().getItemCount());

        ((TextView) form.getView().findViewById(R.id.et_sr_title)).setText("Card blocked");
        ((TextView) form.getView().findViewById(R.id.et_sr_desc)).setText("Receipt attached");
        Shadows.shadowOf(form.getActivity()).clickMenuItem(R.id.menu_item_sr_submit);
        HomeSession.idle();

        assertTrue(form.getActivity().isFinishing());
        Board request = new Board(CoreSdk.getInstance().getBinderCache().getEntities().get(0).getBoardId());
        PublicLinkInteractorImpl files = new PublicLinkInteractorImpl();
        files.init(request, null, null);
        final List<BinderFile> uploaded = new ArrayList<>();
        files.subscribeSubFiles(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> result) {
                uploaded.addAll(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        HomeSession.idle();
        assertEquals(1, uploaded.size());
        assertEquals("receipt.pdf", uploaded.get(0).getName());
    }

    private static File receipt() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.pdf");
        FileOutputStream out = new FileOutputStream(file);
        out.write("%PDF-1.4 receipt".getBytes());
        out.close();
        return file;
    }

    /** The form submits only with a title and a description; the tile counts the open requests. */
    @Test
    public void submitNeedsBothFieldsAndTheTileCountsOpenRequests() {
        new SRLayout(RuntimeEnvironment.getApplication(), null).performClick();
        started(SRListFragment.class).getView().findViewById(R.id.btn_sr_new).performClick();
        CreateSrFragment form = started(CreateSrFragment.class);
        ((TextView) form.getView().findViewById(R.id.et_sr_title)).setText("Card blocked");
        assertEquals(false, Shadows.shadowOf(form.getActivity()).getOptionsMenu().findItem(R.id.menu_item_sr_submit).isEnabled());
        ((TextView) form.getView().findViewById(R.id.et_sr_desc)).setText("Help");
        assertEquals(true, Shadows.shadowOf(form.getActivity()).getOptionsMenu().findItem(R.id.menu_item_sr_submit).isEnabled());
        Shadows.shadowOf(form.getActivity()).clickMenuItem(R.id.menu_item_sr_submit);
        HomeSession.idle();

        UserBinder first = CoreSdk.getInstance().getBinderCache().getEntities().get(0);
        FileInteractor2 request = new FileInteractor2();
        request.fetchBinderDetails(first, null);
        HomeSession.idle();
        request.setPermission(40, first.getName(), null, null);
        HomeSession.idle();
        SRLayout tile = new SRLayout(RuntimeEnvironment.getApplication(), null);
        tile.setSRBinders(CoreSdk.getInstance().getBinderCache().getEntities());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.x_open, 0),
                ((TextView) tile.findViewById(R.id.tv_sr_open_count)).getText().toString());
    }
}
