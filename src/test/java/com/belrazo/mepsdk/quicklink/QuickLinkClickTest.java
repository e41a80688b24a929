package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppStartTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

/**
 * D11: a quick link of the org (its tag Quick_Links_Internal), tapped on the Account tab, goes
 * through its generator -- a web link opens in the quick-link browser, which loads it; a JWT link
 * gets a token the server signed for the user; an app link opens the app through its scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLinkClickTest {

    private Device device;

    @After
    public void untag() {
        if (device != null) {
            device.close();
        }
        MxBinderSdkCoreWrapper.setOrgTag("Quick_Links_Internal", null);
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    /** The org has this one quick link; alice signs in and taps it on her Account tab. */
    private void tapTheOrgsLink(String link) throws Exception {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        MxBinderSdkCoreWrapper.setOrgTag("Quick_Links_Internal", "[" + link + "]");
        device = Device.boot(System.out);
        AppStartTest.logIn(device, "alice@example.com", "alice-pass");
        device.tap("Account");
        device.tap("item_quick_links");
        device.tap("Docs");
    }

    @Test
    public void aWebLinkOpensInTheBrowserWhichLoadsIt() throws Exception {
        tapTheOrgsLink("{name: 'Docs', identity: 'url', url: 'https://docs.example.test/start'}");
        assertTrue(device.screen(), device.top() instanceof QuickLinkBrowser);
        WebView page = device.top().findViewById(R.id.webview_quick_link);
        assertEquals("https://docs.example.test/start", shadowOf(page).getLastLoadedUrl());
    }

    /** A link that names no generator (no identity) opens as a web link. */
    @Test
    public void aLinkWithoutIdentityOpensInTheBrowser() throws Exception {
        tapTheOrgsLink("{name: 'Docs', url: 'https://docs.example.test/start'}");
        assertTrue(device.screen(), device.top() instanceof QuickLinkBrowser);
        WebView page = device.top().findViewById(R.id.webview_quick_link);
        assertEquals("https://docs.example.test/start", shadowOf(page).getLastLoadedUrl());
    }

    /** A token link whose address is no URL ends its wait with an error, not an endless spinner. */
    @Test
    public void aTokenLinkWithoutAUrlShowsAnError() throws Exception {
        tapTheOrgsLink("{name: 'Docs', identity: 'stonehage', url: 'docs.example.test/start'}");
        assertTrue(device.screen(), device.screen().contains("Something went wrong"));
    }

    /** The browser's close button (a placeholder disc) reads Close, and a tap on the word closes the browser. */
    @Test
    public void theBrowsersCloseReadsCloseAndClosesIt() throws Exception {
        tapTheOrgsLink("{name: 'Docs', identity: 'url', url: 'https://docs.example.test/start'}");
        device.tap("Close");
        assertFalse(device.screen(), device.top() instanceof QuickLinkBrowser);
    }

    @Test
    public void aJwtLinkCarriesATokenSignedForTheUser() throws Exception {
        tapTheOrgsLink("{name: 'Docs', identity: 'JWT', url: 'https://partner.example.test/sso'}");
        assertTrue(device.screen(), device.top() instanceof QuickLinkBrowser);
        String[] jwt = device.top().getIntent().getStringExtra("jwt").split("\\.");
        assertEquals(3, jwt.length);
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), "UTF-8"));
        assertEquals("alice@example.com", claims.getString("email"));
    }

    @Test
    public void anAppLinkOpensTheAppThroughItsScheme() throws Exception {
        // another app on the phone handles the scheme
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://open/inbox"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Inbox";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(appIntent, info);

        tapTheOrgsLink("{name: 'Docs', identity: 'app', url: 'exampleapp://open/inbox', platform: ['ios', 'android']}");
        Intent opened = device.elsewhere().get(0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("exampleapp://open/inbox"), opened.getData());
    }
}
