/*
 * Static helpers for the Android UI layer: device and process queries, network checks that fall
 * back to alert dialogs, bitmap and EXIF handling, date and duration formatting, dialog and picker
 * display, and keyboard, window and drawable tweaks. Almost every method stands alone and reads
 * its answer from a system service, the Context's resources or a singleton such as FeatureFlags or
 * SessionManager. The two mutable static fields are the only shared state: lockOrientation saves
 * the prior requested orientation for its matching unlock call, and setMediaCapturing records a
 * flag. rotateBitmap, saveBitmapAsPng and saveBitmapToPath can recycle the Bitmap passed in, so
 * callers must treat it as consumed.
 */
package com.belrazo.binder.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.notification.RemoteNotificationService2;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.ApiClient;
import com.belrazo.mepsdk.data.ChatPermissions;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.util.Log;
import com.belrazo.mxtracer.MXTracer;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Requested orientation saved by the last lockOrientation(true, ...) and restored by
     * lockOrientation(false, ...). There is one value for the whole process, so lock and unlock
     * calls must be paired and not interleaved across activities.
     */
    private static int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * True while setMediaCapturing says a capture is running.
     */
    private static boolean mediaCapturing;

    /**
     * Reads the stream to its end in 1 KB chunks and then closes it, so the caller must not use
     * the stream afterwards. The bytes become text with the platform default charset, because
     * ByteArrayOutputStream.toString() takes none.
     */
    public static String readStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int b;
        byte[] b1 = new byte[1024];

        // read returns the number of bytes actually filled, which can be less than 1024, so only
        // that many are copied from the buffer.
        while ((b = is.read(b1)) != -1) {
            bo.write(b1, 0, b);
        }
        is.close();

        return bo.toString();
    }

    /**
     * Creates a Bitmap from a Drawable
     *
     * @param drawable the drawable
     * @return bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Precondition: the drawable needs a positive intrinsic size. createBitmap throws
        // IllegalArgumentException for a width or height of zero or less, and drawables such as
        // ColorDrawable report -1. A non-opaque drawable gets ARGB_8888 so that alpha survives,
        // while an opaque one gets the smaller RGB_565.
        Bitmap bitmap =
                Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw. Otherwise the drawable draws into whatever bounds it
        // already has, which may be empty or sized for another view.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Checks whether the current process name ends with ":acra".
     */
    public static boolean isAcraProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process by pid in the running-process list and tests its name suffix. The
        // loop returns on the first entry with a matching pid, and the method gives false when no
        // entry matches.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                if (!TextUtils.isEmpty(appProcess.processName)
                        && appProcess.processName.endsWith(":acra"))
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * Iterates the view hierarchy, detaches background callbacks, clears image drawables and
     * removes the children of view groups that are not adapter views.
     * 
     * @param v the top-most view e.g. the root of the activity
     */
    public static void recycleView(View v) {
        // Depth-first teardown. It clears background callbacks and image drawables on every view
        // it reaches, then recurses into ordinary ViewGroups and empties them.
        if (v == null)
            return;

        // Clearing the callback stops the background drawable from holding a reference to this
        // view for invalidation requests.
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
        }


        boolean recycleViewGroup = false;
        // AdapterView manages its own children, and AdapterView.removeAllViews throws
        // UnsupportedOperationException. Such views, and AbsHListView instances, are therefore
        // neither recursed into nor emptied.
        if ((v instanceof AdapterView) || (v instanceof it.sephiroth.android.library.widget.AbsHListView)) {
            recycleViewGroup = true;
        }

        if (v instanceof ViewGroup && recycleViewGroup == false) {
            // Children are removed only after the loop finishes, so the getChildAt(i) indices stay
            // stable while the recursion runs.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                recycleView(((ViewGroup) v).getChildAt(i));
            ((ViewGroup) v).removeAllViews();
        }
    }


    public static boolean isActivityRunning(Context context, String className) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 30 tasks are fetched. A failure from the system call is printed and treated as
        // no tasks, which gives false.
        List<ActivityManager.RunningTaskInfo> tasks = null;
        try {
            tasks = activityManager.getRunningTasks(30);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tasks != null && tasks.size() > 0) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                ComponentName baseActivity = task.baseActivity;
                // Only each task's root activity is compared, by fully qualified class name. An
                // activity higher in a task's back stack does not count.
                if (baseActivity.getClassName().equals(className)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isLollipopOrLater() {
        int apiVer = Build.VERSION.SDK_INT;
        return apiVer >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        int apiVer = Build.VERSION.SDK_INT;
        return apiVer >= Build.VERSION_CODES.M;
    }

    public static boolean isFeatureEnabled(Context context) {
        // Returns the ForegroundTracker's background state unchanged, so the result is true when
        // the tracker reports the app as in the background.
        ForegroundTracker tracker = ForegroundTracker.getFromContext(context);
        return tracker.isBackground();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        // Empty names return before any lookup. A package that is not installed throws
        // NameNotFoundException, which is printed and gives false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isContentSizeAccepted(ChatContent content) {
        boolean accepted = true;
        // With no permissions loaded, the content is accepted. A maxSize of 0 means no limit. The
        // test is strict: with maxSize 1000, a size of 1000 passes and 1001 fails.
        ChatPermissions meetData = MeetFeatureFlags.getMeetData();
        if (meetData != null) {
            long maxSize = meetData.getMaxFileSize();
            Log.i(TAG, "isContentSizeAccepted: maxSize={}, actual={}", maxSize, content.getSize());
            if (maxSize != 0) {
                if (content.getSize() > maxSize) {
                    accepted = false;
                }
            }
        }
        return accepted;
    }

    public static boolean isContentTypeAccepted(ChatContent content) {
        boolean accepted = true;
        // There are three cases. No permissions or a null allowed list accepts anything. A
        // non-null list accepts only an extension equal to one of its entries ignoring case, so
        // "PNG" matches "png". An empty list or a null extension rejects. Entries are compared
        // exactly as given, with no dot stripped.
        ChatPermissions meetData = MeetFeatureFlags.getMeetData();
        if (meetData != null) {
            List<String> allowedTypes = meetData.getAllowedTypes();
            String fileExt = content.getExtension();
            Log.i(TAG, "isContentTypeAccepted: allowedTypes={}, actual={}", allowedTypes, fileExt);
            if (allowedTypes != null) {
                accepted = false;
                for (String type : allowedTypes) {
                    if (fileExt != null && fileExt.equalsIgnoreCase(type)) {
                        accepted = true;
                        break;
                    }
                }
            }
        }
        return accepted;
    }

    public static boolean isDarkMode(Context context) {
        // uiMode packs several fields, so the night bits are masked out before comparing.
        // UI_MODE_NIGHT_UNDEFINED counts as not dark.
        int currentNightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isGifUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The MIME type is derived from the URL string by MimeTypeUtils and compared with
        // "image/gif" through IdUtils.isEqual.
        String type = MimeTypeUtils.getMimeType(url);
        return IdUtils.isEqual("image/gif", type);
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity needs for an implicit intent. A true result therefore means the intent can
        // actually be started.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    public static boolean isJellyBeanOrLater() {
        int apiVer = Build.VERSION.SDK_INT;
        return apiVer >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked. No active network, or one still CONNECTING, gives
        // false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return (info.getState() == NetworkInfo.State.CONNECTED);
    }

    public static final boolean isPhone(Context context) {
        // A null context returns false here, and isTablet(null) also returns false, so null counts
        // as neither phone nor tablet.
        if (context == null) {
            return false;
        }
        return !isTablet(context);
    }

    public static boolean isInCall(Context context) {
        // Both off-hook (a call active or dialing) and ringing count as being in a call. Only
        // CALL_STATE_IDLE gives false.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        int state = tm.getCallState();
        return (state == TelephonyManager.CALL_STATE_OFFHOOK)
                || (state == TelephonyManager.CALL_STATE_RINGING);
    }

    public static boolean isInRemoteProcess(Context context) {
        // Uses the same pid lookup as isAcraProcess, but also handles a null process list. Any of
        // the suffixes ":remote", ":keep" or ":channel" counts.
        int pid = android.os.Process.myPid();
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
            if (appProcess.pid == pid) {
                if (!TextUtils.isEmpty(appProcess.processName)
                        && (appProcess.processName.endsWith(":remote")
                                || appProcess.processName.endsWith(":keep")
                                || appProcess.processName.endsWith(":channel")))
                    return true;
                else
                    return false;
            }

        }
        return false;
    }

    public static boolean isNotificationServiceRunning(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services the system reports are scanned. Each is matched by
        // the class name of RemoteNotificationService2.
        List<ActivityManager.RunningServiceInfo> services =
                activityManager.getRunningServices(30);
        for (ActivityManager.RunningServiceInfo info : services) {
            ComponentName service = info.service;
            if (service.getClassName().equals(RemoteNotificationService2.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check ringer is on or off
     */
    public static boolean isRingerOn2(Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_NORMAL counts as on. Silent and vibrate both give false.
        int ringerMode = audioManager.getRingerMode();
        Log.d(TAG, "isRingerOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isRingerOn(Context context) {
        // Delegates to isRingerOn2 with no other logic.
        return isRingerOn2(context);
    }

    public static boolean isSiteNameEnabled(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the build defines no "enable_site_name" bool, and the
        // result is then false without asking FeatureFlags. Otherwise FeatureFlags decides by
        // resource id.
        int siteNameResId = res.getIdentifier("enable_site_name", "bool", context.getPackageName());
        if (siteNameResId != 0) {
            FeatureFlags flags = FeatureFlags.getInstance();
            return flags.isEnabled(siteNameResId);
        }
        return false;
    }

    /**
     * Checks if has permission to draw overlays.
     */
    @TargetApi(Build.VERSION_CODES.M)
    /**
     * An activity that can still show UI: present, not finishing, not destroyed.
     */
    public static boolean isActivityValid(Activity activity) {
        // The null test comes first, so the finishing and destroyed checks never run on a null
        // activity.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Marks that the user is capturing media (camera, recorder) in activity, so the session is not
     * timed out meanwhile.
     */
    public static void setMediaCapturing(boolean capturing, Activity activity) {
        // The flag is process-wide and the activity is only logged. Two activities toggling it
        // share one value, and the last call wins.
        Log.d(TAG, "setMediaCapturing: {} in {}", capturing, activity);
        mediaCapturing = capturing;
    }

    /**
     * Drawing over other apps needs the user's permission from Android M on.
     */
    public static boolean isOverlayPermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Like isSiteNameEnabled, for the "enable_multi_account" flag: false when the build has none.
     */
    public static boolean isMultiAccountEnabled(Context context) {
        Resources res = context.getResources();
        int resId = res.getIdentifier("enable_multi_account", "bool", context.getPackageName());
        // The && short-circuits, so FeatureFlags is not consulted when the resource is absent.
        return resId != 0 && FeatureFlags.getInstance().isEnabled(resId);
    }

    public static boolean canDrawOverlays(Context context) {
        // Before M the overlay permission is granted at install time, so the method reports true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.canDrawOverlays(context);
        else
            return true;
    }

    /**
     * Detects if the context is running on a Tablet device.
     * 
     * @return true if running on a Tablet
     */
    public static final boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }

        // When BinderSettings.isHighlighted() is true, every caller gets tablet behaviour
        // regardless of the device. Otherwise the is_tablet boolean resource for the current
        // configuration decides.
        if (BinderSettings.isHighlighted()) {
            return true;
        }

        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Tests if the given timestamp is tomorrow relative to today's date
     * 
     * @param when the time to check
     * @return true if "when" is tomorrow
     */
    private static boolean isTomorrow(long when) {
        // The three "todays" locals actually hold the date of when, and time is then reset to now.
        // The result is true when year and month match and when's day of month is one more than
        // today's. For example, today the 14th and when the 15th gives 15 - 1 == 14, so true.
        Time time = new Time();
        time.set(when);

        int todaysYear = time.year;
        int todaysMonth = time.month;
        int todaysDay = time.monthDay;

        time.setToNow();
        return todaysYear == time.year && todaysMonth == time.month
                && todaysDay - 1 == time.monthDay;
    }

    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String regex =
                "(?i)^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,}(:[0-9]{1,5})?(\\/.*)?$";
        // matches requires the whole string to fit the pattern, so leading or trailing spaces make
        // it fail.
        if (url.matches(regex)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the ringer is in vibrate mode
     */
    public static boolean isVibrateOn2(Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        Log.d(TAG, "isVibrateOn(), ringerMode={}", ringerMode);

        // Only RINGER_MODE_VIBRATE counts. Normal and silent both give false.
        return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    public static boolean isVibrateOn(Context context) {
        return isVibrateOn2(context);
    }

    /**
     * Checks if we have a Wifi connection.
     *
     * @return true if Wifi is connected, otherwise false.
     */
    public static boolean isWifiConnected() {
        // Uses the application context, so no caller context is needed. A null NetworkInfo, as on
        // a device without Wi-Fi, gives false.
        ConnectivityManager conn = (ConnectivityManager) BinderAppManager.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network != null) {
            return network.isConnected();
        }
        return false;
    }

    /**
     * Set new Window alpha.
     */
    public static void setWindowAlpha(Activity activity, float alpha) {
        // Alpha runs from 0 (fully transparent) to 1 (opaque) and applies to the whole window. The
        // attributes must be written back with setAttributes for the change to take effect.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Tests if the given timestamp is yesterday relative to today's date
     *
     * @param when the time to check
     * @return true if "when" is yesterday
     */
    private static boolean isYesterday(long when) {
        Time time = new Time();
        time.set(when);

        int todaysYear = time.year;
        int todaysMonth = time.month;
        int todaysDay = time.monthDay;

        // Compares Julian day numbers, so month and year rollovers are handled: when on day N and
        // now on day N + 1 gives true. Each day number uses the GMT offset that time holds at that
        // moment, which is when's offset here and now's offset after setToNow.
        int thenJulianDay = Time.getJulianDay(when, time.gmtoff);
        time.setToNow();
        return thenJulianDay + 1 == Time.getJulianDay(System.currentTimeMillis(), time.gmtoff);
    }

    public static Bitmap decodeBase64Bitmap(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Strips an optional prefix up to the first comma, as in "prefix,payload". With no comma,
        // indexOf gives -1 and substring(0) keeps the whole string. Base64.decode throws
        // IllegalArgumentException on malformed input, and decodeByteArray returns null when the
        // bytes are not an image.
        int base64Index = data.indexOf(",");
        String base64pic = data.substring(base64Index + 1);
        byte[] decoded = Base64.decode(base64pic, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        return bitmap;
    }

    public static void lockOrientation(boolean lock, Activity activity) {
        if (activity == null) {
            return;
        }
        int orientation = activity.getResources().getConfiguration().orientation;
        if (lock) {
            // If the activity already requests a fixed orientation, that value is only remembered
            // and left in place. Otherwise UNSPECIFIED is remembered and the activity is pinned to
            // the sensor variant of its current axis. A landscape screen can then still flip
            // between its two landscape directions but cannot turn to portrait.
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                lastOrientation = activity.getRequestedOrientation();
            } else {
                lastOrientation = activity.getRequestedOrientation();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
        } else {
            // Restores whatever the last lock recorded; unlocking with no prior lock applies the
            // initial UNSPECIFIED. A second lock before an unlock records the already pinned
            // value, so the following unlock leaves the activity pinned.
            activity.setRequestedOrientation(lastOrientation);
        }
    }

    public static boolean canSendTo(Context context, String uri) {
        if (context == null || TextUtils.isEmpty(uri)) {
            return false;
        }
        // ACTION_SENDTO resolves only when some app handles the URI's scheme, such as a "mailto:"
        // or "smsto:" URI. resolveActivity returns null when none does.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return true;
        }
        return false;
    }

    public static boolean matchesAnyToken(String value, String criteria) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if (TextUtils.isEmpty(criteria)) {
            return true;
        }
        // Both sides are lowercased with Locale.ENGLISH, so the result does not depend on the
        // device locale's case rules. The criteria are split on spaces, and any token that is a
        // substring of the value matches. For example, value "Project Plan" with criteria "foo
        // pla" gives true, because "foo" misses but "pla" is found. Criteria made only of spaces
        // yield no tokens and return false.
        String valueToCompare = value.toLowerCase(Locale.ENGLISH);
        StringTokenizer tokenizer =
                new StringTokenizer(criteria.toLowerCase(Locale.ENGLISH), " ");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (valueToCompare.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkInternetConnection(final Context context) {
        // Unlike isNetworkConnected, this reads the SessionManager client's connection state, so
        // it can fail while the device network is up. In that case an alert is shown and false is
        // returned.
        boolean connected =
                SessionManager.getInstance().getConnectionState() == ApiClient.ConnectionState.CONNECTED ? true : false;
        if (!connected) {
            MXAlertDialog.showAlertWithTitle(context,
                    context.getString(R.string.No_Internet_Connection),
                    context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.OK, new MXAlertDialog.AlertCallback() {
                        @Override
                        public void onDismiss() {
                            // nothing
                        }
                    });
        }
        return connected;
    }

    public static int getImageRotation(Context context, Uri uri4Orientation) {
        int rotation = 0;
        // try-with-resources closes the stream on every path. Any IOException while opening or
        // parsing is logged, and the method returns 0, meaning no rotation.
        try (InputStream inputStream =
                    context.getContentResolver().openInputStream(uri4Orientation)) {
            ExifInterface exifInterface = new ExifInterface(inputStream);
            rotation = AppUtils.exifToDegrees(exifInterface);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return rotation;
    }

    public static boolean checkNetworkOrAlert(Context context) {
        // Shows the no-connection alert and returns false when the device has no connected active
        // network. The dialog callback does nothing, so the caller must stop its own action on
        // false.
        if (!AppUtils.isNetworkConnected(context)) {
            MXAlertDialog.showAlertWithTitle(context,
                    context.getString(R.string.No_Internet_Connection),
                    context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.OK, new MXAlertDialog.AlertCallback() {
                        @Override
                        public void onDismiss() {
                            // nothing
                        }
                    });
            return false;
        }
        return true;
    }

    public static int exifToDegrees(ExifInterface exif) {
        int rotation = 0;
        // A missing tag defaults to ORIENTATION_NORMAL. Only the three pure rotation values map to
        // degrees; the mirrored and transposed orientations, and NORMAL, all give 0.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                break;
        }
        return rotation;
    }

    public static boolean checkNetworkWithRetry(Context context, final AppUtils.RetryCallback callback) {
        // Returns false at once when offline. Any retry happens later, through callback.onRetry
        // when the user taps Retry, so the return value says nothing about how the retry turns
        // out. Dismiss does nothing.
        if (!AppUtils.isNetworkConnected(context)) {
            MXAlertDialog.showDialogWithCallbacks(context,
                    context.getString(R.string.No_Internet_Connection),
                    context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.Retry, R.string.Dismiss, new MXAlertDialog.ConfirmCallback() {
                        @Override
                        public void onPositive() {
                            // new Handler() binds to the looper of the thread running onPositive,
                            // so onRetry runs after the click handling returns rather than inside
                            // it. A null callback is skipped.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onRetry();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onDismiss() {
                            // nothing
                        }

                    });
            return false;
        }
        return true;
    }

    public static boolean ensureNetworkConnected(Context context, final AppUtils.RetryCallback callback) {
        // Another name for checkNetworkWithRetry, with identical behaviour.
        return checkNetworkWithRetry(context, callback);
    }

    public static boolean checkNetworkOrRetry(Context context, final AppUtils.RetryCallback callback) {
        // Another name for checkNetworkWithRetry, with identical behaviour.
        return checkNetworkWithRetry(context, callback);
    }

    public static int getImageRotationFromPath(String imagePath) {
        int rotation = 0;
        try {
            // Reads EXIF data from a file path. An unreadable or missing file is logged and gives
            // 0.
            ExifInterface exifInterface = new ExifInterface(imagePath);
            rotation = AppUtils.exifToDegrees(exifInterface);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return rotation;
    }

    public static boolean checkOnlineStatus(Context context) {
        // Runs two stages: the device network first, then the SessionManager state. Each stage
        // shows its own alert, and at most one alert appears per call because the first failure
        // returns.
        if (!AppUtils.checkNetworkOrAlert(context)) {
            return false;
        }
        return checkInternetConnection(context);
    }

    public static void requestOverlayPermission(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // The system overlay settings screen for this package opens only from M on, and only when
        // the permission is not yet granted. Starting it through the fragment sends the result to
        // that fragment's onActivityResult with request code 109. Any exception, such as no
        // activity handling the intent, is logged and ignored.
        if (AppUtils.isMarshmallowOrLater()) {
            try {
                if (!Settings.canDrawOverlays(fragment.getContext())) {
                    Intent intent =
                            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + BinderAppManager.getPackageName()));
                    fragment.startActivityForResult(intent, 109);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error call SYSTEM_ALERT_WINDOW activity", e);
            }
        }

    }

    public static ArrayAdapter<String> createAdapter(Context context, SparseIntArray dataArray) {
        // Passes -1 as the selected id, so no row is highlighted unless the array contains key -1.
        return createSelectableAdapter(context, dataArray, -1);
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // postRotate turns around the origin, and createBitmap then sizes the result to fit the
        // rotated content. For example, 90 degrees turns a 400x300 bitmap into 300x400.
        matrix.postRotate(degree);
        Bitmap rotated = null;
        try {
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        } catch (OutOfMemoryError e) {

        }
        // On OutOfMemoryError the original is returned unrotated. createBitmap can also return the
        // source itself, for example for 0 degrees on an immutable bitmap, so the source is
        // recycled only when a different bitmap came back. After a successful rotation the input
        // must not be used again.
        if (rotated == null) {
            rotated = bitmap;
        }
        if (bitmap != rotated) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static ArrayAdapter<String> createSelectableAdapter(Context context,
        SparseIntArray dataArray, final int selectAppId) {
        // SparseIntArray keeps keys sorted in ascending order. Keys go into appIds, and values
        // (string resource ids) are added below in the same index order, so position i shows the
        // label for key i and getItemId(i) returns that key.
        final int count = dataArray.size();
        final int[] appIds = new int[count];
        for (int i = 0; i < count; i++) {
            appIds[i] = dataArray.keyAt(i);
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1) {
            @Override
            public long getItemId(int position) {
                return appIds[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // Selection is matched by key, not by position. The selected row uses
                // mxColorDanger and every other row black. Both branches set a color, so a
                // recycled convertView never keeps the previous row's color.
                if (selectAppId == getItemId(position)) {
                    textView.setTextColor(
                            BinderAppManager.getColor2(R.color.mxColorDanger));
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        for (int i = 0; i < count; i++) {
            int resId = dataArray.valueAt(i);
            adapter.add(context.getString(resId));
        }
        return adapter;
    }

    public static void saveBitmapAsPng(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            // Writes a PNG, for which the quality value of 100 is ignored because the format is
            // lossless. A missing directory or unwritable file is logged and the method returns
            // silently, so callers cannot tell success from failure.
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // The bitmap is recycled in finally on every path, successful or not, so the caller
            // gives it up by calling this method.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static String formatDuration(long duration) {
        // Milliseconds are truncated to whole seconds and split into parts. For example, 3725000
        // ms gives s = 3725, then h = 1 and s = 125, then m = 2 and s = 5, printing "01:02:05".
        // 125000 ms gives h = 0 and prints "02:05". Minutes stay below 60 because hours are
        // removed first; hours have no upper bound.
        long h = 0, m = 0, s = duration / 1000;
        if (s >= 3600) {
            h = s / 3600;
            s = s - h * 3600;
        } else {
            h = 0;
        }
        if (s >= 60) {
            m = s / 60;
            s = s - m * 60;
        } else {
            m = 0;
        }
        return formatHms(h, m, s);
    }

    public static void saveBitmapToPath(Bitmap bitmap, String pngPath) {
        FileOutputStream out = null;
        try {
            // Same as saveBitmapAsPng, but the target is a path string. The bitmap is always
            // recycled and errors are only logged.
            out = new FileOutputStream(pngPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static String formatHms(long h, long m, long s) {
        // Hours appear only when positive, so 0 h 2 m 5 s prints "02:05". %02d pads but never
        // truncates, so 100 hours prints "100:00:00". String.format here uses the default locale,
        // which decides the digit characters.
        if (h > 0) {
            return String.format("%02d:%02d:%02d", h, m, s);
        }
        return String.format("%02d:%02d", m, s);
    }

    public static StateListDrawable createPressedSelector(Drawable normal, Drawable pressed) {
        StateListDrawable bg = new StateListDrawable();

        // StateListDrawable picks the first entry whose state set matches, and the empty set
        // matches every state. The pressed entry must therefore be added before the default one.
        bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // default
        bg.addState(new int[]{}, normal);

        return bg;
    }

    public static String formatTimestamp(long timestamp) {
        return RelativeDateFormatter.formatDayAndTimeFull(timestamp, false, false);
    }

    public static ColorStateList createPressedColorList(Context context, int defId,
            int pressedId) {
        // Follows the same first-match rule: the pressed state comes first and the empty default
        // last, and the color array must keep that order. The arguments are color resource ids,
        // not color values.
        return new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_pressed}, new int[] {}},
                new int[] {context.getResources().getColor(pressedId),
                        context.getResources().getColor(defId)});
    }

    public static String formatDate(Context context, long timestamp) {
        Time targetTime = new Time();
        targetTime.set(timestamp);
        Time now = new Time();
        now.setToNow();
        // The year is shown only when the timestamp falls in a different calendar year from now.
        // Dates are abbreviated, and no time is shown.
        int flag =
                (targetTime.year != now.year)
                        ? (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_ABBREV_ALL)
                        : (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        return DateUtils.formatDateTime(context, timestamp, flag);
    }

    public static void showAlertDialog(Context context, int titleResId, int messageResId,
            int positiveResId, DialogInterface.OnClickListener positiveListener, int negativeResId,
            DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(context);

        // A zero resource id leaves that part out; for example, 0 for negativeResId gives a
        // one-button dialog. cancelable controls whether the back key can dismiss it.
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        if (positiveResId != 0) {
            builder.setPositiveButton(positiveResId, positiveListener);
        }
        if (negativeResId != 0) {
            builder.setNegativeButton(negativeResId, negativeListener);
        }

        builder.setCancelable(cancelable);
        builder.show();
    }

    public static String formatTimeOfDay(Context context, long timestamp) {
        // Always shows date, year and time. The 12- or 24-hour style follows the user's system
        // setting through getTimeFormatFlag.
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL
                | AppUtils.getTimeFormatFlag(context);
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    public static void showSimpleAlertDialog(Context context, String title, String message,
            int positiveResId, DialogInterface.OnClickListener positiveListener,
            int negativeResId, DialogInterface.OnClickListener negativeListener) {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(context);

        // Null or empty strings are omitted, and cancelable stays at the builder's default.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (positiveResId != 0) {
            builder.setPositiveButton(positiveResId, positiveListener);
        }
        if (negativeResId != 0) {
            builder.setNegativeButton(negativeResId, negativeListener);
        }

        builder.show();
    }

    public static String formatRelativeDateTime(Context context, long timestamp) {
        // Uses three tiers. Today gives the time only. Yesterday or tomorrow gives
        // getRelativeDateTimeString at day resolution, which phrases the day relative to now and
        // adds the time. Anything else gives the full date, year and time. NO_NOON and NO_MIDNIGHT
        // keep those hours as digits rather than words.
        if (DateUtils.isToday(timestamp)) {
            return DateUtils.formatDateTime(context, timestamp,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
                            | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT
                            | DateUtils.FORMAT_ABBREV_ALL);
        } else if (isYesterday(timestamp) || isTomorrow(timestamp)) {
            return DateUtils
                    .getRelativeDateTimeString(context, timestamp, DateUtils.DAY_IN_MILLIS,
                            DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                    .toString();

        } else {
            return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON
                    | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL);
        }
    }

    public static void showNetworkErrorDialog(Context context, boolean noNetwork,
            DialogInterface.OnClickListener retryListener,
            DialogInterface.OnClickListener dismissListener) {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(context);

        String title;
        String message;
        // noNetwork picks between the no-connection text and the generic failure text. The dialog
        // is not cancelable, so it closes only through Retry or Dismiss.
        if (noNetwork) {
            title = context.getString(R.string.No_Internet_Connection);
            message =
                    context.getString(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            title = context.getString(R.string.Something_went_wrong);
            message = context.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.Dismiss, dismissListener)
                .setPositiveButton(R.string.Retry, retryListener)
                .setCancelable(false).show();
    }


    public static void showDatePicker(Fragment fragment, DatePickerDialog dateDlg, String tag) {
        if (fragment == null) {
            Log.w(TAG, "showDatePickerDlg: invalid fragment!");
            return;
        }
        // The dialog is checked against the platform DialogFragment first, and that kind is shown
        // with the activity's platform FragmentManager.
        if (dateDlg instanceof DialogFragment) {
            // android.app.DialogFragment
            dateDlg.show(fragment.getActivity().getFragmentManager(), tag);
        } else {
            // androidx.fragment.app.DialogFragment
            try {
                // The androidx DialogFragment class and its show(FragmentManager, String) method
                // are looked up by name through reflection. show is then invoked with the manager
                // the fragment belongs to. If the class is missing or the call fails, the error is
                // printed and nothing is shown; a dialog of another type is only logged.
                Class clazz = Class.forName("androidx.fragment.app.DialogFragment");
                if (clazz.isInstance(dateDlg)) {
                    Method m = clazz.getDeclaredMethod("show",
                            Class.forName("androidx.fragment.app.FragmentManager"), String.class);
                    m.invoke(dateDlg, fragment.getFragmentManager(), tag);
                } else {
                    Log.w(TAG, "showDatePickerDlg: unknown class={}", dateDlg);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public static String formatDateShort(long timestamp) {
        return RelativeDateFormatter.formatSmartDateWithWord(timestamp, false);
    }


    public static String formatSmartDateTime(Context context, long timestamp, boolean includeDate) {
        // Picks the coarsest useful field. Another year shows date and year, another day this year
        // shows the date, and today shows the time. includeDate forces both time and date on top
        // of that. For example, a timestamp from earlier today prints only the time with
        // includeDate false, and date plus time with includeDate true.
        int flags = DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON
                | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL;
        Time targetTime = new Time();
        targetTime.set(timestamp);

        Time now = new Time();
        now.setToNow();

        if (targetTime.year != now.year) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        } else if (targetTime.yearDay != now.yearDay) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }

        if (includeDate) {
            flags |= (DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
        }

        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    public static void showNoInternetDialog(Context context, DialogInterface.OnClickListener dialogListener) {
        // Shows one Dismiss button wired to the given listener and no negative button, because of
        // the 0. The dialog is not cancelable.
        AppUtils.showAlertDialog(context,
                R.string.No_Internet_Connection,
                R.string.Please_try_again_once_you_have_a_network_connection,
                R.string.Dismiss,
                dialogListener,
                0,
                null, false);
    }

    public static PopupWindow createCloseSignMenu(Activity activity,
            View.OnClickListener onClickListener) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the popup window supplies the container. The last
        // constructor argument makes the popup focusable, so it receives key input such as back.
        View view = inflater.inflate(R.layout.close_sign_view_menu, null);
        PopupWindow menu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        Button close_sign_later = (Button) view.findViewById(R.id.btn_close_and_sign_later);
        Button close_sign_declined = (Button) view.findViewById(R.id.btn_close_and_decline_to_sign);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);

        // All three buttons share one listener, which must tell them apart by view id.
        close_sign_later.setOnClickListener(onClickListener);
        close_sign_declined.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);

        // A PopupWindow needs a non-null background drawable to handle back presses and outside
        // touches on older platforms. A transparent one keeps the layout's own look.
        menu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Dims the whole activity window to half alpha as soon as the menu is built, before it is
        // shown. Nothing here restores it or shows the popup, so the caller must show the popup
        // and call setWindowAlpha(activity, 1f) when it closes.
        AppUtils.setWindowAlpha(activity, 0.5f);

        return menu;
    }

    public static void showNoInternetAlert(Context context, MXAlertDialog.AlertCallback cb) {
        MXAlertDialog.showAlertWithTitle(context, context.getString(R.string.No_Internet_Connection),
                context.getString(R.string.Please_try_again_once_you_have_a_network_connection), R.string.OK, cb);
    }

    /**
     * Callback that checkNetworkWithRetry invokes, posted through a Handler, when the user taps
     * Retry.
     */
    public interface RetryCallback {

        void onRetry();
    }

    /**
     * Save annotation image into storage, return stored path if success and null if failed.
     *
     * @param context context
     * @param data intent data from pickup activity
     * @return saved file's path
     */
    public static String saveAnnotationImage(Context context, Intent data) {

        InputStream inputStream = null;
        FileOutputStream fs = null;
        try {
            // data.getData() is the content URI returned by the picker. The stream is decoded by
            // ImageUtils.decodeBitmap with 1024 and 768 as the target width and height.
            inputStream = context.getContentResolver().openInputStream(data.getData());
            // save the input image data to PNG on local disk.
            int w = 1024;
            int h = 768;

            Bitmap bitmap = ImageUtils.decodeBitmap(inputStream, w, h, false);

            // null here means the picked data could not be decoded as an image, and the method
            // returns null.
            if (bitmap == null) {
                Log.w(TAG, "getPathForAnnotationImage: cannot decode as bitmap!");
                // something went wrong when creating bitmap.
                return null;
            }
            // A random UUID names the file, so repeated saves get distinct names in the storage
            // directory.
            String localPath =
                    BinderAppManager.getStorageDir() + "/" + UUID.randomUUID().toString() + ".png";
            fs = new FileOutputStream(localPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
            fs.flush();
            bitmap.recycle();
            return localPath;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error when pick image", e);
        } catch (IOException e) {
            Log.e(TAG, "Error when pick image", e);
        } finally {
            // Both streams are closed on every path, and failures to close are ignored. A decode
            // or write error is logged, and the method returns null.
            try {
                if (fs != null) {
                    fs.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static void setAdjustResizeInput(Activity activity) {
        if (activity != null) {
            // ADJUST_RESIZE shrinks the window so content stays above the keyboard, and
            // STATE_VISIBLE asks for the keyboard when the window gains focus. A null activity is
            // ignored.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public static int getTimeFormatFlag(Context context) {
        // Follows the user's 12/24-hour system setting. The result is meant to be OR-ed into
        // DateUtils format flags, as formatTimeOfDay does.
        return DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
    }

    public static void showKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not coming directly from the user. The view
            // normally needs focus for the keyboard to appear.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static int getVersionCode(Context context, int defValue) {
        try {
            // Reads this app's own package, for which a lookup normally succeeds; defValue is
            // returned only when NameNotFoundException is thrown.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return defValue;
        }
    }

    public static void showSomethingWentWrongDialog(Context context, DialogInterface.OnClickListener dialogListener) {
        // Shows the generic failure text with a single OK button, not cancelable.
        AppUtils.showAlertDialog(context,
                R.string.Something_went_wrong,
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                R.string.OK,
                dialogListener,
                0,
                null, false);
    }

    public static String getVersionName(Context context, String defValue) {
        try {
            // versionName can be null when the manifest sets none. defValue is returned only on
            // the exception, not for a null name.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return defValue;
        }
    }

    public static void showSomethingWentWrongAlert(Context context, MXAlertDialog.AlertCallback cb) {
        MXAlertDialog.showAlertWithTitle(context, context.getString(R.string.Something_went_wrong),
                context.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue), R.string.OK, cb);
    }

    public static String getWeekdayName(int weekdayOfWeek) {
        // in range [Calendar#SUNDAY .. Calendar#SATURDAY]
        if (weekdayOfWeek < Calendar.SUNDAY || weekdayOfWeek > Calendar.SATURDAY) {
            return null;
        }
        DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        return symbols.getWeekdays()[weekdayOfWeek];
    }

    public static void showTimePickerDialog(Fragment fragment, TimePickerDialog dialog, String tag) {
        if (fragment == null) {
            Log.w(TAG, "showTimePickerDlg: invalid fragment!");
            return;
        }
        // Uses the same platform-then-androidx dispatch as showDatePicker, here for the time
        // picker.
        if (dialog instanceof DialogFragment) {
            // android.app.DialogFragment
            dialog.show(fragment.getActivity().getFragmentManager(), tag);
        } else {
            // androidx.fragment.app.DialogFragment
            try {
                Class clazz = Class.forName("androidx.fragment.app.DialogFragment");
                if (clazz.isInstance(dialog)) {
                    Method m = clazz.getDeclaredMethod("show",
                            Class.forName("androidx.fragment.app.FragmentManager"), String.class);
                    m.invoke(dialog, fragment.getFragmentManager(), tag);
                } else {
                    Log.w(TAG, "showTimePickerDlg: unknown class={}", dialog);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getSize reports the display area in pixels for the current rotation, which can exclude
        // system bars. The array is {width, height}.
        wm.getDefaultDisplay().getSize(point);
        return new int[]{point.x, point.y};
    }

    public static void showFileErrorDialog(final Context context, final int errorCode, final String filePath) {
        // Codes 150, 160 and 170 share the upload-limit alert, passed the user's cloud maximum
        // from UsageLimitUtils. 2040 and 2050 each show a message alert, and any other code gives
        // a short toast.
        switch (errorCode) {
            case 150:
            case 160:
            case 170:
                BinderAppManager.getInstance().showUploadLimitAlert(UsageLimitUtils.getUserCloudMax());
                break;
            case 2040:
                MXAlertDialog.showAlert(context, context.getString(R.string.malware_detected), null);
                break;
            case 2050:
                MXAlertDialog.showAlert(context, context.getString(R.string.file_not_support), null);
                break;
            default:
                Toast.makeText(context, R.string.Unable_to_access_files, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public static boolean hasTelephony(Context context) {
        // Reports whether the device declares the telephony feature; Wi-Fi-only tablets report
        // false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static Drawable tintDrawable(Drawable drawable, @ColorInt int tint) {
        if (drawable == null) {
            return null;
        }
        // wrap lets DrawableCompat apply tints on every API level. mutate gives this drawable its
        // own state, so the tint does not spread to other drawables loaded from the same resource.
        // Callers must use the returned drawable, not the original.
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, tint);
        return drawable;
    }

    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            Log.d(TAG, "hideSoftKeyboard()");
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves open a keyboard that was forced with SHOW_FORCED. The view's
            // window token identifies the window, so the view must be attached.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static Drawable tintDrawableWithList(Drawable drawable, ColorStateList tints) {
        if (drawable == null) {
            return null;
        }
        // Works like tintDrawable but takes a state-dependent ColorStateList and skips mutate(),
        // so the tint list goes onto the drawable's state as given.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, tints);
        return drawable;
    }

    /**
     * Records in the server log that this fragment's screen is shown.
     */
    public static void trackFragment(Fragment fragment) {
        // The fragment's simple class name serves as the screen name. A null fragment throws
        // NullPointerException.
        MXTracer.outputServerLog("Screen", fragment.getClass().getSimpleName());
    }
}
