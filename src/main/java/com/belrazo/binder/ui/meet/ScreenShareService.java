/*
 * Holds a MediaProjection for screen sharing inside a foreground service. A starter passes
 * result_code and data extras, and onStartCommand posts the notification and builds the projection
 * from them. A bound client in the same process reaches the service through LocalBinder and reads
 * the projection with getMediaProjection. onDestroy removes the notification and stops the
 * projection.
 */
package com.belrazo.binder.ui.meet;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class ScreenShareService extends Service {

    /**
     * Null until a start command with an intent arrives on Lollipop or later, and null again after
     * onDestroy.
     */
    private MediaProjection mediaProjection;

    private void showForegroundNotification() {
        String packageName = BinderAppManager.getPackageName() + "$meet";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), packageName);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.mx_notification_small_icon);
        builder.setColor(ThemeManager.getInstance().getBrandingColor());
        builder.setContentText(getString(R.string.screen_is_sharing));
        builder.setWhen(System.currentTimeMillis());
        // The id is the current time cast to int, so repeated calls usually get different ids.
        int notificationID = (int) System.currentTimeMillis();
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        super.startForeground(notificationID, notification);
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder whose getService hands back this instance directly,
        // which only works for clients in the same process.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Log.i("ScreenShareService", "onCreate()");
        super.onCreate();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        Log.i("ScreenShareService", "onDestroy()");
        super.onDestroy();
        // Passing true also removes the notification when leaving foreground state.
        stopForeground(true);
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ScreenShareService", "onStartCommand() intent={}", intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The notification is posted before the projection is requested, so the service is
            // already in the foreground while the projection exists.
            showForegroundNotification();
            // With START_STICKY the system may restart the service with a null intent; then only
            // the notification is shown and no projection is created.
            if (intent != null) {
                int resultCode = intent.getIntExtra("result_code", -1);
                Intent mediaProjectionIntent = (Intent) intent.getParcelableExtra("data");
                MediaProjectionManager mediaProjectionManager =
                        (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, mediaProjectionIntent);
            }
        }
        return Service.START_STICKY;
    }

    public class LocalBinder extends Binder {
        public ScreenShareService getService() {
            return ScreenShareService.this;
        }
    }

}
