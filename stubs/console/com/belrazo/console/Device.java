package com.belrazo.console;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Interpolator;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.isdk.core.BackendWebServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone: runs the app under Robolectric as a device starts it (Robolectric creates
 * the Application named in the manifest; boot() launches the launcher activity and gives it window
 * focus), then plays the part of the system for what the app asks: it launches the activities the
 * app starts (launch modes, clear-top/clear-task flags, results), finishes them, and lets the clock
 * run while the user reads the screen. It offers what a user does (tap, type, back, open a link,
 * receive a push, wait) and shows the screen (the visible views of the top activity and of any
 * dialog or popup above it: id, class, text, enabled/checked; PNG with native graphics). The app's
 * server (moxo_base_domain, https://belrazo.localhost:8443) is the web stand-in BackendWebServer, served
 * over HTTPS on that port with a certificate made for this machine (keytool) that the JVM trusts.
 * Used by DeviceConsole and by the job tests.
 */
public final class Device implements AutoCloseable {
    /** Simulated time a user takes to read the screen before the next command. */
    private static final long THINK_MS = 2000;
    private static final long STEP_MS = 100;

    private enum State { RESUMED, PAUSED, STOPPED }

    /** One activity of the task, with what started it. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent startIntent;
        Activity caller;
        int requestCode;
        State state;
    }

    /**
     * The phone has Google Play services (as the app requires for push): GoogleApiAvailability
     * reports success (a shadow named in src/test/resources/robolectric.properties, as the
     * Application is made before the phone boots).
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The phone's microphone: a recording the app stops is in its output file (an MPEG-4 audio file, 4 bytes a
     * millisecond), as long as from its start to its stop, the duration the phone's media framework reads of it through
     * its descriptor (MediaMetadataRetriever). A shadow named in src/test/resources/robolectric.properties.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /** The first box of an MPEG-4 audio file (ftyp M4A). */
        private static final byte[] M4A = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0};
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            long millis = SystemClock.uptimeMillis() - started;
            byte[] recording = Arrays.copyOf(M4A, M4A.length + (int) millis * 4);
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(recording);
            } catch (IOException e) {
                throw new IllegalStateException("stop failed", e);
            }
            DataSource.setFileDescriptorTransform(Microphone::read);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("m4a " + recording.length),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }

        /** What the media framework reads through a descriptor: a recording by its length, else as Robolectric does. */
        private static String read(FileDescriptor fd, long offset) {
            try {
                FileChannel file = new FileInputStream(fd).getChannel();
                ByteBuffer head = ByteBuffer.allocate(M4A.length);
                file.read(head, offset);
                if (Arrays.equals(head.array(), M4A)) {
                    return "m4a " + (file.size() - offset);
                }
            } catch (IOException e) {
                // not a file: as Robolectric reads it
            }
            return ReflectionHelpers.<DataSource.FileDescriptorTransform>getStaticField(DataSource.class,
                    "DEFAULT_FD_TRANSFORM").toString(fd, offset);
        }
    }

    /**
     * The phone's geocoder (a shadow named in src/test/resources/robolectric.properties): the phone's one geocoding
     * service, whichever Geocoder asks it. It knows the places given to the phone (place): around a location it finds
     * the nearest first, and by a name those whose name or address holds it.
     */
    @Implements(Geocoder.class)
    public static class Places {
        private static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            List<Address> nearest = new ArrayList<>(PLACES);
            nearest.sort(java.util.Comparator.comparingDouble(place -> {
                float[] metres = new float[1];
                Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
                return metres[0];
            }));
            return new ArrayList<>(nearest.subList(0, Math.min(max, nearest.size())));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES) {
                String words = (place.getFeatureName() + " " + place.getAddressLine(0)).toLowerCase();
                if (found.size() < max && words.contains(name.toLowerCase())) {
                    found.add(place);
                }
            }
            return found;
        }
    }

    /** A phone app's read-only provider: it starts, has no type of its own, and takes no insert, delete or update. */
    abstract static class Provider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's contacts: Dana Lee, whose vCard any contact Uri reads. */
    public static class Contacts extends Provider {
        static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dana Lee\r\nTEL:+12025550199\r\nEND:VCARD\r\n";

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            android.database.MatrixCursor row = new android.database.MatrixCursor(
                    new String[]{"_id", "lookup", "display_name"});
            row.addRow(new Object[]{1, "dana", "Dana Lee"});
            return row;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                java.io.File card = java.io.File.createTempFile("contact", ".vcf");
                java.nio.file.Files.write(card.toPath(), VCARD.getBytes("UTF-8"));
                return android.os.ParcelFileDescriptor.open(card, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.toString());
            }
        }
    }

    /**
     * The phone's key-frame interpolator (android.graphics.Interpolator, native code that legacy
     * graphics leave out: a fading scroll bar never ended and asked for frames without end): the
     * values go straight from key frame to key frame and stay at the last one.
     */
    @Implements(Interpolator.class)
    public static class KeyFrames {
        private final Map<Integer, Integer> times = new TreeMap<>();
        private final Map<Integer, float[]> frames = new HashMap<>();

        @Implementation
        protected void setKeyFrame(int index, int msec, float[] values, float[] blend) {
            times.put(index, msec);
            frames.put(index, values.clone());
        }

        @Implementation
        protected Interpolator.Result timeToValues(int msec, float[] values) {
            Integer from = null;
            for (Map.Entry<Integer, Integer> frame : times.entrySet()) {
                if (msec < frame.getValue()) {
                    float part = from == null ? 1 : (msec - times.get(from)) / (float) (frame.getValue() - times.get(from));
                    for (int i = 0; values != null && i < values.length; i++) {
                        float start = from == null ? 0 : frames.get(from)[i];
                        values[i] = start + (frames.get(frame.getKey())[i] - start) * part;
                    }
                    return from == null ? Interpolator.Result.FREEZE_START : Interpolator.Result.NORMAL;
                }
                from = frame.getKey();
            }
            for (int i = 0; from != null && values != null && i < values.length; i++) {
                values[i] = frames.get(from)[i];
            }
            return Interpolator.Result.FREEZE_END;
        }
    }

    /** The run-time permissions (the user grants them at a prompt); the others the manifest asks are granted at install. */
    private static final Set<String> RUNTIME = new HashSet<>(Arrays.asList("READ_CALENDAR", "WRITE_CALENDAR", "CAMERA",
            "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION",
            "ACCESS_BACKGROUND_LOCATION", "RECORD_AUDIO", "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE",
            "ANSWER_PHONE_CALLS", "READ_CALL_LOG", "WRITE_CALL_LOG", "BODY_SENSORS", "SEND_SMS", "RECEIVE_SMS", "READ_SMS",
            "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO",
            "BLUETOOTH_CONNECT", "BLUETOOTH_SCAN", "BLUETOOTH_ADVERTISE", "NEARBY_WIFI_DEVICES", "POST_NOTIFICATIONS",
            "ACTIVITY_RECOGNITION"));

    /** The permissions the user refuses at the next prompt that asks them. */
    private static final Set<String> REFUSING = new HashSet<>();

    private final List<Screen> stack = new ArrayList<>();
    private final List<Intent> elsewhere = new ArrayList<>();
    /** The screen that waits for another app's answer (a picked file), and its request code. */
    private Activity waiting;
    private int waitingCode;
    private Application app;
    private File outDir;
    private boolean nativeGraphics;
    private int shot;
    private Toast lastToast;
    private final Set<Notification> notified = new HashSet<>();
    private Service messagingService;
    /** The app's services that run, by class name; those started (not only bound); who is bound to which. */
    private final Map<String, Service> services = new HashMap<>();
    private final Set<Service> startedServices = new HashSet<>();
    private final Map<ServiceConnection, Service> connections = new HashMap<>();
    /** The SurfaceViews whose surface the window system made. */
    private final Set<SurfaceView> surfaces = new HashSet<>();
    private boolean binding;
    private int startId;
    private final PrintStream out;
    private BackendWebServer backend;
    private final List<HttpsServer> servers = new ArrayList<>();

    private Device(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
    }

    /**
     * The device after the app started: the launcher activity is on top and has window focus.
     */
    public static Device boot(PrintStream out) throws Exception {
        Device device = new Device(RuntimeEnvironment.getApplication(), out);
        device.outDir = new File(System.getProperty("console.out", "target/console"));
        device.outDir.mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(device.outDir, "log.txt")), true, "UTF-8");
        device.nativeGraphics = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
        // the phone shows the app's windows (with legacy graphics Robolectric reports them hidden)
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        trustConsoleCertificate();
        // the phone's clock reads the time of day, for the framework as for the app (Robolectric's starts near 1970)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the phone's cameras: a back one and a front one
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // the phone's geocoder knows no place yet
        Places.PLACES.clear();
        // and a microphone, and telephony (it is a phone: an earpiece besides the speaker)
        shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // the phone's media engine plays any sound the app hands it (one second long)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // and a mail app takes mailto: links
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        install(device, "com.example.mail.Compose", mailto);
        // and a files app lets the user pick a file for the app
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.addDataType("*/*");
        install(device, "com.example.files.Picker", pick);
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // and a browser opens web links
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        install(device, "com.example.browser.Browser", web);
        // and a dialer takes tel: numbers
        IntentFilter tel = new IntentFilter(Intent.ACTION_DIAL);
        tel.addCategory(Intent.CATEGORY_DEFAULT);
        tel.addDataScheme("tel");
        install(device, "com.example.dialer.Dial", tel);
        // and a messages app, the default one for SMS, takes text shared to it
        IntentFilter sms = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        install(device, "com.example.messages.Compose", sms);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.messages");
        // and a contacts app lets the user pick a contact of the phone's contacts provider
        IntentFilter pickContact = new IntentFilter(Intent.ACTION_PICK);
        pickContact.addCategory(Intent.CATEGORY_DEFAULT);
        pickContact.addDataScheme("content");
        pickContact.addDataAuthority("com.android.contacts", null);
        install(device, "com.example.contacts.Picker", pickContact);
        // and its editor takes a new contact the app fills in (its insert)
        IntentFilter insertContact = new IntentFilter(Intent.ACTION_INSERT);
        insertContact.addCategory(Intent.CATEGORY_DEFAULT);
        insertContact.addDataType(android.provider.ContactsContract.RawContacts.CONTENT_TYPE);
        insertContact.addDataType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
        install(device, "com.example.contacts.Editor", insertContact);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // and the system's share sheet takes what an app shares (the chooser the app starts)
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        install(device, "com.android.intentresolver.ChooserActivity", chooser);
        // and a video player, the phone's own, plays videos (it comes before the app's viewer of any file)
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        video.addCategory(Intent.CATEGORY_DEFAULT);
        video.addDataType("video/*");
        video.setPriority(1);
        install(device, "com.example.player.Player", video);
        // the app's install-time permissions of its manifest are granted
        for (String name : declaredPermissions()) {
            if (!RUNTIME.contains(name.substring(name.lastIndexOf('.') + 1))) {
                shadowOf(device.app).grantPermissions(name);
            }
        }
        device.startServer();
        device.runServices();
        Intent launcher = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        if (launcher == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        try {
            device.launch(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
            device.settle(THINK_MS);
        } catch (Exception | Error e) {
            device.close();
            throw e;
        }
        return device;
    }

    /** Switches the phone off: the app's screens go, the server stops. */
    @Override
    public void close() {
        for (Screen screen : stack) {
            screen.activity.finish();
        }
        try {
            reap();
        } catch (RuntimeException e) {
            out.println("closing: " + e);
        }
        for (HttpsServer server : servers) {
            server.stop(0);
        }
        if (backend != null) {
            backend.stop();
        }
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        // Robolectric sets the clock back for the next test: the framework's animation clock forgets the phone's time
        ReflectionHelpers.<ThreadLocal<?>>getStaticField(AnimationUtils.class, "sAnimationState").remove();
    }

    public Application getApplication() {
        return app;
    }

    /** What the app handed to other apps (the phone's mail app), oldest first. */
    public List<Intent> elsewhere() {
        return elsewhere;
    }

    /** The activity on top of the task; null on the home screen. */
    public Activity top() {
        Screen top = top0();
        return top == null || top.state == State.STOPPED ? null : top.activity;
    }

    // ---- what a user does; each lets the user's reading time pass afterwards ----

    public void tap(String key) throws Exception {
        View view = find(key);
        if (view == null) {
            view = swipeTo(key);
        }
        if (view == null) {
            // a screen still on its way (a slow start): the user waits for it
            settle(THINK_MS);
            view = find(key);
        }
        if (view == null) {
            throw new IllegalStateException("no view '" + key + "' on the screen\n" + screen());
        }
        tap(view, key);
        settle(THINK_MS);
    }

    /** Presses and holds the view (a row's context menu or actions). */
    public void longPress(String key) throws Exception {
        longPress(key, 0);
    }

    /**
     * Presses and holds the view the long-press time and the given time more: a row's context menu or actions; a view
     * that takes no long click (it reads the finger itself) gets the finger's down, the time held, then its up.
     */
    public void longPress(String key, long millis) throws Exception {
        View found = find(key);
        View view = found;
        while (view != null && !view.isLongClickable() && !(view.getParent() instanceof AbsListView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null && found == null) {
            throw new IllegalStateException("nothing to hold at '" + key + "'\n" + screen());
        }
        if (!reaches(view == null ? found : view)) {
            return;
        } else if (view == null) {
            hold(found, ViewConfiguration.getLongPressTimeout() + millis);
        } else if (!view.isLongClickable() && view.getParent() instanceof AbsListView) {
            // a list's row: the list's item long press (its OnItemLongClickListener, else the row's context menu)
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "performLongPress",
                    ReflectionHelpers.ClassParameter.from(View.class, view),
                    ReflectionHelpers.ClassParameter.from(int.class, position),
                    ReflectionHelpers.ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
        } else {
            view.performLongClick();
        }
        settle(THINK_MS);
    }

    public void type(String key, String text) throws Exception {
        type(key, text, true);
    }

    /** Types on where the cursor is (after a pick from the field's drop-down), the field kept. */
    public void typeOn(String key, String text) throws Exception {
        type(key, text, false);
    }

    private void type(String key, String text, boolean clear) throws Exception {
        View view = find(key);
        // an empty field is found by its hint
        for (View window : windows()) {
            view = view == null ? withHint(window, key) : view;
        }
        EditText edit = view == null ? null : editTextIn(view);
        if (edit == null) {
            throw new IllegalStateException("no text field '" + key + "' on the screen\n" + screen());
        }
        if (!reaches(edit)) {
            return;
        }
        edit.requestFocus();
        // as a keyboard types: the field cleared (not when typing on), then the text goes in at the cursor, which follows it
        if (clear) {
            edit.setText("");
        }
        edit.getText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), text);
        settle(THINK_MS);
    }

    /** Presses the keyboard's action key (Search, Send, Done...) in that text field. */
    public void enter(String key) throws Exception {
        View view = find(key);
        EditText edit = view == null ? null : editTextIn(view);
        if (edit == null) {
            throw new IllegalStateException("no text field '" + key + "' on the screen\n" + screen());
        }
        if (!reaches(edit)) {
            return;
        }
        int action = edit.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
        edit.onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
        settle(THINK_MS);
    }

    public void back() throws Exception {
        frames(true);
        pressBack();
        settle(THINK_MS);
    }

    /** Presses Home: the app's task stays, its screens stop, its process is in the background. */
    public void home() throws Exception {
        frames(true);
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.state == State.RESUMED) {
                focus(screen.controller.pause(), false);
            }
            if (screen.state != State.STOPPED) {
                screen.state = State.STOPPED;
                publishTask();
                screen.controller.stop();
            }
        }
        settle(THINK_MS);
    }

    /** Taps the app's icon: its task comes back, or the launcher activity starts when it has none. */
    public void open() throws Exception {
        frames(true);
        Screen top = top0();
        if (top == null) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            launch(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        } else if (top.state == State.STOPPED) {
            top.state = State.PAUSED;
            publishTask();
            top.controller.restart();
            focus(top.controller.resume(), true);
            top.state = State.RESUMED;
        }
        settle(THINK_MS);
    }

    /** Opens a link as the system does (a VIEW intent for the app that handles it). */
    public void link(String url) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(view, null, -1);
        settle(THINK_MS);
    }

    /** Shares a text from another app (the SEND intent the system's share sheet starts). */
    public void share(String text) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        launch(send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        settle(THINK_MS);
    }

    /** Opens a file of the phone in the app from another app (the VIEW intent a files app starts). */
    public void openFile(File file, String type) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        launch(view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        settle(THINK_MS);
    }

    /**
     * In the files app the app opened: picks the file (a relative path from the working folder), whose content Uri (of
     * Documents) goes back to the app; a path that names no file is refused.
     */
    public void pickFile(File file) throws Exception {
        if (waiting == null) {
            throw new IllegalStateException("no files app open\n" + screen());
        } else if (!file.isFile()) {
            throw new IllegalStateException("no file " + file.getAbsolutePath() + " on the phone\n" + screen());
        }
        frames(true);
        Uri picked = new Uri.Builder().scheme("content").authority(Documents.AUTHORITY).path(file.getAbsolutePath())
                .build();
        shadowOf(waiting).internalCallDispatchActivityResult(null, waitingCode, Activity.RESULT_OK,
                new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        waiting = null;
        settle(THINK_MS);
    }

    /** The files app's documents: a file of the phone by its path, typed by its extension, read from its bytes. */
    public static class Documents extends Provider {
        static final String AUTHORITY = "com.example.files.documents";

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT));
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            File file = new File(uri.getPath());
            android.database.MatrixCursor row = new android.database.MatrixCursor(
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            row.addRow(new Object[]{file.getName(), file.length()});
            return row;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(uri.getPath()),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Installs an app on the phone: its activity (a class name in its own package) takes the filter's intents. */
    private static void install(Device device, String activity, IntentFilter filter) {
        ComponentName app = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Gives the phone its location, as an emulator's console gives a fix: GPS on, its last known location there. */
    public void location(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Gives the phone's geocoder (Places) a place: its name, its address and where it is. */
    public void place(String name, String address, double latitude, double longitude) {
        Address place = new Address(Locale.getDefault());
        place.setFeatureName(name);
        place.setAddressLine(0, address);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        Places.PLACES.add(place);
    }

    /** In the contacts app the app opened: picks its contact, whose Uri goes back to the app. */
    public void pickContact() throws Exception {
        if (waiting == null) {
            throw new IllegalStateException("no contacts app open\n" + screen());
        }
        frames(true);
        shadowOf(waiting).internalCallDispatchActivityResult(null, waitingCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/dana/1")));
        waiting = null;
        settle(THINK_MS);
    }

    /** Delivers a push with the given data ("key=value" pairs). */
    public void push(String pairs) throws Exception {
        frames(true);
        deliverPush(pairs);
        settle(THINK_MS);
    }

    /**
     * Taps the posted notification whose title or text holds the given text (the newest first): the system UI sends its
     * content intent, else its full-screen one (a call's heads-up), and clears it when it cancels itself on a tap.
     */
    public void notification(String key) throws Exception {
        frames(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification tapped = null;
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification n = posted.getNotification();
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown.toLowerCase().contains(key.toLowerCase())
                    && (n.contentIntent != null || n.fullScreenIntent != null)
                    && (tapped == null || n.when > tapped.getNotification().when)) {
                tapped = posted;
            }
        }
        if (tapped != null) {
            Notification n = tapped.getNotification();
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                nm.cancel(tapped.getTag(), tapped.getId());
            }
            (n.contentIntent != null ? n.contentIntent : n.fullScreenIntent).send();
            settle(THINK_MS);
            return;
        }
        throw new IllegalStateException("no notification '" + key + "'\n" + screen());
    }

    /** Lets the given time pass (plus the user's reading time). */
    public void clock(long millis) throws Exception {
        settle(THINK_MS + millis);
    }

    /**
     * Makes (once) a key pair for the sites' names (stubs/console/hosts) in the output folder and
     * lets this JVM trust it.
     */
    static void trustConsoleCertificate() throws Exception {
        if (System.getProperty("console.keystore") != null) {
            trustStore(new File(System.getProperty("javax.net.ssl.trustStore")));
            return;
        }
        File dir = new File(System.getProperty("console.out", "target/console"));
        dir.mkdirs();
        File keyStore = new File(dir, "localhost.p12");
        File cert = new File(dir, "localhost.cer");
        File trustStore = new File(dir, "localhost-trust.p12");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        if (!trustStore.exists()) {
            keyStore.delete();
            cert.delete();
            run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=belrazo.localhost",
                    "-ext", "SAN=dns:belrazo.localhost,dns:second.localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore",
                    keyStore.getPath(), "-storepass", "console", "-keypass", "console");
            run(keytool, "-exportcert", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", "console",
                    "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", trustStore.getPath(), "-storepass", "console");
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "console");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("console.keystore", keyStore.getAbsolutePath());
        trustStore(trustStore);
    }

    /**
     * Makes the trust store the JVM's default for TLS, also where a default context was made
     * before (HttpsURLConnection keeps the first one).
     */
    private static void trustStore(File file) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            trusted.load(in, "console".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // contexts made with the default trust (init(null, null, null)) use the TLS provider's
        // cached trust manager, made once from the trust store of that time
        try {
            Field cached = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager");
            cached.setAccessible(true);
            cached.set(null, tmf.getTrustManagers()[0]);
        } catch (ReflectiveOperationException e) {
            // another TLS provider: it reads the trust store when asked
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }

    /**
     * The app's server: BackendWebServer (HTTP, free port) behind HTTPS on port 8443 of this machine,
     * where the sites' names lead (stubs/console/hosts): belrazo.localhost, the app's own, and
     * second.localhost, a second site of the same server (a second account's domain).
     */
    private void startServer() {
        String keyStorePath = System.getProperty("console.keystore");
        if (keyStorePath == null) {
            return;
        }
        try {
            backend = BackendWebServer.start();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStorePath)) {
                keyStore.load(in, "console".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "console".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            String backendUrl = backend.getDomainUrl();
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> forward(exchange, backendUrl));
            server.start();
            servers.add(server);
        } catch (Exception e) {
            out.println("server stand-in not started on port 8443: " + e);
        }
    }

    private static void forward(HttpExchange exchange, String backendUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl + exchange.getRequestURI()).openConnection();
        connection.setRequestMethod(exchange.getRequestMethod());
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(
                value -> connection.addRequestProperty(name, value)));
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (request.length > 0) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(request);
        }
        int code = connection.getResponseCode();
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] response = body == null ? new byte[0] : body.readAllBytes();
        String type = connection.getContentType();
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, response.length == 0 ? -1 : response.length);
        if (response.length > 0) {
            exchange.getResponseBody().write(response);
        }
        exchange.close();
    }

    // ---- the system's side: activities ----

    /** Starts an activity as the activity manager would, for the caller (null: the system or the app context). */
    private void launch(Intent started, Activity caller, int requestCode) throws Exception {
        frames(true);
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
            out.println("allowed: " + String.join(", ", allow(started, caller, requestCode)));
            return;
        }
        Intent intent = new Intent(started);
        PackageManager pm = app.getPackageManager();
        if (intent.getComponent() == null) {
            ResolveInfo resolved = pm.resolveActivity(intent, 0);
            if (resolved == null) {
                out.println("no activity handles " + intent);
                return;
            }
            intent.setComponent(new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name));
        }
        MediaProjectionManager projections = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (caller != null && intent.getComponent().equals(projections.createScreenCaptureIntent().getComponent())) {
            askScreenCapture(caller, requestCode);
            return;
        }
        if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
            elsewhere.add(intent);
            if (caller != null && requestCode >= 0) {
                waiting = caller;
                waitingCode = requestCode;
            }
            out.println("opened in " + intent.getComponent().getPackageName() + ": " + intent);
            return;
        }
        ActivityInfo info;
        try {
            info = pm.getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            out.println("activity not in the manifest: " + intent.getComponent().getClassName());
            return;
        }
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        int flags = intent.getFlags();
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Screen screen : stack) {
                screen.activity.finish();
            }
        } else {
            Screen existing = null;
            for (Screen screen : stack) {
                if (screen.activity.getClass() == type && !screen.activity.isFinishing()) {
                    existing = screen;
                }
            }
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask;
            if (existing != null && !clearTop && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                // the running activity comes to the front of its task (and the task to the front)
                Screen previous = top0();
                if (previous != existing && previous.state == State.RESUMED) {
                    focus(previous.controller.pause(), false).stop();
                    previous.state = State.STOPPED;
                }
                stack.remove(existing);
                stack.add(existing);
                newIntent(existing, intent);
                publishTask();
                return;
            }
            if (existing != null && (clearTop || (singleTop && existing == top0()))) {
                for (int i = stack.indexOf(existing) + 1; i < stack.size(); i++) {
                    stack.get(i).activity.finish();
                }
                if (singleTop) {
                    reap();
                    newIntent(existing, intent);
                    return;
                }
                existing.activity.finish();
            }
        }
        Screen previous = top0();
        if (previous != null && previous.state == State.RESUMED) {
            focus(previous.controller.pause(), false);
            previous.state = State.PAUSED;
        }
        Screen screen = new Screen();
        screen.startIntent = started;
        screen.caller = caller;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(type, intent);
        screen.activity = screen.controller.get();
        stack.add(screen);
        publishTask();
        focus(screen.controller.create().start().postCreate(null).resume().visible(), true);
        screen.state = State.RESUMED;
        if (previous != null && previous.state == State.PAUSED && !isTranslucent(screen.activity)) {
            previous.controller.stop();
            previous.state = State.STOPPED;
        }
        reap();
        publishTask();
    }

    /**
     * The user allows the permissions the app asks for: those its manifest declares are granted (one it does not
     * declare is refused, with no prompt; one the user was to refuse is refused) and the activity that asked gets the
     * system's answer (which also ends its pending request, so it can ask again). Returns the permissions granted.
     */
    public static String[] allow(Intent request, Activity caller, int requestCode) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (names == null) {
            names = new String[0];
        }
        List<String> declared = declaredPermissions();
        List<String> granted = new ArrayList<>();
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (REFUSING.remove(names[i])) {
                results[i] = PackageManager.PERMISSION_DENIED;
                // as the system does after a refusal, the app may tell the user why before asking again
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setShouldShowRequestPermissionRationale(names[i], true);
                System.out.println("refused by the user: " + names[i]);
            } else if (declared.contains(names[i])) {
                granted.add(names[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
                System.out.println("refused (not in the manifest): " + names[i]);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted.toArray(new String[0]));
        if (caller != null) {
            Intent answer = new Intent();
            answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names);
            answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            shadowOf(caller).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                    Activity.RESULT_OK, answer);
        }
        return granted.toArray(new String[0]);
    }

    /** The user will refuse the permission at the next prompt that asks it. */
    public static void refuse(String permission) {
        REFUSING.add(permission);
    }

    /** The permissions the app's manifest declares (for this API level). */
    private static List<String> declaredPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] names = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            return names == null ? Collections.emptyList() : Arrays.asList(names);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system's screen-capture consent the app asked for (MediaProjectionManager.createScreenCaptureIntent), as a
     * dialog over the app: Start now hands the app the capture token (RESULT_OK), Cancel or Back refuses it.
     */
    private void askScreenCapture(Activity caller, int requestCode) {
        CharSequence label = app.getApplicationInfo().loadLabel(app.getPackageManager());
        new android.app.AlertDialog.Builder(caller, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(label + " will start capturing everything that's displayed on your screen.")
                .setPositiveButton("Start now", (dialog, which) -> {
                    Bundle token = new Bundle();
                    token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projectionToken());
                    shadowOf(caller).internalCallDispatchActivityResult(null, requestCode, Activity.RESULT_OK,
                            new Intent().putExtras(token));
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> shadowOf(caller).internalCallDispatchActivityResult(null, requestCode,
                        Activity.RESULT_CANCELED, null))
                .show();
    }

    /** The capture token of a consent: the system's projection (IMediaProjection), which takes every call. */
    private static IBinder projectionToken() {
        Binder token = new Binder();
        Class<?> type = ReflectionHelpers.loadClass(Device.class.getClassLoader(), "android.media.projection.IMediaProjection");
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            if (method.getName().equals("asBinder")) {
                return token;
            } else if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            return returns == boolean.class ? Boolean.TRUE : returns == int.class ? Integer.valueOf(0) : null;
        });
        token.attachInterface((IInterface) projection, type.getName());
        return token;
    }

    // ---- the system's side: services ----

    /**
     * Runs the app's services as the system does: a start makes the service (once) and hands it the intent
     * (onStartCommand), a bind makes it too and connects the caller to its binder, a stop or the last unbind of a
     * service no longer started destroys it.
     */
    private void runServices() {
        Object instrumentation = Shadow.extract(
                ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation"));
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent",
                new HashMap<Intent.FilterComparison, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object unknown) {
                        Intent intent = ((Intent.FilterComparison) key).getIntent();
                        Service service = service(intent);
                        if (service == null) {
                            return super.getOrDefault(key, unknown);
                        }
                        binding = true;
                        List<ServiceConnection> bound = ReflectionHelpers.getField(instrumentation, "boundServiceConnections");
                        connections.put(bound.get(bound.size() - 1), service);
                        return ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(Device.class.getClassLoader(),
                                ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper"),
                                ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName(app, service.getClass())),
                                ReflectionHelpers.ClassParameter.from(IBinder.class, service.onBind(intent)));
                    }
                });
        ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison started) {
                Service service = binding ? null : service(started.getIntent());
                binding = false;
                if (service != null) {
                    startedServices.add(service);
                    service.onStartCommand(started.getIntent(), 0, ++startId);
                }
                return super.add(started);
            }
        });
        ReflectionHelpers.setField(instrumentation, "stoppedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison stopped) {
                ResolveInfo resolved = app.getPackageManager().resolveService(stopped.getIntent(), 0);
                Service service = resolved == null ? null : services.get(resolved.serviceInfo.name);
                startedServices.remove(service);
                destroyUnused(service);
                return super.add(stopped);
            }
        });
        ReflectionHelpers.setField(instrumentation, "unboundServiceConnections", new ArrayList<ServiceConnection>() {
            @Override
            public boolean add(ServiceConnection unbound) {
                destroyUnused(connections.remove(unbound));
                return super.add(unbound);
            }
        });
    }

    /** The running service of the app that the intent names, made now if it does not run; null for another app's. */
    private Service service(Intent intent) {
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        if (resolved == null || !app.getPackageName().equals(resolved.serviceInfo.packageName)) {
            return null;
        }
        Service service = services.get(resolved.serviceInfo.name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(resolved.serviceInfo.name, service);
        }
        return service;
    }

    private void destroyUnused(Service service) {
        if (service != null && !startedServices.contains(service) && !connections.containsValue(service)) {
            services.values().remove(service);
            service.onDestroy();
        }
    }

    private void newIntent(Screen screen, Intent intent) {
        if (screen.state == State.STOPPED) {
            screen.controller.restart();
            screen.state = State.PAUSED;
        }
        screen.controller.newIntent(intent);
        if (screen.state != State.RESUMED) {
            focus(screen.controller.resume(), true);
            screen.state = State.RESUMED;
        }
    }

    /**
     * Takes finished activities off the task, hands back their results and resumes the one on top;
     * as on Android, the finished ones stop and are destroyed only after that.
     */
    private boolean reap() {
        boolean changed = false;
        for (Service service : new ArrayList<>(startedServices)) {
            // a service that stops itself is no longer started, as a stop from outside
            if (shadowOf(service).isStoppedBySelf()) {
                startedServices.remove(service);
                destroyUnused(service);
                changed = true;
            }
        }
        List<Screen> finished = new ArrayList<>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity.isFinishing() && !screen.activity.isDestroyed()) {
                continue;
            }
            changed = true;
            stack.remove(i);
            publishTask();
            if (screen.state == State.RESUMED) {
                screen.controller.pause();
            }
            if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isDestroyed()) {
                ShadowActivity done = shadowOf(screen.activity);
                // by the request code it was started with (the system keeps one per start; equal
                // intents of two callers would mix them up)
                shadowOf(screen.caller).internalCallDispatchActivityResult(null, screen.requestCode,
                        done.getResultCode(), done.getResultIntent());
            }
            finished.add(screen);
        }
        Screen top = top0();
        if (changed && top != null && top.state != State.RESUMED) {
            if (top.state == State.STOPPED) {
                // visible again as it starts: the process is in the foreground
                top.state = State.PAUSED;
                publishTask();
                top.controller.restart();
            }
            focus(top.controller.resume(), true);
            top.state = State.RESUMED;
        }
        for (Screen screen : finished) {
            if (screen.state != State.STOPPED) {
                screen.controller.stop();
            }
            if (!screen.activity.isDestroyed()) {
                screen.controller.destroy();
            }
        }
        if (changed) {
            publishTask();
        }
        return changed;
    }

    /**
     * The screen's window gains or loses focus, as ActivityController.windowFocusChanged does but without its
     * idling of the main looper, which never ended under an endless animation with legacy graphics (a frame moves
     * the clock on, so the next is always due): what the change posts runs in settle's bounded steps.
     */
    private static <T extends Activity> ActivityController<T> focus(ActivityController<T> controller,
            boolean hasFocus) {
        ViewRootImpl root = controller.get().getWindow().getDecorView().getViewRootImpl();
        if (root == null && hasFocus) {
            // a window shown is attached at its first frame
            drawn();
            root = controller.get().getWindow().getDecorView().getViewRootImpl();
        }
        if (root == null) {
            return controller.windowFocusChanged(hasFocus);
        }
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(hasFocus);
        return controller;
    }

    /** Launches the activities the app started since the last look. */
    private boolean launchStarted() throws Exception {
        Object instrumentation = Shadow.extract(
                ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation"));
        // the instrumentation hands out the most recent start first: launch them in the order started
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            started.add(0, next);
        }
        ReflectionHelpers.callInstanceMethod(instrumentation, "clearNextStartedActivities");
        for (ShadowActivity.IntentForResult start : started) {
            Screen top = top0();
            launch(start.intent, top == null ? null : top.activity, start.requestCode);
        }
        return !started.isEmpty();
    }

    /**
     * What the activity manager reports of the app's task (its root and top activity) and of its
     * process: foreground while one of its screens is visible, else in the background.
     */
    private void publishTask() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = new ComponentName(app, stack.get(0).activity.getClass());
            task.topActivity = new ComponentName(app, top0().activity.getClass());
            task.numActivities = stack.size();
            tasks.add(task);
        }
        shadowOf(am).setTasks(tasks);
        for (Screen screen : stack) {
            // only the task's bottom activity is its root (the shadow says every activity is)
            shadowOf(screen.activity).setIsTaskRoot(screen == stack.get(0));
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        for (Screen screen : stack) {
            if (screen.state != State.STOPPED) {
                process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    private Screen top0() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static boolean isTranslucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    /** Lets the clock run for the given time in small steps, launching and finishing activities as the app asks. */
    private void settle(long millis) throws Exception {
        frames(true);
        // a screen the act finished gives way to the one below it at once, as the activity manager does, before the
        // work the act posted (a server's answer) runs
        reap();
        idleFor(0);
        for (long t = 0; t < millis; t += STEP_MS) {
            while (launchStarted() | reap() | surfaces()) {
                idleFor(0);
            }
            Thread.sleep(5);
            idleFor(STEP_MS);
        }
        // Work on background threads (AsyncTasks, network) posts back to the main thread: wait
        // for it, and for the server stand-in's answers on their way, at most 10 s, until the main
        // thread has stayed quiet for a moment.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            boolean busy = launchStarted() | reap() | surfaces() | !shadowOf(Looper.getMainLooper()).isIdle()
                    || tasks.getActiveCount() > 0 || BackendWebServer.requestsInFlight() > 0;
            idleFor(0);
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
        frames(false);
    }

    /**
     * While the user acts, the phone draws a frame at each vsync as its time passes (Robolectric's draws it at once,
     * the clock moved on by it: under an endless animation, as the dashboard's pulse, a screen's start idling the
     * looper never ended); between the acts, a test's own idling draws them as Robolectric does, once the frame
     * waiting is let through.
     */
    private static void frames(boolean acting) {
        if (!acting && ShadowChoreographer.getNextVsyncTimeNanos() != 0) {
            ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
        }
        ShadowChoreographer.setPaused(acting);
    }

    /** Lets the device's time run to its next frame: the screen is drawn as its user sees it. */
    private static void drawn() {
        idleFor(ShadowChoreographer.getFrameDelay().toMillis());
        idleFor(0);
    }

    /**
     * Runs on the main thread what falls due while the clock runs the given time, the clock kept at least at the
     * machine's (the server stand-in stamps with the machine's). A frame is drawn as the clock passes its vsync, so
     * under an endless animation a frame is always due: what falls due after the time waits for the next run.
     */
    private static void idleFor(long millis) {
        long end = Math.max(SystemClock.uptimeMillis(), System.currentTimeMillis()) + millis;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long next; (next = main.getNextScheduledTaskTime().toMillis()) != 0 && next <= end; ) {
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            main.runOneTask();
        }
        SystemClock.setCurrentTimeMillis(end);
    }

    /**
     * Makes the surface of each SurfaceView laid out on the screen, as the window system does once it is shown (its
     * holder's callbacks hear surfaceCreated, then surfaceChanged with its size), and takes it away once the view is no
     * longer shown (surfaceDestroyed). Returns whether a surface came or went.
     */
    private boolean surfaces() throws Exception {
        Set<SurfaceView> shown = new HashSet<>();
        for (View window : windows()) {
            surfaceViewsIn(window, shown);
        }
        boolean changed = false;
        for (SurfaceView view : shown) {
            if (surfaces.add(view)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(holder.getRequestedFormat(), view.getWidth(), view.getHeight());
                changed = true;
            }
        }
        for (SurfaceView view : new ArrayList<>(surfaces)) {
            if (!shown.contains(view)) {
                surfaces.remove(view);
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
                changed = true;
            }
        }
        return changed;
    }

    private static void surfaceViewsIn(View view, Set<SurfaceView> into) {
        if (view instanceof SurfaceView && view.isShown() && view.isLaidOut()) {
            into.add((SurfaceView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaceViewsIn(((ViewGroup) view).getChildAt(i), into);
        }
    }

    // ---- input ----

    private void tap(View view, String key) throws Exception {
        View target = view;
        while (target != null && !target.isClickable() && !(target.getParent() instanceof AdapterView)) {
            ViewParent parent = target.getParent();
            target = parent instanceof View ? (View) parent : null;
        }
        if (target == null) {
            target = view;
        }
        if (!reaches(target)) {
            return;
        } else if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else if (target.hasOnClickListeners()) {
            target.performClick();
        } else if (!touch(view, key)) {
            out.println("the finger on '" + describe(view) + "' lands on nothing");
        }
    }

    /**
     * A view that a shown list (a RecyclerView, an AbsListView) has not bound yet: a finger swipes through each list a
     * finger reaches (no modal dialog above it), on to its end and back, until the key's view shows; null: none has it.
     */
    private View swipeTo(String key) throws Exception {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && dialogAbove(windows.get(i)) == null; i--) {
            List<View> lists = new ArrayList<>();
            listsIn(windows.get(i), lists);
            for (View list : lists) {
                for (int direction = 1; direction >= -1; direction -= 2) {
                    for (int swipe = 0; swipe < 50 && list.isShown() && swipe(list, direction); swipe++) {
                        idleFor(0);
                        View found = find(key);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static void listsIn(View view, List<View> into) {
        if ((view instanceof RecyclerView || view instanceof AbsListView) && view.isShown()
                && view.getGlobalVisibleRect(new Rect())) {
            into.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            listsIn(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Swipes the list half its size on in the direction (1: towards its end); false when it is at that end. */
    private static boolean swipe(View list, int direction) {
        if (list.canScrollVertically(direction)) {
            int by = direction * list.getHeight() / 2;
            if (list instanceof AbsListView) {
                ((AbsListView) list).scrollListBy(by);
            } else {
                list.scrollBy(0, by);
            }
            return true;
        } else if (list instanceof RecyclerView && list.canScrollHorizontally(direction)) {
            list.scrollBy(direction * list.getWidth() / 2, 0);
            return true;
        }
        return false;
    }

    /** Says why a finger cannot reach the view (under a dialog, disabled, not shown, no size, off the screen), else true. */
    private boolean reaches(View target) throws Exception {
        // the screen laid out and drawn (its frame is due) before a place is read; a view in a list or a scroll past the
        // screen's edge is first scrolled to, as a finger's swipe does (one on another page of a pager is not)
        idleFor(STEP_MS);
        if (underDialog(target)) {
            return false;
        }
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
        if (!target.isEnabled()) {
            out.println("'" + describe(target) + "' is disabled");
        } else if (!target.isShown() || target.getWidth() == 0 || target.getHeight() == 0) {
            out.println("'" + describe(target) + (target.isShown() ? "' has no size" : "' is not shown"));
        } else if (!target.getGlobalVisibleRect(new Rect())) {
            out.println("'" + describe(target) + "' is off the screen");
        } else {
            return true;
        }
        return false;
    }

    /** Says so when a modal dialog above the view's window takes every touch, and returns whether one does. */
    private boolean underDialog(View view) throws Exception {
        Dialog dialog = dialogAbove(view.getRootView());
        if (dialog != null) {
            out.println("'" + describe(view) + "' is under the dialog " + dialog.getClass().getSimpleName());
        }
        return dialog != null;
    }

    /** The top-most dialog above this window that takes every touch (a modal one: a bottom sheet...); null: none. */
    private Dialog dialogAbove(View root) throws Exception {
        List<View> windows = windows();
        int passing = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        for (int i = windows.size() - 1; i >= 0 && windows.get(i) != root; i--) {
            Dialog dialog = dialogOf(windows.get(i));
            if (dialog != null && (dialog.getWindow().getAttributes().flags & passing) == 0) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * A finger's down and up on the view's window, at the view's centre, or over the characters of its text's link (a
     * link span; the one under the key's words when the key is part of the text). Returns whether a view took it.
     */
    private static boolean touch(View view, String key) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        Layout layout = view instanceof TextView ? ((TextView) view).getLayout() : null;
        if (layout != null && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            int from = text.toString().toLowerCase().indexOf(key.toLowerCase());
            ClickableSpan[] links = from < 0 ? text.getSpans(0, text.length(), ClickableSpan.class)
                    : text.getSpans(from, from + key.length(), ClickableSpan.class);
            if (links.length > 0) {
                int middle = (text.getSpanStart(links[0]) + text.getSpanEnd(links[0])) / 2;
                int line = layout.getLineForOffset(middle);
                x = at[0] + ((TextView) view).getTotalPaddingLeft() - view.getScrollX()
                        + layout.getPrimaryHorizontal(middle);
                y = at[1] + ((TextView) view).getTotalPaddingTop() - view.getScrollY()
                        + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
            }
        }
        long now = SystemClock.uptimeMillis();
        boolean taken = view.getRootView()
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return taken;
    }

    /** A finger's down at the view's centre, held while the clock runs the given time, then its up there. */
    private void hold(View view, long millis) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(millis);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void pressBack() throws Exception {
        if (waiting != null) {
            // the pick app the app started for a result is on top: it ends with none (cancelled)
            shadowOf(waiting).internalCallDispatchActivityResult(null, waitingCode, Activity.RESULT_CANCELED, null);
            waiting = null;
            return;
        }
        // the key goes to the top window that takes focus, as a phone's Back key does: a popup above any dialog closes
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && dialogOf(windows.get(i)) == null; i--) {
            View root = windows.get(i);
            if (top() != null && root == top().getWindow().peekDecorView()) {
                break;
            } else if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            }
        }
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing() && windows.contains(dialog.getWindow().peekDecorView())) {
                // the key goes to the dialog's window, as a phone's Back key does (its key listener first); a dialog
                // of a screen already gone is no window (windows() leaves it out)
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            }
        }
        Screen top = top0();
        if (top == null) {
            out.println("no activity");
        } else {
            // the key goes to the activity's window (its callback, then the activity): an expanded action view
            // collapses on the up
            View decor = top.activity.getWindow().getDecorView();
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Delivers a push to the app's messaging service, on a worker thread as the push library does. */
    private void deliverPush(String args) throws Exception {
        Bundle bundle = new Bundle();
        for (String pair : tokens(args)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                bundle.putString(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (messagingService == null) {
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
            if (services.isEmpty()) {
                throw new IllegalStateException("no messaging service in the manifest");
            }
            Class<? extends Service> type = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
            messagingService = Robolectric.buildService(type, event).create().get();
        }
        RemoteMessage message = new RemoteMessage(bundle);
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                ((FirebaseMessagingService) messagingService).onMessageReceived(message);
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "push");
        worker.start();
        worker.join(10000);
        if (failure[0] != null) {
            throw new IllegalStateException("push failed", failure[0]);
        }
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                    token.setLength(0);
                }
            } else {
                token.append(c);
            }
        }
        if (token.length() > 0) {
            tokens.add(token.toString());
        }
        return tokens;
    }

    // ---- the screen ----

    /** The visible windows, bottom first: the top activity, then dialogs and popups above it. */
    private List<View> windows() throws Exception {
        Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        List<View> windows = new ArrayList<>();
        Screen top = top0();
        for (View root : roots) {
            Context owner = root.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (owner instanceof Activity && (((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed())) {
                // the windows (dialogs) of an activity that is gone go with it
                continue;
            }
            boolean activityWindow = false;
            boolean stopped = false;
            for (Screen screen : stack) {
                activityWindow |= screen.activity.getWindow().peekDecorView() == root;
                // and those (popups) of a screen under another are hidden with it
                stopped |= screen.activity == owner && screen.state == State.STOPPED;
            }
            // on the home screen only the windows over every app (overlays, toasts) are seen
            boolean overAll = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
            if (activityWindow ? top() != null && top.activity.getWindow().peekDecorView() == root
                    : root.isShown() && !stopped && (top() != null || overAll)) {
                // the activity's window is at the bottom, also under a dialog added before it
                windows.add(activityWindow ? 0 : windows.size(), root);
            }
        }
        return windows;
    }

    /**
     * Finds a view by id name, else by its text (whole, then part), in the top-most window that has one: of the views
     * there that match, the one seen on the screen (a text: a line of it) drawn on top (the last drawn), as a finger
     * takes it; of a list's rows, the first.
     */
    private View find(String key) throws Exception {
        drawn();
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            for (int pass = 0; pass < 3; pass++) {
                View found = find(windows.get(i), key, pass, true);
                if (found == null) {
                    found = find(windows.get(i), key, pass, false);
                }
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View find(View view, String key, int pass, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String text = textOf(view);
        if ((pass == 0 ? key.equals(idName(view)) : text != null
                && (pass == 1 ? text.equalsIgnoreCase(key) : text.toLowerCase().contains(key.toLowerCase())))
                && (!onScreen || seen(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // later children are drawn over the earlier ones, so a finger meets those first; a list's rows lie side by
            // side, the first taken
            boolean rows = group instanceof AdapterView || group instanceof RecyclerView;
            for (int first = firstUncovered(group), i = first; i < group.getChildCount(); i++) {
                View child = group.getChildAt(rows ? i : group.getChildCount() - 1 + first - i);
                View found = find(child, key, pass, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shown on the screen as an eye takes it: a part of the view, and of a text at least one line's height. */
    private static boolean seen(View view) {
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown)
                && (!(view instanceof TextView) || shown.height() >= ((TextView) view).getLineHeight());
    }

    private static View withHint(View view, String hint) {
        if (view instanceof EditText && view.isShown() && ((EditText) view).getHint() != null
                && hint.equalsIgnoreCase(((EditText) view).getHint().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EditText editTextIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editTextIn(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the screen and saves its PNG. */
    public void show() throws Exception {
        shot++;
        out.print(screen());
        savePng(windows());
    }

    /** The screen as text: the top activity, its windows and their visible views, new toasts and notifications. */
    public String screen() throws Exception {
        drawn();
        StringBuilder text = new StringBuilder();
        Screen top = top0();
        text.append("==== screen ").append(shot).append(": ")
                .append(top() == null ? "no activity (home screen)" : top.activity.getClass().getName()).append(" ====\n");
        for (View root : windows()) {
            Dialog dialog = dialogOf(root);
            if (dialog != null) {
                text.append("-- dialog ").append(dialog.getClass().getSimpleName()).append(" --\n");
            } else if (top == null || top.activity.getWindow().peekDecorView() != root) {
                text.append("-- window ").append(root.getClass().getSimpleName()).append(" --\n");
            }
            print(root, 0, text);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!notified.add(n)) {
                continue;
            }
            Bundle extras = n.extras;
            text.append("notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return text.toString();
    }

    private static Dialog dialogOf(View root) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow() != null && dialog.getWindow().peekDecorView() == root) {
                return dialog;
            }
        }
        return null;
    }

    private void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = textOf(view);
        boolean shown = id != null || text != null || view.isClickable() || view instanceof Checkable;
        if (shown) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(describe(view));
            out.append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = firstUncovered(group); i < group.getChildCount(); i++) {
                print(group.getChildAt(i), shown ? depth + 1 : depth, out);
            }
        }
    }

    /**
     * The first child not hidden under a later one: a visible child with an opaque background
     * that covers the whole group (a screen added over another in one container) hides the
     * children before it.
     */
    private static int firstUncovered(ViewGroup group) {
        for (int i = group.getChildCount() - 1; i > 0; i--) {
            View child = group.getChildAt(i);
            Drawable background = child.getBackground();
            if (child.getVisibility() == View.VISIBLE && background != null
                    && background.getOpacity() == PixelFormat.OPAQUE && group.getWidth() > 0
                    && child.getLeft() <= 0 && child.getTop() <= 0
                    && child.getRight() >= group.getWidth() && child.getBottom() >= group.getHeight()) {
                return i;
            }
        }
        return 0;
    }

    private String describe(View view) {
        StringBuilder line = new StringBuilder();
        String id = idName(view);
        line.append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
        String text = textOf(view);
        if (view instanceof TextView && ((TextView) view).getText().length() == 0
                && (view instanceof EditText || ((TextView) view).getHint() != null)) {
            CharSequence hint = ((TextView) view).getHint();
            line.append(" [").append(hint == null ? "" : hint).append(']');
        } else if (text != null) {
            line.append(" \"").append(text.replace("\n", "\\n")).append('"');
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " (checked)" : " (unchecked)");
        }
        return line.toString();
    }

    private static String textOf(View view) {
        CharSequence text = null;
        if (view instanceof TextView) {
            text = ((TextView) view).getText();
        } else if (view instanceof ImageView) {
            text = view.getContentDescription();
        }
        return text == null || text.length() == 0 ? null : text.toString();
    }

    private static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            Resources resources = view.getResources();
            String name = resources.getResourceEntryName(id);
            return "android".equals(resources.getResourcePackageName(id)) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private void savePng(List<View> windows) throws IOException {
        if (!nativeGraphics) {
            return;
        }
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows) {
            int left = 0;
            int top = 0;
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (255 * params.dimAmount), 0, 0, 0));
                }
                int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                left = horizontal == Gravity.CENTER_HORIZONTAL ? (metrics.widthPixels - root.getWidth()) / 2
                        : horizontal == Gravity.RIGHT ? metrics.widthPixels - root.getWidth() : params.x;
                top = vertical == Gravity.CENTER_VERTICAL ? (metrics.heightPixels - root.getHeight()) / 2
                        : vertical == Gravity.BOTTOM ? metrics.heightPixels - root.getHeight() : params.y;
                if ((params.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0) {
                    // kept on the screen, as a phone's window manager keeps a window (a popup) not let past its edges
                    left = Math.max(0, Math.min(left, metrics.widthPixels - root.getWidth()));
                    top = Math.max(0, Math.min(top, metrics.heightPixels - root.getHeight()));
                }
            }
            canvas.save();
            canvas.translate(left, top);
            root.draw(canvas);
            canvas.restore();
        }
        File file = new File(outDir, String.format("screen-%03d.png", shot));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        out.println("png: " + file.getPath());
    }
}
