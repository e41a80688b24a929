/*
 * A service that is both started and bound. A start with the START_NOTIFICATION action records a
 * domain from the intent extras and moves the service to the foreground under a minimum-priority
 * notification. Binding returns one shared stub whose attachBinder stores the caller's observer
 * binder. onDestroy leaves the foreground, which also removes the notification, and drops the
 * observer.
 */
package com.belrazo.binder.ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * The app's notification service (BinderAppManager.startRemoteService2 starts it with
 * START_NOTIFICATION and the push settings: the push intent service and the server domains). It
 * runs in the foreground while the app wants notifications, and hands clients the
 * RemoteNotificationService binder; a client attaches the binder that is told when the service
 * goes away (its death link).
 */
public class RemoteNotificationService2 extends Service {
    private static final String TAG = "RemoteNotificationService2";
    private static final String CHANNEL_ID = "belrazo.notification.service";
    private static final int NOTIFICATION_ID = 0x7f00b001;

    private String baseDomain;
    /**
     * Holds only the last binder a client attached; a later attachBinder replaces it, and null is
     * accepted.
     */
    private IBinder dismissedObserver;

    /**
     * The same stub instance goes to every binding client, so all clients share the single
     * observer field.
     */
    private final RemoteNotificationService.Stub binder = new RemoteNotificationService.Stub() {
        @Override
        public void attachBinder(IBinder observer) throws RemoteException {
            dismissedObserver = observer;
            // A null observer logs false rather than throwing.
            Log.d(TAG, "observer attached: {}", observer != null && observer.isBinderAlive());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart delivers, or any other action leaves baseDomain
        // unchanged and does not call startForeground.
        if (intent != null && "belrazo.intent.action.START_NOTIFICATION".equals(intent.getAction())) {
            baseDomain = intent.getStringExtra("belrazo.push.base_domain");
            // The https domain extra is used only when base_domain is absent; with both absent
            // baseDomain stays null.
            if (baseDomain == null) {
                baseDomain = intent.getStringExtra("belrazo.push.https_domain");
            }
            Log.i(TAG, "start for {}", baseDomain);
            // Reusing the same id on every start replaces the earlier notification instead of
            // adding another.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // Sticky: after the system kills the service it recreates it and calls onStartCommand
        // again with a null intent.
        return START_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating an existing channel again is harmless, so
        // every start may call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_MIN));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as well as leaving the foreground.
        stopForeground(true);
        dismissedObserver = null;
        super.onDestroy();
    }
}
