/*
 * Robolectric tests for three shared pieces, each driven from a recorded intent rather than a real
 * launch. The navigator's intent is replayed into a built MXStackActivity, which is checked for
 * its hosted fragment, arguments, hidden bar and back handling. The alert's intent, caught on the
 * application, is replayed into its own activity and clicked through. A permission request is
 * answered by calling onRequestPermissionsResult directly. setUp runs before each test to register
 * the application, and screens built through launch get the app theme before setup.
 */
package com.belrazo.binder.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * G12: the shared hosts and services. A screen opened through ActivityNavigator lands in
 * MXStackActivity with its arguments, MXAlertDialog shows
 * an alert and calls back, and a BaseActivity's permission helper asks and reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHostsTest {
    /**
     * The Robolectric application, fetched again before each test; the alert is shown from it and
     * permissions are granted or denied on its shadow.
     */
    private Application app;

    /**
     * A screen hosted in the stack; it may keep the back press.
     */
    public static class HostedFragment extends BaseFragment implements BaseActivity.ItemChangeListener {
        /**
         * What onBackPressed returns; the test flips it to check that true keeps the stack open
         * and false lets it finish.
         */
        boolean keepBack;

        /**
         * An empty FrameLayout is enough, because the test checks only the fragment's class, its
         * arguments and its back answer, never its views.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public boolean onBackPressed() {
            return keepBack;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set on every run so the singleton holds this test's application and not one left from an
        // earlier test.
        BinderAppManager.getInstance().setApplication(app);
    }

    /**
     * Reads and consumes the next intent the activity recorded on its shadow, failing the test if
     * it started none.
     */
    private Intent openedFrom(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * The theme goes on the instance before setup() drives it through create, start and resume, so
     * it is in place when the layout is inflated.
     */
    private <T extends Activity> T launch(Class<T> clazz, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(clazz, intent);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    @Test
    public void stackActivityHostsTheFragmentGivenByClassAndArgs() {
        // A plain activity is enough as the caller; Robolectric records what it starts instead of
        // starting it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("binder_id", "b-1");
        ActivityNavigator.navigateToFullscreenFragment(from, HostedFragment.class, args);

        // The recorded intent is replayed into a new MXStackActivity, as the system would start
        // it, and the fragment is looked up in its layout_stack container.
        Intent intent = openedFrom(from);
        assertEquals(MXStackActivity.class.getName(), intent.getComponent().getClassName());
        MXStackActivity stack = launch(MXStackActivity.class, intent);
        Fragment top = stack.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertTrue(top instanceof HostedFragment);
        assertEquals("b-1", top.getArguments().getString("binder_id"));
        // Not an ActionBarProvider: the stack hides its bar.
        assertEquals(View.GONE, stack.getActionBarView().getVisibility());

        ((HostedFragment) top).keepBack = true;
        // With keepBack true the fragment claims the press, so the activity must stay open; once
        // it is false the press falls through and the activity finishes.
        stack.onBackPressed();
        assertFalse(stack.isFinishing());
        ((HostedFragment) top).keepBack = false;
        stack.onBackPressed();
        assertTrue(stack.isFinishing());
    }

    @Test
    public void alertShowsAndCallsBack() {
        // A one-element array lets the anonymous callback set a flag the test can read, since
        // captured locals must be final.
        final boolean[] dismissed = {false};
        MXAlertDialog.showAlert(app, "Upload failed", R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
                dismissed[0] = true;
            }
        });
        // Started from the application context, the alert runs as its own MXAlertDialog activity,
        // and starting an activity outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MXAlertDialog.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<MXAlertDialog> controller = Robolectric.buildActivity(MXAlertDialog.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        // Runs posted work so the dialog is showing before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work that follows the click run, after which the callback must have fired.
        ShadowLooper.idleMainLooper();
        assertTrue(dismissed[0]);
        // The alert's screen closes with its dialog.
        assertTrue(controller.get().isFinishing());
        // Tears the alert activity down so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void permissionHelperAsksAndReports() {
        // The callback writes the reported request code into granted, so 0 means nothing was
        // reported yet.
        MXStackActivity stack = launch(MXStackActivity.class, new Intent(app, MXStackActivity.class));
        final int[] granted = {0};
        PermissionHelperCallback callback = new PermissionHelperCallback(granted);

        stack.mPermissionHelper.requestPermission(stack, 20210, callback);
        // The request alone reports nothing; the shadow shows it reached the system with code
        // 20210.
        assertEquals(0, granted[0]);
        assertEquals(20210, shadowOf(stack).getLastRequestedPermission().requestCode);
        // Granting on the shadow keeps the permission state in line with the granted result fed in
        // next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        stack.onRequestPermissionsResult(20210, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(20210, granted[0]);

        // Denied for good (on a fresh screen: the stand-in host keeps one request open per
        // activity): no callback, the rationale leads to the app's settings.
        stack = launch(MXStackActivity.class, new Intent(app, MXStackActivity.class));
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        stack.mPermissionHelper.requestPermission(stack, 20190, callback);
        stack.onRequestPermissionsResult(20190, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Still 20210 from the first request, because a denial does not call the callback.
        assertEquals(20210, granted[0]);
        // The rationale is a CommonDialog fragment added by a transaction, so pending transactions
        // must run before it can be found by its tag.
        stack.getSupportFragmentManager().executePendingTransactions();
        CommonDialog rationale = (CommonDialog) stack.getSupportFragmentManager()
                .findFragmentByTag("permission_rationale_dialog");
        assertNotNull(rationale);
        ((AlertDialog) rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(stack).getNextStartedActivity();
        // The settings click may start other activities first; the loop skips them until the
        // application-details intent, whose data URI's scheme-specific part is the package name.
        while (started != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction())) {
            started = shadowOf(stack).getNextStartedActivity();
        }
        assertNotNull("app settings opened", started);
        assertEquals(app.getPackageName(), started.getData().getSchemeSpecificPart());
    }

    /**
     * Records the reported request code; one instance serves both requests in the permission test.
     */
    private static class PermissionHelperCallback implements
            com.belrazo.binder.ui.util.permission.PermissionHelper.PermissionCallback {
        private final int[] granted;

        PermissionHelperCallback(int[] granted) {
            this.granted = granted;
        }

        @Override
        public void onPermissionResult(int requestCode) {
            granted[0] = requestCode;
        }
    }
}
