/*
 * Links the Android application to the session SDK and the meeting SDK through one lazily created
 * singleton. Static helpers read resources, strings and preferences through the stored Application
 * and throw until one is set, while getContext prefers the currently tracked activity. initialize2
 * sets up fonts, folders, native crash logging, the foreground listener, the proxy manager and the
 * meet controller. initInternalSdk then registers this object as the SDK's listener and builds the
 * SDK config from the server provider and the current proxy. The callbacks keep proxy state, the
 * last user id, dialogs and EventBus events in step, and cleanup2 either tears the SDK down so
 * setup can rerun or clears only the user's state.
 */
package com.belrazo.binder.ui.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.FontRequestEmojiCompatConfig;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.FontRequest;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.core.storage.StorageManager;
import com.belrazo.binder.core.sync.SyncManager;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.RemoteNotificationService2;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.FileZipper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.TimeUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.core.CoreStateCallback;
import com.belrazo.meetsdk.network.MeetProxyManager;
import com.belrazo.meetsdk.network.MeetSdkController;
import com.belrazo.meetsdk.session.MeetSessionFactory;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXNativeCrashLogger;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import dalvik.system.BaseDexClassLoader;
import org.apache.commons.io.FileUtils;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * App-wide singleton that links the Android application to the session SDK and the meeting SDK.
 * Call setBizServerFactory() and then initialize2() or initialize(), then initInternalSdk(). It
 * receives the SDK's user, group, storage and connection callbacks.
 */
