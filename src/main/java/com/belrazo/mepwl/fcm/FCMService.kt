package com.belrazo.mepwl.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.belrazo.binder.ui.app.BinderAppManager
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.notification.BinderNotificationManager
import com.belrazo.mepsdk.MEPClient
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepwl.R
import com.belrazo.mepwl.notification.MEPNotificationActivity
import com.belrazo.sdk.notification.NotificationHelper
import com.belrazo.util.Log

private val TAG = FCMService::class.java.simpleName

class FCMService : FirebaseMessagingService() {

    companion object FCMCompanion {
        /**
         * NEW_TASK is required because callers start this from a service or receiver context.
         * auto_launch is set before putExtras, so an auto_launch extra in the source intent
         * overrides false.
         */
        private fun buildActivityIntent(context: Context, intent: Intent): Intent {
            val intent1 = Intent(context, MEPNotificationActivity::class.java)
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent1.putExtra("auto_launch", false)
            intent1.putExtras(intent)
            return intent1
        }

        private fun createBuilder(context: Context, channelId: String, title: String?, text: String?): NotificationCompat.Builder {
            val builder = NotificationCompat.Builder(context, channelId)
            // The title is only set when non-empty. The text is always set, even when null.
            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title)
            }
            builder.setSmallIcon(R.drawable.ic_notification)
            builder.setColor(ContextCompat.getColor(context, R.color.mxColorAccent))
            builder.setContentText(text)
            builder.setWhen(System.currentTimeMillis())
            builder.setTicker(text)
            // support expanded notifications
            val textStyle = NotificationCompat.BigTextStyle()
            textStyle.bigText(text)
            builder.setStyle(textStyle)

