/*
 * Covers helpers in the util package under Robolectric. showTwoButtonAlert shows an MXAlertDialog
 * by launching the activity its intent recorded, idles the main looper, and returns the dialog,
 * while calls logs which callback ran. The permission test uses a stack activity's
 * PermissionHelper to check two cases. A permission already granted is reported at once without a
 * system request, and a denial that may still be asked shows no report and no rationale fragment.
 * The last test gives createUniqueName cases: no clash, a clash that differs only in case, a taken
 * numbered copy, and a name with no extension.
 */
package com.belrazo.binder.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The branches the alert and permission jobs rest on beyond the plain path (SharedHostsTest has
 * that): which button of a two-button alert was pressed, a permission held already, a denial that
 * may be asked again; and the unique names copies get in a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUtilRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app manager is given the test application before any helper that uses it runs.
        BinderAppManager.getInstance().setApplication(app);
    }

    /**
     * Sets the theme before setup() runs onCreate, so themed layouts inflate.
     */
    private <T extends android.app.Activity> T launch(Class<T> clazz, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(clazz, intent);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    private AlertDialog showTwoButtonAlert(final List<String> calls) {
        // This call only records an intent for the MXAlertDialog activity, which the test launches
        // next.
        MXAlertDialog.showDialogWithCallbacks(app, "No Internet Connection", "Try again later", R.string.Retry,
                R.string.Dismiss, new MXAlertDialog.PositiveCallback() {
                    @Override
                    public void onPositive() {
                        calls.add("positive");
                    }

                    @Override
                    public void onDismiss() {
                        calls.add("dismiss");
                    }
                });
        launch(MXAlertDialog.class, shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        // The main looper is idled first so the dialog is showing. The latest dialog is taken to
        // be this alert.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void twoButtonAlertTellsWhichButton() {
        List<String> calls = new ArrayList<>();
        showTwoButtonAlert(calls).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one entry: the positive button runs onPositive and adds no dismiss.
        assertEquals(Arrays.asList("positive"), calls);

        // Cleared so the second alert's log is checked on its own.
        calls.clear();
        showTwoButtonAlert(calls).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button reports through onDismiss.
        assertEquals(Arrays.asList("dismiss"), calls);
    }

    @Test
    public void permissionHeldOrAskableDenial() {
        MXStackActivity stack = launch(MXStackActivity.class, new Intent(app, MXStackActivity.class));
        final List<Integer> granted = new ArrayList<>();
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                granted.add(requestCode);
            }
        };

        // The stack's own helper, as a BaseActivity makes it.
        PermissionHelper helper = PermissionHelper.forBaseActivity(stack);

        // Held already: reported at once, the system is not asked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The callback runs during this call, before it returns.
        helper.requestPermission(stack, 20210, callback);
        assertEquals(Arrays.asList(20210), granted);
        // No permission request went to the system.
        assertNull(shadowOf(stack).getLastRequestedPermission());

        // Denied, but the user may be asked again: no report and no settings prompt.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        helper.requestPermission(stack, 20190, callback);
        // The denied result is fed straight to the helper, so no system dialog is involved.
        helper.onRequestPermissionsResult(20190, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Commits any pending fragment transaction, so a rationale dialog would be found by its
        // tag if one had been added.
        stack.getSupportFragmentManager().executePendingTransactions();
        // Still only the earlier 20210, so the denial was not reported as granted.
        assertEquals(Arrays.asList(20210), granted);
        assertNull(stack.getSupportFragmentManager().findFragmentByTag("permission_rationale_dialog"));
    }

    @Test
    public void copiesGetNamesUniqueInTheTargetFolder() {
        // No clash with "Plan.pdf", so the name is returned unchanged.
        assertEquals("Report.pdf", EntityNames.createUniqueName("Report.pdf", Arrays.asList("Plan.pdf")));
        // Names clash regardless of case; the number goes before the extension and counts up.
        assertEquals("Plan (1).pdf", EntityNames.createUniqueName("Plan.pdf", Arrays.asList("PLAN.pdf")));
        // With "Plan (1).pdf" taken as well, the count goes to 2.
        assertEquals("Plan (2).pdf", EntityNames.createUniqueName("Plan.pdf", Arrays.asList("Plan.pdf", "Plan (1).pdf")));
        // With no extension, the number goes at the end: "Notes (1)".
        assertEquals("Notes (1)", EntityNames.createUniqueName("Notes", Arrays.asList("Notes")));
    }
}
