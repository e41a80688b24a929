package com.belrazo.mepwl.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepwl.notification.MEPNotificationActivity
import com.belrazo.util.Log

class HeadsUpBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val meetId = intent.getStringExtra("meetId")
        if (TextUtils.isEmpty(meetId)) {
            return
        }
        val userId = intent.getStringExtra("userId")
        val pushProvider = MepClientInternal.getAccountCallback() as FcmPushProvider
        Log.d(TAG, "onReceive: meetId={}, userId={}", meetId, userId)

        // A missing actionType reads as 0 and is handled as dismiss.
        val type = intent.getIntExtra("actionType", 0)
        when (type) {
            1 -> {//accept
                val activity = MEPNotificationActivity.createIntent(context.applicationContext)
                activity.action = "com.belrazo.action.ACCEPT_TO_JOIN_MEET"
                activity.putExtras(intent)
                context.applicationContext.startActivity(activity)
                // Every branch cancels the scheduled normal notification first, so it cannot
                // reappear after the user has responded.
                pushProvider.cancelNormalMia(FCMService.toNotificationId(meetId))
                FCMService.cancelNotification(context, meetId)
            }
            10 -> {// swiped out: replace the heads-up with a normal notification
                pushProvider.cancelNormalMia(FCMService.toNotificationId(meetId))
                // The swipe intent carries all original push extras, which showNormalNotification
                // needs for session_key, title and text.
                FCMService.showNormalNotification(context, intent);
            }
            else ->//dismiss
            {
                pushProvider.cancelNormalMia(FCMService.toNotificationId(meetId))
                FCMService.cancelNotification(context, meetId)
            }
        }
    }

    companion object {
        private val TAG = "HeadsUpBroadcastReceiver"
    }
}
