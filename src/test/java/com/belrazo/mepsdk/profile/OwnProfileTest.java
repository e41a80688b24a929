package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * D4: the own-profile tab shows the signed-in user and its header opens the profile details.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {
    private BackendWebServer server;
    private Application app;
    private MXStackActivity tab;

    /** Signed in as the app signs in (the SDK started, its domain set up, then linked with email). */
    @Before
    public void openTheTab() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendWebServer.start();
        MEPClient.initialize(app);
        MEPClient.setupDomain(server.getDomainUrl(), null);
        HomeSession.idle();
        MepClientInternal.linkWithEmail2("alice@example.com", "alice-pass", null, false, null);
        HomeSession.idle();
        UiUtils.startFragment(app, MXStackActivity.class, ProfileFragment2.class.getName(), null);
        tab = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        HomeSession.idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theHeaderShowsMeAndOpensMyProfile() {
        assertEquals(true, ((TextView) tab.findViewById(R.id.profile_name)).getText().toString().startsWith("Alice"));
        tab.findViewById(R.id.profile_abstract_group).performClick();
        Intent details = shadowOf(tab).getNextStartedActivity();
        assertEquals(ProfileDetailsActivity.class.getName(), details.getComponent().getClassName());
    }
}