            builder.setAutoCancel(true)
            return builder
        }

        /**
         * Numeric keys become their own id, e.g. "12345" gives 12345. Non-numeric keys, or numbers
         * outside the Int range, fall back to hashCode. Either way the same key always yields the
         * same id, so later cancel and notify calls find the same tag and id pair.
         */
        @JvmStatic
        fun toNotificationId(sessionKey: String): Int {
            try {
                return Integer.parseInt(sessionKey)
            } catch (e: Exception) {
                return sessionKey.hashCode()
            }
        }

        private fun validateSessionKey(sessionKey: String): String {
            return sessionKey
        }

        @JvmStatic
        fun cancelNotification(ctx: Context, sessionKey: String) {
            if (TextUtils.isEmpty(sessionKey)) {
                return
            }
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val newTag = validateSessionKey(sessionKey)
            val id = toNotificationId(sessionKey)
            Log.d(TAG, "remove MIA [{}]", sessionKey)
            nm.cancel(sessionKey, id)
        }

        @JvmStatic
        fun showNormalNotification(ctx: Context, intent: Intent) {
            var title: String? = intent.getStringExtra("title")
            val text = MEPClient.getNotificationMessageText(ctx, intent)
            if (TextUtils.isEmpty(title)) {
                title = ctx.resources.getString(R.string.app_name)
            }
            val sessionKey = intent.getStringExtra("session_key")
            if (TextUtils.isEmpty(sessionKey)) {
                return
            }
            // skip if the ring screen for this call is already shown
            if (sessionKey == BinderNotificationManager.getInstance().currentBinderId) {
                Log.d(TAG, "sendMIANotification canceled, RingActivity is already started!")
                return
            }
            if (sessionKey == LiveMeetManager.getInstance()?.meetId) {
                Log.d(TAG, "sendMIANotification canceled, meet is already in progress!")
                return
            }
            val newTag = validateSessionKey(sessionKey)
            val id = toNotificationId(sessionKey)
            val pushProvider = MepClientInternal.getAccountCallback() as FcmPushProvider
            // This drops any scheduled normal notification for this id so it is not shown a second
            // time.
            pushProvider.cancelNormalMia(id)
            // This extra reaches MEPNotificationActivity through the putExtras copy in
            // buildActivityIntent.
            intent.putExtra("fromNormalMIA", true)
            val binderCtx = BinderAppManager.getInstance()
            val channelId = binderCtx.notificationChannelID
            val builder = createBuilder(ctx, channelId, title, text)
            builder.setContentIntent(PendingIntent.getActivity(ctx, id, buildActivityIntent(ctx, intent), PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            val n = builder.build()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancelling first removes the heads-up posted under this tag and id, so the normal
            // notification is posted fresh rather than updating the insistent one.
            nm.cancel(sessionKey, id)
            nm.notify(sessionKey, id, n)
            Log.d(TAG, "sendMIANormalNotification, show normal MIA [{}]", sessionKey);
        }
    }

    private fun showHeadsUpNotification(intent: Intent, title: String?, text: String?) {
        val sessionKey = intent.getStringExtra("session_key")
        if (TextUtils.isEmpty(sessionKey)) {
            return
        }

        // skip if the ring screen for this call is already shown
        if (sessionKey == BinderNotificationManager.getInstance().currentBinderId) {
            Log.d(TAG, "sendMIANotification canceled, RingActivity is already started!")
            return
        }
        if (sessionKey == LiveMeetManager.getInstance()?.meetId) {
            Log.d(TAG, "sendMIANotification canceled, meet is already in progress!")
            return
        }

        val userId = intent.getStringExtra("user_id")
        val newTag = validateSessionKey(sessionKey)
        val id = toNotificationId(sessionKey)
        val binderCtx = BinderAppManager.getInstance()
        val channelId = binderCtx.highPriorityNotificationChannelID
        val builder = createBuilder(this, channelId, title, text)
        builder.setFullScreenIntent(PendingIntent.getActivity(this, id, buildActivityIntent(this, intent), PendingIntent.FLAG_UPDATE_CURRENT), true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setLights(Color.GREEN, 1000, 1000)
        builder.setCategory("call")
        // The pattern alternates 1000 ms waits and vibrations over 32 entries, about 32 s in
        // total.
        builder.setVibrate(longArrayOf(1_000, 1_000, 1_000, 1_000, 1_000,
                1_000, 1_000, 1_000, 1_000, 1_000,
                1_000, 1_000, 1_000, 1_000, 1_000,
                1_000, 1_000, 1_000, 1_000, 1_000,
                1_000, 1_000, 1_000, 1_000, 1_000,
                1_000, 1_000, 1_000, 1_000, 1_000,
                1_000, 1_000))
        builder.setSound(Uri.parse("android.resource://$packageName/${R.raw.bell19}"))
        var intent1: Intent
        // decline button
        intent1 = Intent(this, HeadsUpBroadcastReceiver::class.java)
        intent1.putExtra("meetId", sessionKey)
        intent1.putExtra("userId", userId)
        intent1.putExtra("notificationId", id)
        intent1.putExtra("notificationTag", sessionKey)
        intent1.putExtra("actionType", 0)
        val close = PendingIntent.getBroadcast(this, id, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        // accept button
        intent1 = Intent(this, HeadsUpBroadcastReceiver::class.java)
        intent1.putExtra("meetId", sessionKey)
        intent1.putExtra("userId", userId)
        intent1.putExtra("notificationId", id)
        intent1.putExtra("notificationTag", sessionKey)
        intent1.putExtra("actionType", 1)

        // PendingIntents that differ only in extras count as equal, and FLAG_UPDATE_CURRENT would
        // overwrite one with another. Decline uses id as its request code, while accept and swipe
        // hash the key with one and two leading spaces, so the three broadcasts keep separate
        // request codes.
        val unique_int = (" $sessionKey").hashCode()
        val open = PendingIntent.getBroadcast(this, unique_int, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_checkmark, getString(R.string.Accept), open);
        builder.addAction(R.drawable.ic_close, getString(R.string.Dismiss), close);
        // swipe out
        intent1 = Intent(this, HeadsUpBroadcastReceiver::class.java)
        intent1.putExtras(intent.extras)
        intent1.putExtra("meetId", sessionKey)
        intent1.putExtra("userId", userId)
        intent1.putExtra("actionType", 10)

        val unique_int2 = ("  $sessionKey").hashCode()
        val swipe = PendingIntent.getBroadcast(this, unique_int2, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(swipe);
        val n = builder.build()
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened. It is
        // set on the built Notification because it is applied after build().
        n.flags = n.flags or Notification.FLAG_INSISTENT
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(sessionKey, id, n)
        Log.d(TAG, "sendMIANotification, show heads-up MIA [{}]", sessionKey);
        // This schedules the fallback normal notification under the same id. Every receiver action
        // and showNormalNotification cancel it through cancelNormalMia. The cast throws if the
        // account callback is null or is another type.
        val pushProvider = MepClientInternal.getAccountCallback() as FcmPushProvider
        pushProvider.scheduleNormalMia(id, intent)
    }

    private fun showPlainNotification(originalIntent: Intent, title: String?, text: String?, tag: String?) {
        // The current time truncated to Int gives each plain notification a new id, so they stack
        // instead of replacing each other. Two arriving in the same millisecond share an id.
        val id = System.currentTimeMillis().toInt()
        val binderCtx = BinderAppManager.getInstance()
        val channelId = binderCtx.notificationChannelID
        val builder = createBuilder(this, channelId, title, text)
        builder.setContentIntent(PendingIntent.getActivity(this, id, buildActivityIntent(this, originalIntent), PendingIntent.FLAG_UPDATE_CURRENT));
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        val n = builder.build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // tag may be null, in which case only id identifies the notification.
        nm.notify(tag, id, n)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val intent = Intent()
        val data = remoteMessage.data
        // Every data payload entry becomes a String extra, so downstream checks read them as
        // strings.
        for (key in data.keys) {
            val value = data[key]
            intent.putExtra(key, value)
        }
        Log.d(TAG, "onMessageReceived: intent={}", intent.extras)
        if (!MEPClient.isMEPNotification(intent)) {
            Log.d(TAG, "it is not a MEP notification, ignore")
            return
        }
        if (MEPClient.isBadgeNotification(intent)) {
            Log.d(TAG, "it is a badge notification, ignore")
            return
        }

        //test if it is MIA notification
        val locKey = intent.getStringExtra("action_loc_key")
        if ("MIA" == locKey) { //call it as Heads-up here
            var title: String? = intent.getStringExtra("title")
            val textString = MEPClient.getNotificationMessageText(this, intent)
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name)
            } else {
                // A privacy message hides the sender's title behind a generic one. An empty title
                // stays the app name.
                if (NotificationHelper.isPrivacyMessage(intent)) {
                    title = getString(R.string.Someone_is_calling_you)
                }
            }
            showHeadsUpNotification(intent, title, textString)
        } else {
            var title: String?
            var textString: String?
            var tag: String? = null

            val notification = remoteMessage.notification
            if (notification != null) {// fcm push notification message
                tag = notification.tag
                if (!TextUtils.isEmpty(tag)) {
                    val openedBinderId = BinderNotificationManager.getInstance().openedBinderId
                    val meetBinderId = LiveMeetManager.getInstance()?.hostId ?: ""// binder of the meet in progress
                    if (openedBinderId != null) {
                        // Substring match: any tag containing the opened binder id, or the id of
                        // the binder hosting the current meet, is suppressed.
                        val n = tag!!.contains(openedBinderId as CharSequence)
                        if (n) {
                            Log.d(TAG, "binder opened, ignore")
                            return
                        }
                    }
                    if (!TextUtils.isEmpty(meetBinderId)) {
                        val n = tag!!.contains(meetBinderId)
                        if (n) {
                            Log.d(TAG, "binder opened, ignore")
                            return
                        }
                    }
                }
                title = notification.title
                textString = notification.body
            } else {// fcm push data message
                // Data-only messages carry the title in arg1.
                title = intent.getStringExtra("arg1")
                textString = MEPClient.getNotificationMessageText(this, intent)
            }

            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name)
            }
            showPlainNotification(intent, title, textString, tag)
        }
    }

    override fun onNewToken(s: String) {
        super.onNewToken(s)
        val client = MepClientInternal.getAccountCallback()
        // Without an installed account callback the new token is dropped.
        if (client != null) {
            client.onToken(s)
        }
    }
}
