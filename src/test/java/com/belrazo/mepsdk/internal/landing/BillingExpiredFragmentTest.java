package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A19: the org reports an unpaid subscription (the stand-in's default), and the billing-expired
 * sheet tells a member to contact the administrator, whose address the contact button mails.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExpiredFragmentTest {
    private BackendWebServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendWebServer.start();
        MEPClient.initialize(RuntimeEnvironment.getApplication());
        MEPClient.setupDomain(server.getDomainUrl(), null);
        idle();
        MepClientInternal.linkWithEmail2("alice@example.com", "alice-pass", null, false, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                throw new AssertionError("link failed: " + errorCode);
            }
        });
        idle();
    }

    @After
    public void tearDown() {
        BinderAppManager.getInstance().cleanup(true);
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidOrgGetsTheSheetAndContactMailsTheAdministrator() throws Exception {
        final OrgEntity[] org = {null};
        CoreSdk.getInstance().getGroupManager().loadGroup(new ResultCallback<OrgEntity>() {
            @Override
            public void onCompleted(OrgEntity result) {
                org[0] = result;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError("org not loaded: " + errorCode);
            }
        });
        // The org is read over HTTP on a network thread, which answers on the main looper.
        for (int i = 0; i < 200 && org[0] == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(300, org[0].getSubscriptionStatus());

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        BillingExpiredFragment sheet = BillingExpiredFragment.newInstance(1);
        sheet.showDialog(activity.getSupportFragmentManager());
        activity.getSupportFragmentManager().executePendingTransactions();

        TextView title = sheet.getView().findViewById(R.id.tv_billing_expired_title);
        TextView content = sheet.getView().findViewById(R.id.tv_billing_expired_content);
        assertEquals(activity.getString(R.string.Your_companys_account_has_expired), title.getText().toString());
        assertEquals(activity.getString(R.string.Please_contact_your_administrator_for_more_information), content.getText().toString());
        assertTrue(!sheet.isCancelable());

        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        sheet.getView().findViewById(R.id.button_billing_expired).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getData().toString());
    }
}
