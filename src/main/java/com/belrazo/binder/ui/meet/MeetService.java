/*
 * Keeps a foreground service running for a meet. onCreate posts ActionPayload 146 on the default
 * EventBus and shows a low-priority notification whose tap opens the meet activity with
 * meet_foreground_notification set, which LiveMeetActivity uses to navigate up when it closes.
 * onDestroy posts ActionPayload 147, so subscribers see a matching start and end event. A start
 * command with the END_MEET action stops the service.
 */
package com.belrazo.binder.ui.meet;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belrazo.binder.core.base.ResourcesWrapper;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Foreground service that stays running while a meet is in progress.
 */
public class MeetService extends Service {

    private final static String LOG_TAG = MeetService.class.getSimpleName();

    private Resources customResources;

    @Override
    public Resources getResources() {
        // Returns customResources when set, otherwise a new ResourcesWrapper around the base
        // resources on each call.
        return customResources == null ? new ResourcesWrapper(super.getResources()) : customResources;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate()");

        ActionPayload actionPayload = new ActionPayload(146);
        EventBus.getDefault().post(actionPayload);

        String pkgName = BinderAppManager.getPackageName();

        // The channel id is the package name followed by $meet, the same id ScreenShareService
        // uses.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, pkgName + "$meet");
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory("service")
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setColor(ThemeManager.getInstance().getBrandingColor())
                .setContentTitle(getString(R.string.mx_notification_title))
                .setContentText(getString(R.string.Meet_In_Progress));

        Intent intent = new Intent(this, ActivityNavigator.getActivityClass(4));
        intent.putExtra("meet_foreground_notification", true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE stops the receiver from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        int notificationId = -1001;
        // Start foreground service.
        super.startForeground(notificationId, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding to this service is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy()");
        super.onDestroy();
        ActionPayload actionPayload = new ActionPayload(147);
        EventBus.getDefault().post(actionPayload);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand(), intent={}", intent);

        // A null intent or any other action leaves the service running; stopSelf leads to
        // onDestroy and its end event.
        if (intent != null && "belrazo.intent.action.END_MEET".equals(intent.getAction())) {
            super.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(LOG_TAG, "onTaskRemoved()");
    }

}
