package com.belrazo.sdk.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.Map;

/**
 * Reads the app's push notifications: the extras of a push (request JSON, board_id, session_key,
 * feed_sequence, badge, action_loc_key, title/arg1 and body) as the FCM service hands them on.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * A push of this app carries its request, a chat or meet key, or a badge.
     */
    public static boolean isValidRemoteNotification(Intent intent) {
        if (intent == null) {
            return false;
        }
        return !TextUtils.isEmpty(intent.getStringExtra("request"))
                || !TextUtils.isEmpty(intent.getStringExtra("board_id"))
                || !TextUtils.isEmpty(intent.getStringExtra("session_key"))
                || !TextUtils.isEmpty(intent.getStringExtra("badge"));
    }

    public static String getNotificationMessageText(Context context, Intent intent) {
        return intent == null ? null : intent.getStringExtra("body");
    }

    /**
     * The org hides who sent a push (has_push_privacy).
     */
    public static boolean isPrivacyMessage(Intent intent) {
        OrgEntity org = SessionManager.getInstance().getOrg();
        return org != null && org.hasPushPrivacy();
    }

    public static void clearNotificationByBinderId(String binderId) {
        BinderNotificationManager.getInstance().cancelNotification(binderId);
    }

    /**
     * Opens what a tapped push is about: its meet or its chat at the feed.
     */
    public static void handleNotificationIntent(Context context, Intent intent) {
        MEPClient.parseRemoteNotification(intent, new ApiCallback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> result) {
                Log.d(TAG, "handleNotificationIntent: {}", result);
                if (result.containsKey("meet_id")) {
                    MEPClient.joinMeetWithoutPassword(result.get("meet_id"), null);
                } else if (result.containsKey("chat_id")) {
                    String sequence = result.get("feed_sequence");
                    MEPClient.openChat(result.get("chat_id"), TextUtils.isEmpty(sequence) ? 0L : Long.parseLong(sequence), null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "handleNotificationIntent: errorCode={}, errorMsg={}", errorCode, errorMsg);
            }
        });
    }
}
