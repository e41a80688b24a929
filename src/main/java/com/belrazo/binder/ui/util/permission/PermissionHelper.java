/*
 * Requests Android runtime permissions for an activity or fragment host and routes the outcome to
 * a callback kept per request code. A caller passes either a predefined request code, looked up in
 * a static table, or an explicit permission list. If everything is already granted, the callback
 * fires at once; otherwise the callback is stored under the code and a subclass asks its host. The
 * host must forward its onRequestPermissionsResult here, which removes the stored callback and
 * either calls it when all were granted or, for a permanently denied permission, shows a
 * subclass-specific dialog. The static factories pick the subclass by host type.
 */
package com.belrazo.binder.ui.util.permission;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.feature.base.BaseFragment2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public abstract class PermissionHelper<T> {
    private static final String LOG_TAG = "PermissionHelper";

    // Permissions requested for each predefined request code
    private static final SparseArray<String[]> PERMISSIONS_BY_REQUEST_CODE = new SparseArray<>();
    static {
        // Several codes map to the same permissions, so the code, not the permission, tells which
        // caller a result belongs to.
        PERMISSIONS_BY_REQUEST_CODE.put(20130,
                new String[]{permission.READ_CONTACTS});
        PERMISSIONS_BY_REQUEST_CODE.put(20150,
                new String[]{permission.READ_EXTERNAL_STORAGE});
        PERMISSIONS_BY_REQUEST_CODE.put(20160,
                new String[]{permission.WRITE_EXTERNAL_STORAGE});
        PERMISSIONS_BY_REQUEST_CODE.put(20180,
                new String[]{permission.ACCESS_FINE_LOCATION});
        PERMISSIONS_BY_REQUEST_CODE.put(20190,
                new String[]{permission.RECORD_AUDIO});
        PERMISSIONS_BY_REQUEST_CODE.put(20200,
                new String[]{permission.READ_PHONE_STATE});
        PERMISSIONS_BY_REQUEST_CODE.put(20210,
                new String[]{permission.CAMERA});
        PERMISSIONS_BY_REQUEST_CODE.put(20230,
                new String[]{permission.CALL_PHONE});
        PERMISSIONS_BY_REQUEST_CODE.put(20240,
                new String[]{permission.READ_CALENDAR});
        PERMISSIONS_BY_REQUEST_CODE.put(20250,
                new String[]{permission.WRITE_CALENDAR});
        PERMISSIONS_BY_REQUEST_CODE.put(20280,
                new String[]{permission.GET_ACCOUNTS});

        PERMISSIONS_BY_REQUEST_CODE.put(20151,
                new String[]{permission.READ_EXTERNAL_STORAGE});
        PERMISSIONS_BY_REQUEST_CODE.put(20152,
                new String[]{permission.READ_EXTERNAL_STORAGE});
        PERMISSIONS_BY_REQUEST_CODE.put(20140,
                new String[]{permission.RECORD_AUDIO, permission.CAMERA});

        PERMISSIONS_BY_REQUEST_CODE.put(20170,
                new String[]{permission.CAMERA});
        PERMISSIONS_BY_REQUEST_CODE.put(20171,
                new String[]{permission.CAMERA});
        PERMISSIONS_BY_REQUEST_CODE.put(20220, new String[]{permission.READ_EXTERNAL_STORAGE,
                permission.WRITE_EXTERNAL_STORAGE});
        PERMISSIONS_BY_REQUEST_CODE.put(20260, new String[]{permission.READ_CALENDAR,
                permission.WRITE_CALENDAR});
        PERMISSIONS_BY_REQUEST_CODE.put(20270, new String[]{permission.WRITE_EXTERNAL_STORAGE,
                permission.RECORD_AUDIO, permission.CAMERA});
        PERMISSIONS_BY_REQUEST_CODE.put(20290, new String[]{permission.CAMERA});
    }

    private final T host;

    /**
     * Holds one entry per outstanding code, and the value may be null. A second request with the
     * same code before the first is answered replaces the earlier callback.
     */
    private final SparseArray<PermissionCallback> callbacks;

    public PermissionHelper(T host) {
        this.host = host;
        this.callbacks = new SparseArray<>();
    }

    public static PermissionHelper<AppCompatActivity> forActivity(
            AppCompatActivity activity) {
        return new AppCompatPermissionHelper(activity);
    }

    public static PermissionHelper<Fragment> forFragment(
            Fragment fragment) {
        return new ChildFragmentPermissionHelper(fragment);
    }

    public static PermissionHelper<BaseActivity> forBaseActivity(BaseActivity activity) {
        return new ActivityPermissionHelper(activity);
    }

    public static PermissionHelper<BaseFragment> forBaseFragment(BaseFragment fragment) {
        return new FragmentPermissionHelper(fragment);
    }

    public static PermissionHelper<BaseFragment2> forBaseFragment2(BaseFragment2 fragment) {
        return new SecondaryFragmentPermissionHelper(fragment);
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true before the context is
     * even checked. On newer versions a null context throws, and an empty perms array yields true
     * because the loop never runs.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(LOG_TAG, "hasPermissions: API version < M, returning true by default");
            return true;
        }
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }
        for (String perm : perms) {
            // Stops at the first permission that is not granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up the permission's group and loads that group's display label, then formats it into
     * the Permission_rationale string. If there is no activity or PackageManager does not know the
     * name, the label stays null and is passed to the formatter as is.
     */
    private String buildRationale(String permission) {
        String groupLabel = null;
        Activity host = getActivity2();
        if (host != null) {
            PackageManager pm = host.getPackageManager();
            try {
                groupLabel = pm.getPermissionGroupInfo(pm
                        .getPermissionInfo(permission, 0).group, 0).loadLabel(pm)
                        .toString();
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, e.getMessage(), e);
            }
        }

        return BinderAppManager.getFormattedString(R.string.Permission_rationale, groupLabel);
    }

    // A denied permission whose rationale may no longer be shown counts as permanently denied
    private boolean isPermanentlyDenied(String perms) {
        return !shouldShowRationale(perms);
    }

    /**
     * The callback is stored before the host is asked, so that the result, which comes back later
     * through onRequestPermissionsResult, can find it.
     */
    private void dispatchRequest(String[] perms, int requestCode, PermissionCallback callback) {
        // Only reached from requestPermissions after hasPermissions returned false, which
        // cannot happen below M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && callback != null) {
            callback.onPermissionResult(requestCode);
            return;
        }
        callbacks.put(requestCode, callback);
        requestPermissionsFromHost(requestCode, perms);
    }

    /**
     * An unknown code does nothing, and the callback is never called. For example, 20140 asks for
     * RECORD_AUDIO and CAMERA together, while 20150, 20151 and 20152 each ask only for
     * READ_EXTERNAL_STORAGE.
     */
    public void requestPermissionForCode(Context context, int requestCode, PermissionCallback callback) {
        String[] permissions = PERMISSIONS_BY_REQUEST_CODE.get(requestCode);
        if (permissions != null) {
            requestPermissions(context, permissions, requestCode, callback);
        }
    }

    /**
     * requestPermission, request and the three-argument requestPermissions are all aliases that
     * end in requestPermissionForCode.
     */
    public void requestPermission(Context context, int requestCode, PermissionCallback callback) {
        requestPermissionForCode(context, requestCode, callback);
    }

    public void request(Context context, int requestCode, PermissionCallback callback) {
        requestPermission(context, requestCode, callback);
    }

    public void requestPermissions(Context context, int requestCode, PermissionCallback callback) {
        requestPermission(context, requestCode, callback);
    }

    /**
     * When everything is already granted, the callback runs synchronously inside this call and
     * nothing is stored; otherwise the answer comes later and asynchronously.
     */
    public void requestPermissionsWithCheck(Context context, String[] perms, int requestCode, PermissionCallback callback) {
        if (hasPermissions(context, perms)) {
            if (callback != null) {
                callback.onPermissionResult(requestCode);
            }
        } else {
            dispatchRequest(perms, requestCode, callback);
        }
    }

    public void requestPermissions(Context context, String[] perms, int requestCode, PermissionCallback callback) {
        requestPermissionsWithCheck(context, perms, requestCode, callback);
    }

    T getHost() {
        return host;
    }

    /**
     * Opens the system App info screen for this package through startActivityForResult with code
     * 2012. Any result goes to the activity's onActivityResult, which this helper never sees.
     * Nothing happens while no activity is available.
     */
    public void openAppSettings() {
        android.support.v4.app.FragmentActivity host = getActivity2();
        if (host == null) {
            return;
        }
        Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingIntent.setData(Uri.fromParts("package", host.getPackageName(), null));
        host.startActivityForResult(settingIntent, 2012);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An unknown code is ignored, which covers results for requests that this helper instance
        // did not make.
        int index = callbacks.indexOfKey(requestCode);
        if (callbacks.indexOfKey(requestCode) < 0) {
            return;
        }

        PermissionCallback callback = callbacks.valueAt(index);
        // Removing the entry before looking at the results means each stored callback is used at
        // most once, even when the request was denied or interrupted.
        callbacks.removeAt(index);
        // An interrupted request is answered with no results at all: nothing was granted.
        if (grantResults.length == 0) {
            return;
        }

        String permission = null;
        // Only the first permission that is not granted is considered. For example, permissions
        // [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] picks RECORD_AUDIO. The two arrays
        // are read as parallel.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permission = permissions[i];
                break;
            }
        }

        // On any denial the callback is not called. The dialog appears only when the rationale may
        // no longer be shown, so an ordinary first denial ends silently.
        if (!TextUtils.isEmpty(permission)) {
            if (isPermanentlyDenied(permission)) {
                String rationale = buildRationale(permission);
                showRationaleDialog(rationale);
            }
        } else {
            if (callback != null) {
                callback.onPermissionResult(requestCode);
            }
        }
    }

    /**
     * Asks the host for the system prompt; the host must pass the result back through
     * onRequestPermissionsResult with the same code.
     */
    abstract void requestPermissionsFromHost(int requestCode, String[] requestedPermissions);

    /**
     * Gives the activity used for PackageManager lookups and the settings intent. It may be null,
     * and both callers allow for that.
     */
    abstract android.support.v4.app.FragmentActivity getActivity2();

    abstract boolean shouldShowRationale(String permission);

    /**
     * Shows the rationale string, already formatted; each subclass chooses the form of the dialog.
     */
    abstract void showRationaleDialog(String rationale);

    /**
     * onPermissionResult is reached only when every requested permission is granted, either at
     * once or after the prompt. onGranted just forwards to it.
     */
    public interface PermissionCallback {
        void onPermissionResult(int requestCode);

        default void onGranted(int requestCode) {
            onPermissionResult(requestCode);
        }
    }
}
