package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.internal.landing.HomeSession;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

/**
 * D11: a tapped quick link goes through its generator -- a web link opens in the quick-link
 * browser, which loads it; a JWT link gets a token the server signed for the user; an app link opens
 * the app through its scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLinkClickTest {
    @Rule
    public HomeSession session = new HomeSession();

    private Application app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        BinderAppManager.getInstance().setApplication(app);
        session.signIn("alice@example.com", "alice-pass");
    }

    /** A link as the org's config or a quick-link card gives it. */
    private static QuickLinkData link(String json) {
        return new Gson().fromJson(json, QuickLinkData.class);
    }

    @Test
    public void aWebLinkOpensInTheBrowserWhichLoadsIt() {
        new QuickLinkClickHandler(app).onQuickLinkSelected(null, null, link("{identity: 'url', name: 'Docs', url: 'https://docs.example.test/start'}"), null);
        HomeSession.idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickLinkBrowser.class.getName(), opened.getComponent().getClassName());
        QuickLinkBrowser browser = Robolectric.buildActivity(QuickLinkBrowser.class, opened).setup().get();
        WebView page = browser.findViewById(R.id.webview_quick_link);
        assertEquals("https://docs.example.test/start", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aJwtLinkCarriesATokenSignedForTheUser() throws Exception {
        new QuickLinkClickHandler(app).onQuickLinkSelected("board-9", null,
                link("{identity: 'JWT', url: 'https://partner.example.test/sso'}"), null);
        HomeSession.idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("board-9", opened.getStringExtra("chatId"));
        String[] jwt = opened.getStringExtra("jwt").split("\\.");
        assertEquals(3, jwt.length);
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), "UTF-8"));
        assertEquals("alice@example.com", claims.getString("email"));
        assertEquals("board-9", claims.getString("binder_id"));
    }

    @Test
    public void anAppLinkOpensTheAppThroughItsScheme() {
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://open/inbox"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Inbox";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(appIntent, info);

        new QuickLinkClickHandler(app).onQuickLinkSelected(null, null,
                link("{identity: 'app', url: 'exampleapp://open/inbox', platform: ['ios', 'android']}"), null);
        HomeSession.idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("exampleapp://open/inbox"), opened.getData());
    }
}