public class BinderAppManager implements
        ApiClient.StorageListener,
        ApiClient.GroupStateListener,
        ApiClient.StateListener,
        ApiClient.ConnectionListener,
        MeetSdkController.Callback {
    private static final String TAG = "BinderAppManager";

    /**
     * Set at the end of initInternalSdk and cleared by cleanup2(true). It blocks a second SDK
     * initialization, and while it is false updateProxyConfig does nothing.
     */
    private boolean sdkInitialized = false;
    /**
     * True while the proxy credential dialog is up, so repeated PROXY_PASSWD disconnects don't
     * stack dialogs. Both dialog callbacks reset it.
     */
    private boolean authDialogShowing = false;
    /**
     * These two fields throttle the proxy warning. The count advances on each proxy-type
     * disconnect that is not a password request. The warning fires once when the count reaches
     * five, then stays off until a connect, a network change or a non-proxy disconnect re-arms it.
     */
    private boolean proxyWarningPending = true;
    private int proxyRetryCount = 0;
    private EventHandler eventHandler;
    private MemoryTrimmer memoryTrimmer;
    private BizServerFactory bizServerFactory;

    private UserBinder binderModel;
    private Application application;
    private ReadyChecker readyChecker;
    private UiCallback uiCallback;

    private ApiClient.GroupStateListener userGroupListener;
    /**
     * Public and mutable; getUserGroupIds returns this same list object, not a copy.
     */
    public List<String> userGroupIds = new ArrayList<>();

    private String environmentName;
    private String clientName;
    private String appFolder;

    /**
     * Set by initialize2 once its setup is done and cleared by cleanup2(true). isInitialized and
     * the foreground listener read it.
     */
    private boolean appInitialized;
    private boolean userInteractionEnabled;
    private List<Uri> uploadUris;

    /**
     * volatile so the double-checked locking in getInstance cannot publish a partly constructed
     * object to another thread.
     */
    private static volatile BinderAppManager instance;
    
    /**
     * Explicit override for getCurrentActivity. The two synchronized static methods read and write
     * it under the class lock.
     */
    private static Activity currentActivity;

    /**
     * Id of the last user the SDK reported. It is filled from SessionManager on user state changes
     * or from the last_user preferences by readUserIdFromLocal2, and is cleared only by
     * clearLastUserId.
     */
    private static String lastUserId;

    private MeetSdkController meetController;
    /**
     * Keeps initialize2 from adding a second foreground listener when it runs again after
     * cleanup2(true).
     */
    private boolean foregroundListenerAdded;
    /**
     * Recomputed from the detail code on every ONLINE state and cleared by cleanup2(true).
     */
    private boolean forceUpgrading;
    private CoreStateCallback coreCallback;

    private AppSettings session;

    private VersionFactory versionFactory;

    /**
     * Fallback directory for getPicturesDir when the SDK reports no storage directory; set in
     * initialize2.
     */
    private File cacheDir;

    private ActivityNavigator.Launcher appUiHandler;

    /**
     * Holds at most one deferred action. Each updateProxyConfig call replaces it, and the next
     * CONNECTED state runs it and then clears it.
     */
    private PendingAction pendingAction = null;

    private interface PendingAction {
        void run();
    }

    /**
     * Host hook that the foreground listener calls when the app comes back to the foreground in a
     * different process from the one that went to the background.
     */
    public interface MemoryTrimmer {
        void trimMemory();
    }

    public interface ReadyChecker {
        boolean isTimedOut();
    }

    /**
     * The unsynchronized null test keeps later calls lock-free. The second test inside the lock
     * stops two threads that both saw null from creating two instances.
     */
    public static BinderAppManager getInstance() {
        if (instance == null) {
            synchronized (BinderAppManager.class) {
                if (instance == null) {
                    instance = new BinderAppManager();
                }
            }
        }

        return instance;
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable2(int id) {
        // Both instance and application must be set, by initialize2() or setApplication(). The
        // static helpers below use the same guard.
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        // Uses the theme-less deprecated getDrawable, so the drawable resolves against the
        // application resources rather than an activity theme.
        return instance.application.getResources().getDrawable(id);
    }

    public static Drawable getDrawable(int id) {
        return getDrawable2(id);
    }

    public static int getInteger2(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        return instance.application.getResources().getInteger(id);
    }

    public static synchronized void setCurrentActivity(Activity currentActivity) {
        BinderAppManager.currentActivity = currentActivity;
    }

    @SuppressWarnings("deprecation")
    public static String getLanguage2() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        // The context comes from getContext, so a tracked activity's configuration wins over the
        // application's. The result is the language code of the deprecated primary locale, such as
        // "en".
        Context context = getContext();
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        return lang;
    }

    public static String getUserId() {
        return lastUserId;
    }

    private void showProxyWarning() {
        // The warning is shown only while the app is in the foreground. The empty dismiss callback
        // leaves the throttling state to the caller, which has already updated it.
        if (application != null && ForegroundTracker.init(application).isForeground()) {
            MXAlertDialog.showAlert(getAppContext(), getLocalizedString(R.string.proxy_connection_warning), R.string.OK, new MXAlertDialog.AlertCallback() {
                @Override
                public void onDismiss() {

                }
            });
        }
    }

    public static String getString2(int id) {
        // Unlike getLocalizedString, this returns the raw resource text without branding, resolved
        // through getContext so an activity's locale applies.
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        return getContext().getString(id);
    }

    public static String getString(int id) {
        return getString2(id);
    }

    public static String getResString(int id) {
        return getString(id);
    }


    /**
     * Starts the notification service with the START_NOTIFICATION action.
     *
     * @param context The context that starts the service.
     * @param IntentServiceClassName class name of the app's push intent service, may be empty
     * @param baseDomain base domain; if empty, the https and wss domains are passed instead
     */
    public static void startRemoteService2(Context context, String IntentServiceClassName,
                                           String baseDomain, String httpsDomain, String wssDomain) {
        // With no context the service is not started and the call only logs.
        if (context == null) {
            Log.e(TAG, "startRemoteService(), please call initialize() first!");
            return;
        }

        Log.d(TAG, "startRemoteService()");
        Intent intent = new Intent(context, RemoteNotificationService2.class);
        intent.setAction("belrazo.intent.action.START_NOTIFICATION");

        if (!StringUtils.isEmpty(IntentServiceClassName)) {
            intent.putExtra("belrazo.push.intentservice", IntentServiceClassName);
        }

        // A base domain replaces the two explicit domains. When it is set, the https and wss
        // extras are not added; when it is empty, both are added even if they are themselves null.
        if (!StringUtils.isEmpty(baseDomain)) {
            intent.putExtra("belrazo.push.base_domain", baseDomain);
        } else {
            intent.putExtra("belrazo.push.https_domain", httpsDomain);
            intent.putExtra("belrazo.push.wss_domain", wssDomain);
        }

        // On Android 8.0 and later this is a foreground-service start, so
        // RemoteNotificationService2 has to call startForeground soon after starting. On older
        // releases it is a plain startService.
        ContextCompat.startForegroundService(context, intent);
    }

    public static String getPackageName() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        return instance.application.getPackageName();
    }

    @SuppressWarnings("deprecation")
    private void uploadCrashLogs2() {
        Context context = application;
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Crash files are uploaded only over Wi-Fi. Without it they stay in the app data folder
        // for a later call.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi == null || !wifi.isConnected()) {
            return;
        }

        // Copying and uploading run off the main thread. initInternalSdk calls this only after
        // SessionManager.initialize, so uploadCrashFile goes to an initialized session.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                boolean isNativeCrash = false;
                boolean isJavaCrash = false;

                // This is the folder initialize2 gives MXNativeCrashLogger. listFiles returns null
                // if the folder is missing or unreadable, and the task then ends.
                File crashLogFolder = new File(getAppDataFolder());
                File[] files = crashLogFolder.listFiles();
                if (files == null) {
                    return null;
                }
                File logFile = new File(crashLogFolder, "lastlogs.zip");
                try {
                    File file;
                    for (File f : files) {
                        String name = f.getName();

                        // A name containing ".dmp" anywhere counts as a native dump and one
                        // containing "lastcrash.exception" as a Java crash. Both flags are
                        // recomputed for each file, and all other files are left alone.
                        isNativeCrash = name.indexOf(".dmp") != -1;
                        isJavaCrash = name.indexOf("lastcrash.exception") != -1;

                        if (isNativeCrash || isJavaCrash) {
                            File crashLogFile = null;
                            StringBuffer crashDumpFileName = new StringBuffer();
                            // The upload name grows as android.xeshare.<version>, then
                            // -native.<device> for native dumps, then .crash.<timestamp>, and the
                            // file gets .exception. A Java crash therefore becomes
                            // android.xeshare.<version>.crash.<timestamp>.exception.
                            crashDumpFileName.append("android.xeshare.")
                                    .append(AppUtils.getVersionName(application, ""));

                            if (isNativeCrash) {
                                crashDumpFileName.append("-native");

                                String originalDeviceInfo = String.format("%s/%s", android.os.Build.VERSION.RELEASE,
                                        Build.MODEL);
                                Log.i(TAG, "originalDeviceInfo={}", originalDeviceInfo);

                                // base64 url encoded
                                String encodedDeviceInfo = new String(Base64.encode(originalDeviceInfo.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
                                Log.i(TAG, "encodedDeviceInfo={}", encodedDeviceInfo);
                                crashDumpFileName.append(".").append(encodedDeviceInfo);

                                // The native path also appends the device line to a crash.log
                                // beside the dump; that log is zipped and uploaded further down.
                                crashLogFile = new File(f.getParent(), "crash.log");
                                if (crashLogFile.exists()) {
                                    FileUtils.writeStringToFile(crashLogFile,
                                            String.format("\r\n(Device: %s/%s)", android.os.Build.VERSION.RELEASE, Build.MODEL),"utf-8",true);
                                }
                            }

                            crashDumpFileName.append(".crash.").append(currentTimestamp());
                            file = new File(getStorageDir(), String.format("%s.exception", crashDumpFileName));

                            // Any earlier file with the same name in the storage directory is
                            // removed before the copy.
                            if (file.exists()) {
                                file.delete();
                            }
                            Log.v(TAG, "uploadCrashLogs(), stack trace file: {}", file.getAbsolutePath());
                            FileUtils.copyFile(f, file);
                            SessionManager.getInstance().uploadCrashFile(file.getAbsolutePath());
                            // The source crash file is deleted only after its copy has been handed
                            // to uploadCrashFile. An IOException in copyFile skips this delete, so
                            // the file stays for the next scan.
                            f.delete();

                            // For a Java crash, lastlogs.zip is copied to <name>.zip and uploaded.
                            // The zip itself stays in place, so every Java crash found in the same
                            // scan sends it again.
                            if (logFile.exists() && isJavaCrash) {
                                Log.v(TAG, "upload all logs");
                                file = new File(getStorageDir(), String.format("%s.zip", crashDumpFileName));
                                Log.v(TAG, "uploadCrashLogs(), log file: {}", file.getAbsolutePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                FileUtils.copyFile(logFile, file);
                                SessionManager.getInstance().uploadCrashFile(file.getAbsolutePath());
                            }

                            if (crashLogFile != null  && crashLogFile.exists() && isNativeCrash) {
                                Log.v(TAG, "upload all logs");
                                file = new File(getStorageDir(), String.format("%s.zip", crashDumpFileName));
                                Log.v(TAG, "uploadCrashLogs(), log file: {}", file.getAbsolutePath());
                                // For a native crash, crash.log is zipped into <name>.zip and then
                                // force-deleted, so a later dump does not carry the old log.
                                if (!file.exists()) {
                                    file.createNewFile();
                                }

                                FileZipper.zipFiles(new File[]{crashLogFile}, file);
                                FileUtils.forceDelete(crashLogFile);
                                SessionManager.getInstance().uploadCrashFile(file.getAbsolutePath());
                            }

                        }
                    }
                } catch (IOException e) {
                    // Any IOException ends the whole scan. Files the loop has not reached yet stay
                    // in the folder for the next call.
                    e.printStackTrace();
                }

                return null;
            }
        };
        asyncTask.execute();
    }

    public static String getPicturesDir() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        File dir;
        // Prefers the SDK storage directory and falls back to the app cache directory. It returns
        // null when the chosen directory does not exist, and creates the pictures subfolder on
        // demand.
        String storage = getStorageDir();
        if (StringUtils.isEmpty(storage)) {
            dir = instance.cacheDir;
        } else {
            dir = new File(storage);
        }

        if (dir != null && dir.exists()) {
            File pictures = new File(dir, "pictures");
            if (!pictures.exists()) {
                pictures.mkdirs();
            }

            return pictures.getAbsolutePath();
        }

        return null;
    }

    public static void writeUserIdToLocal2(Context context, String userId) {
        if (context == null) {
            Log.w(TAG, "writeUserIdToLocal(), no context!");
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("last_user",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // A null or empty id leaves the stored value untouched. commit writes synchronously, so a
        // read right after sees the new id.
        if (!StringUtils.isEmpty(userId)) {
            editor.putString("userId", userId);
            editor.commit();
        }
    }

    public static SharedPreferences getPreferences(String name, int mode) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        return instance.application.getSharedPreferences(name, mode);
    }

    public static SharedPreferences getAppSharedPreferences(String name, int mode) {
        return getPreferences(name, mode);
    }

    public static String getQuantityString2(int id, int quantity, Object... formatArgs) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        // The quantity picks the plural form for getContext's locale; in English, 1 selects "one"
        // and 2 selects "other". The format args fill the chosen text.
        return getContext().getResources().getQuantityString(id, quantity, formatArgs);
    }

    public static Context getContext() {
        // Lookup order: the activity ActivityTracker reports, then getCurrentActivity (which
        // prefers an explicitly set activity), then the application. Unlike the other static
        // helpers, it has no initialize guard of its own.
        ContextWrapper context = ActivityTracker.getInstance().getCurrentActivity();

        if (context == null) {
            context = getCurrentActivity();
        }
        if (context == null) {
            return instance.application;
        }

        return context;
    }

    public static String getLocalizedString(int key) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        // The text passes through ThemeManager.applyBranding before it is returned, unlike
        // getString2.
        return ThemeManager.getInstance().applyBranding(getContext().getString(key));
    }

    public static String getFormattedString(int key, Object... formatArgs) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        return ThemeManager.getInstance().applyBranding(getContext().getString(key, formatArgs));
    }

    public static String formatString(int key, Object... formatArgs) {
        return getFormattedString(key, formatArgs);
    }

    public static String getString(int key, Object... formatArgs) {
        return getFormattedString(key, formatArgs);
    }

    public static String getStorageDir() {
        // Delegates to SessionManager, so the result depends on the session SDK. getPicturesDir
        // treats an empty result as no storage.
        return SessionManager.getInstance().getStorageDir();
    }

    /**
     * The activity set through setCurrentActivity(), else the app's current (resumed) activity.
     */
    public static synchronized Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity : ActivityTracker.getInstance().getCurrentActivity();
    }

    private String buildAppName() {
        // Builds product/7.2.3/clientType/model/release/Android. Without a BizServerFactory the
        // product and client parts are empty, giving /7.2.3//<model>/<release>/Android.
        // initInternalSdk passes the result both to SessionManager.setAppName and to the SDK
        // config.
        StringBuffer sb = new StringBuffer();
        if (bizServerFactory != null)
            sb.append(bizServerFactory.getProvider().getProductName());
        sb.append("/");
        sb.append("7.2.3");
        sb.append("/");
        if (bizServerFactory != null)
            sb.append(bizServerFactory.getProvider().getClientType());
        sb.append("/");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.VERSION.RELEASE);
        sb.append("/");
        sb.append("Android");
        return sb.toString();
    }

    /**
     * Initializes EmojiCompat with downloadable fonts
     */
    private static void initEmojiCompat(Context context) {
        // Asks the downloadable font provider named by the two package strings for the emoji font,
        // checked against the certificate resource array. setReplaceAll makes EmojiCompat draw
        // every emoji with that font, not only those the system lacks.
        final FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);
        EmojiCompat.Config builder = new FontRequestEmojiCompatConfig(context, fontRequest);
        builder.setReplaceAll(true);
        // Only a load failure already reported when init returns leads to a reset with the same
        // config.
        if(EmojiCompat.init(builder).getLoadState() == EmojiCompat.LOAD_STATE_FAILED)
            EmojiCompat.reset(builder);
    }

    /**
     * Is Binder inited or not
     *
     * @return true if inited, otherwise false
     */
    public static boolean isInitialized() {
        // True only once initialize2 has finished; cleanup2(true) makes it false again.
        return instance != null && instance.appInitialized;
    }

    private static void clearLastUser(Context context) {
        SharedPreferences pref = context.getSharedPreferences("last_user",
                Context.MODE_PRIVATE);
        // Removes every key in last_user asynchronously. The static lastUserId is left as it is.
        pref.edit().clear().apply();
    }

    private String findNativeLibraryDir() {
        // Finds the directory that holds the mxisdkcore library through the class loader, so the
        // SDK gets the directory the library is really loaded from. Returns null when the loader
        // cannot find it.
        String path = findLibraryPath("mxisdkcore");
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.getParent();
    }

    private void postSyncEvent() {
        // Posts ActionPayload code 167 on the default EventBus. updateProxyConfig defers this
        // until the next successful connection.
        ActionPayload payload = new ActionPayload(167);
        EventBus.getDefault().post(payload);
    }

    private String findLibraryPath(String name) {
        ClassLoader classLoader = application.getClassLoader();
        // Only BaseDexClassLoader offers findLibrary. With any other loader the result is null and
        // initInternalSdk falls back to ApplicationInfo.nativeLibraryDir.
        if (classLoader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) classLoader).findLibrary(name);
        }
        return null;
    }

    private void authenticateProxy(String name, String pass) {

        // 空字符串不算！
        if (MeetProxyManager.getInstance().getProxy() == null
                || StringUtils.isEmpty(MeetProxyManager.getInstance().getProxy().proxy)) {
            return;
        }

        // Credentials are stored only when a proxy host is configured. updateProxyConfig then
        // sends them to the SDK; before the SDK is initialized it does nothing, and
        // initInternalSdk reads them from MeetProxyManager instead.
        MeetProxyManager.getInstance().setCredentials(name, pass);

        // after changing the proxy correctly, push to server side
        updateProxyConfig();
    }

    public static void readUserIdFromLocal2(Context context) {
        if (context == null) {
            Log.w(TAG, "readUserIdFromLocal(), no context!");
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("last_user",
                Context.MODE_PRIVATE);
        if (pref != null) {
            // Overwrites lastUserId even with null when nothing is stored.
            lastUserId = pref.getString("userId", null);
            Log.i(TAG, "readUserIdFromLocal(), lastUserId={}", lastUserId);
        }
    }

    public static void readUserIdFromLocal(Context context) {
        readUserIdFromLocal2(context);
    }

    public static String getAppLabel() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        return instance.application.getApplicationInfo().loadLabel(
                instance.application.getPackageManager()).toString();
    }

    /**
     * Pushes the current proxy settings to the SDK and schedules a sync for the next connection.
     */
    private void updateProxyConfig() {
        // Before initInternalSdk finishes there is no SDK to update. initInternalSdk copies the
        // proxy into its own config instead.
        if (!sdkInitialized) {
            return;
        }

        // A proxy with an empty host counts as no proxy, and the SDK proxy config is cleared with
        // null.
        if (MeetProxyManager.getInstance().getProxy() != null
                && !StringUtils.isEmpty(MeetProxyManager.getInstance().getProxy().proxy)) {
            NetworkProxy proxy = MeetProxyManager.getInstance().getProxy();
            BinderSdkProxyConfig config = new BinderSdkProxyConfig();
            config.proxy = proxy.proxy;
            config.port = proxy.port;
            config.name = proxy.name;
            config.pass = proxy.pass;
            config.httpEnabled = proxy.httpEnabled;
            config.httpsEnabled = proxy.httpsEnabled;
            config.socket5Enabled = proxy.socket5Enabled;
            config.authentication = proxy.authorization;
            SessionManager.getInstance().setProxyConfig(config);
        } else {
            SessionManager.getInstance().setProxyConfig(null);
        }

        // The sync event is posted only after the SDK reconnects with the new settings. A second
        // call before that replaces the action rather than queueing another.
        pendingAction = new PendingAction() {
            @Override
            public void run() {
                postSyncEvent();
            }
        };
    }

    public static void clearLastUserId() {
        lastUserId = null;
    }

    @SuppressWarnings("deprecation")
    public static int getColor2(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getColor(id);
    }

    public static int getColor(int id) {
        return getColor2(id);
    }

    /**
     * Get the url of the server provider
     *
     * @return the url
     */
    public String getDomainUrl() {
        return bizServerFactory != null ? bizServerFactory.getProvider().getDomainUrl() : null;
    }

    /**
     * set the UI callback
     *
     * @param uiCallback
     */
    public void setUiCallback(UiCallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    /**
     * Sets the UI launcher.
     *
     * @param launcher the launcher
     */
    public void setMeetLauncher(ActivityNavigator.Launcher launcher) {
        this.appUiHandler = launcher;
    }

    public String getClientLabel() {
        // Falls back to the package name and caches it in clientName, so getClientName returns the
        // same base. For example, com.example.app becomes com.example.app(HIGH).
        if (StringUtils.isEmpty(clientName)) {
            clientName = application.getPackageName();
        }
        return clientName + "(HIGH)";
    }

    public void setUploadUris(List<Uri> uris) {
        uploadUris = uris;
    }

    public void setLogSink(LogSink logSink) {

    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setBinderModel(UserBinder model) {
        binderModel = model;
    }

    public void setCurrentBinder(UserBinder model) {
        setBinderModel(model);
    }

    public void setReadyChecker(ReadyChecker readyChecker) {
        this.readyChecker = readyChecker;
    }

    public void setSessionTimeoutChecker(ReadyChecker readyChecker) {
        setReadyChecker(readyChecker);
    }

    public void setEnvironmentName(String env) {
        environmentName = env;
    }

    public void setUserInteractionEnabled(boolean enabled) {
        // Stores and logs only a real change. isUserInteractionActive also counts a running
        // meeting as active.
        if (userInteractionEnabled != enabled) {
            Log.d(TAG, "setUserInteractionEnabled: enabled={}", enabled);
            userInteractionEnabled = enabled;
        }
    }

    public UiCallback getUiCallback() {
        return uiCallback;
    }

    public String getClientName() {
        if (StringUtils.isEmpty(clientName)) {
            clientName = application.getPackageName();
        }

        return clientName;
    }

    /**
     * When proxy needs passwords, display password request dialogs
     */
    public void showAuthorizationDialog() {

        if (authDialogShowing) {
            Log.i(TAG, "showAuthorizationDialog, The pass dialog is already showing up!");
            return;
        }

        // 空字符串不算！
        if (MeetProxyManager.getInstance().getProxy() == null
                || StringUtils.isEmpty(MeetProxyManager.getInstance().getProxy().proxy)) {
            Log.e(TAG, "Proxy needs authorization but proxy info is null!");
            return;
        }

        // Inflated with a null parent because the dialog supplies the container.
        View proxy = LayoutInflater.from(getAppContext()).inflate(
                R.layout.fragment_userpass, null);

        final EditText passwordEdt = (EditText) proxy.findViewById(R.id.edt_password);
        final EditText usernameEdt = (EditText) proxy.findViewById(R.id.edt_user_name);
        TextView serverAddr = (TextView) proxy.findViewById(R.id.tv_comment);
        // Shows the proxy host and port through the x_colon_x string, so the user sees which proxy
        // is asking for credentials.
        serverAddr.setText(getFormattedString(R.string.x_colon_x,
                MeetProxyManager.getInstance().getProxy().proxy, MeetProxyManager.getInstance().getProxy().port));

        // text password input
        passwordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        MXAlertDialog.showCustomViewDialog(getAppContext(),
                getLocalizedString(R.string.proxy_authorization), proxy,
                R.string.Done,
                new MXAlertDialog.ConfirmCallback() {

                    @Override
                    public void onPositive() {
                        AppUtils.hideKeyboard(getAppContext(), passwordEdt);

                        // The entered pair goes to authenticateProxy, which stores it and pushes
                        // it to the SDK. Empty fields are passed as empty strings.
                        String pass = passwordEdt.getText().toString();
                        String user = usernameEdt.getText().toString();
                        authenticateProxy(user, pass);
                        authDialogShowing = false;

                    }

                    @Override
                    public void onDismiss() {
                        AppUtils.hideKeyboard(getAppContext(), passwordEdt);
                        authDialogShowing = false;
                    }
                });
        // Set right after the show call; onPositive and onDismiss both clear it, so only one
        // credential dialog is up at a time.
        authDialogShowing = true;
    }

    public MemoryTrimmer getMemoryTrimmer() {
        return memoryTrimmer;
    }

    public void showFileTooLargeAlert(long sizeLimits) {
        // The alert needs an activity window, so nothing is shown when getContext falls back to
        // the application.
        if (getContext() instanceof Activity) {
            String size = FileUtils2.formatSize(sizeLimits);
            MXAlertDialog.showAlert(getContext(), getFormattedString(R.string.We_dont_accept_files_larger_than, size,""), R.string.OK, null);
        }
    }

    public List<Uri> getUploadUris() {
        return uploadUris;
    }

    public void showUploadLimitAlert(long sizeLimits) {
        if (getContext() instanceof Activity) {
            String size = FileUtils2.formatSize(sizeLimits);
            MXAlertDialog.showAlert(getContext(), getFormattedString(R.string.You_have_reached_the_limit_on_upload_size_allowed_for_this_account, size), R.string.OK, null);
        }
    }

    public UserBinder getBinderModel() {
        return binderModel;
    }

    public AppSettings getSession() {
        return session;
    }

    /**
     * Sets the host's settings: its push session and the launcher of the flows it adds to the
     * attach menus.
     */
    public void setSession(AppSettings session) {
        this.session = session;
    }

    public void writeOrgBranding(String key, String value) {
        if (application == null) {
            Log.w(TAG, "writeOrgBrandingToLocal(), mApplication is null!");
            return;
        }

        Log.i(TAG, "writeOrgBrandingToLocal() called with: key = {}, value = {}",
                key, value);

        // Written to the org_branding preferences with apply, so the write is asynchronous.
        // readOrgBranding reads the same file.
        SharedPreferences pref = application.getSharedPreferences("org_branding",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public List<String> getUserGroupIds() {
        return userGroupIds;
    }

    public ReadyChecker getReadyChecker() {
        return readyChecker;
    }

    public String getDialInUrl() {
        // Appends /dial-in to the provider's domain URL.
        return getDomainUrl() + "/dial-in";
    }

    @Override
    public void onNetworkChanged() {
        NetworkProxy oldProxy = MeetProxyManager.getInstance().getProxy();
        MeetProxyManager.getInstance().reload();
        NetworkProxy newProxy = MeetProxyManager.getInstance().getProxy();

        if (oldProxy == null && newProxy == null) {
            return;
        }

        if (oldProxy != null && newProxy != null
                && StringUtils.equals(oldProxy.proxy + oldProxy.port, newProxy.proxy + newProxy.port)) {
            return;
        }

        // A changed proxy is pushed to the SDK and the warning throttle is re-armed, so the new
        // proxy gets its own five-failure allowance.
        updateProxyConfig();
        proxyWarningPending = true;
        proxyRetryCount = 0;
    }

    public URL getPoliciesUrl() {
        URL policiesUrl = null;
        try {
            // If the joined text is not a valid URL, the exception is logged and null is returned.
            policiesUrl = new URL(getDomainUrl() + "/policies");
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return policiesUrl;
    }

    @Override
    public void onNetworkStateChanged(int code, String message) {
        // Nothing happens without a registered network-state listener. Code 160 reports a
        // disconnect with the current time and posts event 190, and code 170 reports a reconnect
        // and posts event 191. Other codes are ignored.
        if (BinderSettings.getNetworkState() != null) {
            if (code == 160) {
                BinderSettings.getNetworkState().onDisconnected(message, TimeUtils.now());
                ActionPayload payload = new ActionPayload(190);
                EventBus.getDefault().post(payload);
            } else if (code == 170) {
                BinderSettings.getNetworkState().onConnected();
                ActionPayload payload = new ActionPayload(191);
                EventBus.getDefault().post(payload);
            }
        }
    }

    public static Context getAppContext() {
        // Returns the application itself, never the current activity, unlike getContext.
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        return instance.application;
    }

    private static String currentTimestamp() {
        // Month-day-year with dots between the time fields, so the text fits in a file name
        // without colons.
        return DateFormatUtils.format(new Date(), "MM-dd-yyyy.HH.mm.ss");
    }

    public static int getDimensionPixelSize2(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getDimensionPixelSize(id);
    }

    public static int getDimensionPixelSize(int id) {
        return getDimensionPixelSize2(id);
    }

    @Override
    public void onUserStateChanged(ApiClient.UserState userState, int detailCode) {
        Log.i(TAG, "onUserStateChanged(), userState={}", userState);
        // A null state skips both blocks.
        if (userState != null) {
            // Every state except NONE refreshes lastUserId from the SDK and saves it. NONE
            // releases the session and runs the user-level cleanup, which also clears the
            // last_user preferences.
            if (userState != ApiClient.UserState.NONE) {
                Log.e("onUserStateChanged", "User State changes:" + userState);
                // On ONLINE the SDK is notified first, then the meet session factory, the host's
                // BinderSession if one is set, and SyncManager.
                if (userState == ApiClient.UserState.ONLINE) {
                    SessionManager.getInstance().notifyOnline(null);
                }
                lastUserId = SessionManager.getInstance().getUserId();
                if (userState == ApiClient.UserState.ONLINE) {
                    MeetSessionFactory.getInstance().onUserOnline();
                    AppSettings settings = getSession();
                    if (settings != null) {
                        BinderSession session = settings.getBinderSession();
                        if (session != null) {
                            session.start();
                        }
                    }
                    SyncManager.onUserOnline();
                }
                BinderAppManager.writeUserIdToLocal2(application, lastUserId);
            } else {
                SessionManager.getInstance().release();
                cleanup(false);
            }
        }

        if (userState == ApiClient.UserState.ONLINE) {
            Log.i(TAG, "onUserStateChanged: detailCode={}", detailCode);
            // detail code 10 means a forced upgrade is required
            forceUpgrading = (detailCode == 10);
            // detail code 11 means the core is upgrading the user's data
            SessionManager.getInstance().setUpgrading(detailCode == 11);
            // Every ONLINE state sends the update check as a local broadcast, after forceUpgrading
            // is set, so receivers can read isForceUpgrading right away.
            Intent intent = new Intent("com.belrazo.action.ACTION_CHECK_UPDATE");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            Log.i(TAG, "onUserStateChanged: mIsForceUpgrading={}", forceUpgrading);
        }
    }

    @Override
    public void onConnectionStateChanged(ApiClient.ConnectionState state, ApiClient.ConnectionInfo info, ApiClient.ConnectionErrorType errorType) {
        if (state == ApiClient.ConnectionState.CONNECTED) {
            // Each successful connection runs the deferred proxy action once and re-arms the proxy
            // warning.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
            proxyWarningPending = true;
            proxyRetryCount = 0;
        } else if (state == ApiClient.ConnectionState.DISCONNECTED) {
            Log.e(TAG, "connection disconnected and errorType:errorReason=" + errorType + ":" + info);
            if (errorType == ApiClient.ConnectionErrorType.ERROR_TYPE_PROXY) {
                // A password request opens the credential dialog instead of counting toward the
                // warning.
                if (info == ApiClient.ConnectionInfo.PROXY_PASSWD) {
                    showAuthorizationDialog();
                } else {
                    // Starting from zero, five proxy failures take the count to 5. The sixth shows
                    // the warning, resets the count and disarms the warning, and the increment
                    // below leaves the count at 1.
                    if (proxyWarningPending && proxyRetryCount == 5) {
                        showProxyWarning();
                        proxyRetryCount = 0;
                        proxyWarningPending = false;
                    }
                    proxyRetryCount++;
                }
            } else {
                // we have lost connection, re-enable the proxy warning
                proxyRetryCount = 0;
                proxyWarningPending = true;
            }
        }
    }

    public String getAppUiHandlerEnv() {
        return environmentName;
    }

    @Override
    public void onGroupStateChanged(String orgId, String orgName) {
        // Only non-empty org ids and names are passed on to the group listener.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(orgName)) {
            Log.e(TAG, "onUserGroupStatesChanged(), orgId or orgName is empty");
            return;
        }

        if (userGroupListener != null) {
            userGroupListener.onGroupStateChanged(orgId, orgName);
        }
    }

    public ActivityNavigator.Launcher getAppUiHandler() {
        return appUiHandler;
    }

    /**
     * Initializes the internal SDK without a certificate config.
     */
    public void init() {
        initInternalSdk(null);
    }

    /**
     * Initializes the internal SDK.
     *
     * @param certConfig the certificate config, may be null
     */
    public void initInternalSdk(BinderSdkCertConfig certConfig) {
        Log.i(TAG, "initInternalSDK: begin");
        Log.i(TAG, "initInternalSDK: mBizServerFactory={}, mISDKInitialized={}, mAppFolder={}",
                bizServerFactory,
                sdkInitialized,
                appFolder);
        // Runs once per SDK lifetime and needs a BizServerFactory. cleanup(true) clears the flag
        // so it can run again. getAppContext() below throws if no application has been set.
        if (bizServerFactory != null
                && !sdkInitialized) {
            // This object becomes the state, group, storage and connection listener before
            // SessionManager.initialize, so callbacks raised during initialization reach it.
            SessionManager.getInstance().setStateListener(this);

            SessionManager.getInstance().setGroupStateListener(this);

            SessionManager.getInstance().setStorageListener(this);

            SessionManager.getInstance().setConnectionListener(this);

            SessionManager.getInstance().setCoreStateCallback(coreCallback);

            // getAppContext returns the stored application, so AppEventListener is tied to it
            // rather than to an activity.
            SessionManager.getInstance().setEventListener(new AppEventListener(getAppContext()));

            SessionManager.setAppName(buildAppName());

            BinderSdkConfig config = new BinderSdkConfig();
            config.appName = buildAppName();
            config.cachePath = appFolder;
            BizServerProvider serverProvider = bizServerFactory.getProvider();
            config.domainUrl = serverProvider.getDomainUrl();
            config.domainWss = serverProvider.getDomainWss();
            config.domainEmail = serverProvider.getDomainEmail();
            // Multiple-account support follows the site-name setting that AppUtils reads from the
            // application.
            config.enableMultipleAccountSupport = AppUtils.isSiteNameEnabled(application);

            // The directory the class loader resolves mxisdkcore from is preferred.
            // ApplicationInfo.nativeLibraryDir is used when the loader cannot find the library.
            config.nativeLibraryDir = findNativeLibraryDir();
            if (config.nativeLibraryDir == null) {
                config.nativeLibraryDir = application.getApplicationInfo().nativeLibraryDir;
            }

            config.certConfig = certConfig;
            // Android N added the locale list, whose first entry is the primary language. Older
            // releases have only the single deprecated locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.language = application.getResources().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                config.language = application.getResources().getConfiguration().locale.getLanguage();
            }
            Log.d(TAG, "language = " + config.language);

            // The proxy goes into the initial config because updateProxyConfig does nothing until
            // sdkInitialized is set below.
            if (MeetProxyManager.getInstance().getProxy() != null
                    && !StringUtils.isEmpty(MeetProxyManager.getInstance().getProxy().proxy)) {
                NetworkProxy proxy = MeetProxyManager.getInstance().getProxy();
                config.hasProxy = true;
                config.proxyConfig = new BinderSdkProxyConfig();
                config.proxyConfig.authentication = proxy.authorization;
                config.proxyConfig.httpEnabled = proxy.httpEnabled;
                config.proxyConfig.httpsEnabled = proxy.httpsEnabled;
                config.proxyConfig.socket5Enabled = proxy.socket5Enabled;
                config.proxyConfig.name = proxy.name;
                config.proxyConfig.pass = proxy.pass;
                config.proxyConfig.proxy = proxy.proxy;
                config.proxyConfig.port = proxy.port;
            }

            SessionManager.getInstance().initialize(application, config);

            MXTracer.setLogLevel(MXLogLevel.Info);
            // Crash upload starts only after SessionManager.initialize because it hands its files
            // to SessionManager.uploadCrashFile.
            uploadCrashLogs2();

            ThemeManager.getInstance().onSdkInitialized();

            CoreSdk.getInstance().init( application, config.domainUrl);
            // Set last, so if an earlier step throws, the flag stays false and the guard above
            // does not block a later call.
            sdkInitialized = true;
        }
        Log.i(TAG, "initInternalSDK: end");
    }

    public void initialize3() {
        // Requires a prior setApplication and hands that application to initialize2.
        if (application == null) {
            throw new IllegalStateException("You must call setApplication() first!");
        }
        initialize2(application);
    }

    public void initialize() {
        initialize3();
    }

    public void initialize2(Application app) {
        // A repeated call is ignored until cleanup2(true) clears appInitialized.
        if (appInitialized) {
            Log.w(TAG, "application delegate is already initialized!");
            return;
        }

        Log.i(TAG, "initialize() begin");
        // The application is stored before the factory check. A call that returns early still
        // enables the static helpers but leaves appInitialized false, so it can be repeated after
        // setBizServerFactory.
        application = app;

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ProximaNova-Reg.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        if (bizServerFactory == null) {
            Log.e(TAG, "initialize: no BizServerFactory implementation!");
            return;
        }

        // The folder has to exist before MXNativeCrashLogger and getAppDataFolder use it further
        // down.
        if (appFolder == null) {
            createAppDataFolder(app);
        }

        cacheDir = application.getCacheDir();

        ThemeManager.getInstance().initialize();

        try {
            // A failure in LiveMeetManager.init is only printed, and initialization continues.
            LiveMeetManager.init(app);
        } catch (Exception  e) {
            e.printStackTrace();
        }

        // Native crash dumps go into the app data folder, which uploadCrashLogs2 later scans for
        // .dmp files.
        MXNativeCrashLogger.initializeLogger(getAppContext(), getAppDataFolder());

        if (!foregroundListenerAdded) ForegroundTracker.initialize(app).addListener(new ForegroundTracker.ForegroundListener() {
            @Override
            public void onBackground() {
                Log.i(TAG, "onBecameBackground");
                // Going to the background drops the SDK connection unless a meeting is running, so
                // a call is not cut off. onEnterBackground is sent either way.
                if (appInitialized) {
                    if (!LiveMeetManager.isMeetInProgress()) {
                        SessionManager.getInstance().disconnect();
                    } else {
                        Log.w(TAG, "onBecameBackground: meet in progress!");
                    }

                    SessionManager.getInstance().onEnterBackground();
                }

                // The pid and a flag are saved so onForeground can tell whether the process was
                // killed and recreated while in the background.
                int pid = Process.myPid();
                SharedPreferences.Editor spEditor = getAppContext().getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE).edit();
                spEditor.putInt("key_trim_memory_pud", pid);
                spEditor.putBoolean("key_trim_memory", true);
                spEditor.commit();
            }

            @Override
            public void onForeground(Activity activity) {
                Log.i(TAG, "onBecameForeground");
                if (appInitialized) {
                    SessionManager.getInstance().onEnterForeground();
                }

                // The check runs only for a logged-in user. For example, pid 4321 saved on
                // background and 5678 on return means a new process, so the host's MemoryTrimmer
                // runs.
                if (SessionManager.getInstance().isLoggedIn()) {
                    int pid = Process.myPid();
                    SharedPreferences sp = getAppContext().getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE);
                    boolean trimMemory = sp.getBoolean("key_trim_memory", false);
                    if (trimMemory) {
                        int oldPid = sp.getInt("key_trim_memory_pud", 0);
                        Log.d(TAG, "onBecameForeground oldPid:{} newPid:{}", oldPid, pid);
                        // the process was recreated while in background
                        if (oldPid != pid && BinderAppManager.getInstance().getMemoryTrimmer() != null) {
                            BinderAppManager.getInstance().getMemoryTrimmer().trimMemory();
                        }
                    }
                    // The markers are reset so the next return to the foreground does not trim
                    // again.
                    SharedPreferences.Editor spEditor = sp.edit();
                    spEditor.putInt("key_trim_memory_pud", 0);
                    spEditor.putBoolean("key_trim_memory", false);
                    spEditor.commit();
                }
            }
        });
        foregroundListenerAdded = true;

        // The proxy manager is set up with the localized Encoder string, then reload reads the
        // current proxy settings that initInternalSdk later copies.
        MeetProxyManager.getInstance().init("https://www.service.example", getLocalizedString(R.string.Encoder));
        MeetProxyManager.getInstance().reload();

        // The meet controller is created and started only once, with this object as its callback.
        if (meetController == null) {
            meetController = MeetSdkController.create(application, this);
            meetController.start();
        }

        ActivityTracker.getInstance().init(app);
        ActivityTracker.getInstance().register();

        // appInitialized becomes true before EmojiCompat starts, so the foreground listener
        // already treats the app as initialized.
        appInitialized = true;
        initEmojiCompat(application);
        Log.i(TAG, "initialize() end");
    }

    public boolean isForceUpgrading() {
        return forceUpgrading;
    }

    public boolean isForeground() {
        // Without an application the app is reported as being in the foreground.
        if (application != null) {
            return ForegroundTracker.init(application).isForeground();
        }
        return true;
    }

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * Releases the core SDK instance if {@code delete} is true, otherwise cleans up the user session.
     */
    public void cleanup2(boolean delete) {
        Log.i(TAG, "cleanup: releaseCoreSdkInstance={}", delete);
        // delete=true resets the three flags so initialize2 and initInternalSdk can run again,
        // then releases the profile interactor, CoreSdk and SessionManager. delete=false keeps the
        // SDK and clears the user's proxy, theme, sync, storage and meet state. It also posts
        // event 170, stops the host's BinderSession and clears the last_user preferences.
        if (delete) {
            appInitialized = false;
            sdkInitialized = false;
            forceUpgrading = false;
            InteractorFactory.getInstance().makeMyProfileInteractor().release();
            CoreSdk.getInstance().release();
            SessionManager.getInstance().cleanup();
        } else {
            MeetProxyManager.getInstance().clear();
            postStopEvent();
            ThemeManager.getInstance().clear();
            SyncManager.getInstance().reset();
            StorageManager.getInstance().clear();
            MeetSessionFactory.getInstance().cleanup();
            AppSettings settings = getSession();
            if (settings != null) {
                BinderSession session = settings.getBinderSession();
                if (session != null) {
                    session.stop();
                }
            }
            clearLastUser(application);
        }
    }

    public void cleanup(boolean delete) {
        cleanup2(delete);
    }

    public boolean isUserInteractionActive() {
        // A running meeting counts as active even when the flag is off.
        return userInteractionEnabled || LiveMeetManager.isMeetInProgress();
    }

    public boolean isInteractionBlocked() {
        return isUserInteractionActive();
    }

    public void createAppDataFolder2(Context context) {
        // The folder is <filesDir>/binder.data. The mkdirs result is not checked, so the path is
        // stored either way.
        File file = new File(context.getFilesDir(), "binder.data");
        if (!file.exists()) {
            file.mkdirs();
        }
        appFolder = file.getAbsolutePath();
    }

    public void createAppDataFolder(Context context) {
        createAppDataFolder2(context);
    }

    public void postStopEvent() {
        ActionPayload payload = new ActionPayload(170);
        EventBus.getDefault().post(payload);
    }

    public String getAppDataFolder() {
        // Set by createAppDataFolder(), which initialize2() calls when the folder is not yet
        // known.
        if (appFolder == null) {
            throw new IllegalStateException("Please call createAppDataFolder() first!");
        }

        return appFolder;
    }

    public String readOrgBranding(String key) {
        if (application == null) {
            Log.w(TAG, "readOrgBrandingToLocal(), mApplication is null!");
            return null;
        }

        Log.i(TAG, "readOrgBrandingFromLocal() called with: key = {}", key);

        // Returns null when there is no application or the key was never written.
        SharedPreferences pref = application.getSharedPreferences("org_branding",
                Context.MODE_PRIVATE);
        if (pref != null) {
            String value = pref.getString(key, null);
            Log.i(TAG, "readOrgBrandingFromLocal({}) = {}", key, value);
            return value;
        }

        return null;

    }

    public Application getApplication() {
        return instance.application;
    }

    public BizServerFactory getBizServerFactory() {
        return bizServerFactory;
    }

    /**
     * Also gives the feature flags their context: initInternalSdk reads a flag before CoreSdk.init
     * would set it.
     */
    public void setApplication2(Application app) {
        application = app;
        FeatureFlags.getInstance().setContext(app);
    }

    public void setApplication(Application app) {
        setApplication2(app);
    }

    public void setBizServerFactory(BizServerFactory factory) {
        // Set this before initialize2, which returns early without a factory, and before
        // initInternalSdk, which does nothing without one.
        bizServerFactory = factory;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setUiEventHandler(EventHandler eventHandler) {
        setEventHandler(eventHandler);
    }

    public void setCoreCallback(CoreStateCallback callback) {
        this.coreCallback = callback;
    }

    @Override
    public void onSdkEvent(Bundle bundle) {
    }

    /**
     * The notification channel the app creates for its normal notifications.
     */
    public String getNotificationChannelID() {
        return application.getString(R.string.notification_channel_id);
    }

    /**
     * The channel of the heads-up notifications (incoming calls), next to the normal one.
     */
    public String getHighPriorityNotificationChannelID() {
        // For example, a channel id of messages gives messages(HIGH).
        return getNotificationChannelID() + "(HIGH)";
    }

    public void setVersionFactory(VersionFactory versionFactory) {
        this.versionFactory = versionFactory;
    }

    @Override
    public void onCloudStorageLimitExceeded(int detailCode, String message) {
        Log.w(TAG, "onCloudStorageLimitExceeded: detailCode={}, message={}", detailCode, message);
        // The server's message is shown as it is, and only when an activity can host the dialog.
        if (getContext() instanceof Activity) {
            MXAlertDialog.showAlert(getContext(), message, R.string.OK, null);
        }
    }

    @Override
    public void onMonthlyUploadLimitExceeded(Bundle data) {
        // Bundle.getLong gives 0 when the key is missing, and that 0 is then formatted as the
        // limit.
        showUploadLimitAlert(data.getLong("monthly_upload_max"));
    }

}
