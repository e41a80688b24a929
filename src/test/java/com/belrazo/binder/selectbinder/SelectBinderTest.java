package com.belrazo.binder.selectbinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.belrazo.sdk.common.SDKBizServerFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * I4: picking a binder (SelectBinderFragment, as the chat's "import from a binder" opens it): the
 * user's binders are listed, the chosen one's files are shown (FilesFragment2), and the file picked
 * there is handed back with the picker's action id and the binder's id.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectBinderTest {
    @Rule
    public HomeSession session = new HomeSession();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<ActionPayload> posted = new ArrayList<>();

    @Subscribe
    public void onPayload(ActionPayload payload) {
        posted.add(payload);
    }

    @Before
    public void start() {
        BinderAppManager manager = BinderAppManager.getInstance();
        manager.setApplication(RuntimeEnvironment.getApplication());
        manager.setBizServerFactory(new SDKBizServerFactory(
                RuntimeEnvironment.getApplication().getString(com.belrazo.mepsdk.R.string.moxo_base_domain)));
        manager.initialize();
        session.signIn("alice@example.com", "alice-pass");
    }

    @After
    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BinderAppManager.getInstance().cleanup(true);
    }

    private static UserBinder binder(String name) {
        List<Object> created = HomeSession.results();
        new BinderInteractorImpl().createBinder(name, HomeSession.<UserBinder>into(created));
        HomeSession.idle();
        return (UserBinder) created.get(0);
    }

    @Test
    public void aFileOfTheChosenBinderIsHandedBackForImport() throws Exception {
        binder("Launch");
        UserBinder finance = binder("Finance");
        File report = folder.newFile("report.txt");
        try (FileWriter out = new FileWriter(report)) {
            out.write("Q3");
        }
        ChatFileInteractor files = new ChatFileInteractor();
        files.removeMessage(new Board(finance.getBoardId()));
        files.prepareMessage(null, report.getPath(), "report.txt", false, null, HomeSession.<BinderFile>into(HomeSession.results()));
        HomeSession.idle();

        Bundle args = new Bundle();
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 184);
        UiUtils.startFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                SelectBinderFragment.class.getName(), args);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        HomeSession.idle();

        ListView binders = activity.findViewById(android.R.id.list);
        binders.measure(0, 0);
        binders.layout(0, 0, 480, 20000);
        View financeRow = null;
        boolean carol = false;
        for (int i = 0; i < binders.getChildCount(); i++) {
            carol |= "Carol Client".contentEquals(((TextView) binders.getChildAt(i).findViewById(R.id.title)).getText());
            if ("Finance".contentEquals(((TextView) binders.getChildAt(i).findViewById(R.id.title)).getText())) {
                financeRow = binders.getChildAt(i);
                binders.performItemClick(financeRow, i, i);
            }
        }
        assertTrue(financeRow != null);
        assertTrue("the seeded chat alice owns is writable", carol);
        HomeSession.idle();

        RecyclerView fileList = activity.findViewById(R.id.recyclerView);
        fileList.measure(0, 0);
        fileList.layout(0, 0, 480, 20000);
        // the files header, then report.txt
        assertEquals(2, fileList.getAdapter().getItemCount());
        fileList.getChildAt(1).performClick();
        EventBus.getDefault().register(this);
        activity.findViewById(R.id.btn_action).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(1, posted.size());
        assertEquals(184, posted.get(0).getType());
        assertEquals(finance.getBoardId(), ((Bundle) posted.get(0).getData()).getString("binder_id"));
        List<?> picked = (List<?>) posted.get(0).getTarget();
        assertEquals("report.txt", ((BinderFile) ((FileItem) picked.get(0)).getEntity()).getName());
    }
}
