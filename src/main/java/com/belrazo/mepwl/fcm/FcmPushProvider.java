/*
 * Connects Firebase Cloud Messaging to the session. register fetches the instance token and hands
 * it to onToken for device registration. It also starts BinderNotificationManager with a filter
 * that picks stale notifications and a listener that reacts to binder selection. scheduleNormalMia
 * and cancelNormalMia keep three things per notification id: a delayed handler message, the intent
 * to show when it fires, and a MeetStatusMonitor task. unregister reverses registration and drops
 * every pending message, task and intent.
 */
package com.belrazo.mepwl.fcm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FcmPushProvider extends BinderSession {
    private static final String TAG = "FcmPushProvider";
    /**
     * Intent of a pending MIA taken over by onBinderSelected. onBinderDeselected shows it again
     * for the same session key, and onNotificationDismissed drops it. Null when none is held.
     */
    private Intent ringIntent;

    private final BinderNotificationManager.Filter2 notificationListener
            = new BinderNotificationManager.Filter2() {

        @Override
        public boolean shouldCancel(StatusBarNotification notification, String binderId, long accessTime) {
            // Example: tag "b1_1500" with binderId "b1" and accessTime 2000 is cancelled. The same
            // tag with accessTime 1000, or a tag without a numeric timestamp, is kept.
            SessionTag notificationTag = SessionTag.parse(notification.getTag());
            final Long timestamp = notificationTag.timestamp;
            return notificationTag.sessionKey.equals(binderId) && timestamp != null
                    && timestamp < accessTime;
        }

        @Override
        public List<StatusBarNotification> filterActiveNotifications(StatusBarNotification[] notifications) {
            if (notifications == null || notifications.length == 0)
                return Collections.emptyList();

            // Each tag is parsed once here rather than once per dashboard item in the nested loop
            // below.
            SimpleArrayMap<StatusBarNotification, SessionTag> tagByNotification = new ArrayMap<>(notifications.length);
            for (StatusBarNotification notification : notifications)
                tagByNotification.put(notification, SessionTag.parse(notification.getTag()));

            CoreSdk sdk = CoreSdk.getInstance();
            OrgEntity orgEntity = sdk.getGroupManager().getGroup();

            // 1. collects all dashboard items
            // the user's binders hold the ACD conversations too (UserBinder.isAcd())
            List<UserBinder> binders = new ArrayList<>(sdk.getUserBinderCache().getEntities());
            List<UserBinder> msgBinders = Collections.<UserBinder>emptyList();
            // Entries of the second cache count only when the group has service requests enabled;
            // otherwise that list is empty.
            List<UserBinder> meets = orgEntity.isServiceRequestEnabled()
                    ? new ArrayList<>(sdk.getBinderCache().getEntities()) : Collections.<UserBinder>emptyList();

            List<UserBinder> dashboardItems = new ArrayList<>(
                    binders.size() + msgBinders.size() + meets.size());

            dashboardItems.addAll(binders);
            dashboardItems.addAll(msgBinders);
            dashboardItems.addAll(meets);

            // 2. find stale notifications
            List<StatusBarNotification> results = new ArrayList<>(notifications.length);
            for (UserBinder dashboardItem : dashboardItems) {
                String binderId = dashboardItem.getBoardId();
                // Both values are fetched lazily, at most once per dashboard item, and only if
                // some notification matches that item.
                Integer unreadFeedCount = null;
                Long accessedTime = null;
                for (StatusBarNotification notification : notifications) {
                    SessionTag notificationTag = tagByNotification.get(notification);
                    if (notificationTag != null && binderId.equals(notificationTag.sessionKey)) {
                        if (unreadFeedCount == null)
                            unreadFeedCount = dashboardItem.getUnreadFeedCount();
                        // With nothing unread, every notification for the binder is stale.
                        // Otherwise only a timestamped tag older than the binder's access time is
                        // stale. Example: with 2 unread and access time 2000, of tags "b1_1500",
                        // "b1_2500" and "b1", only "b1_1500" is returned.
                        if (unreadFeedCount == 0)  // no unread feeds
                            results.add(notification);
                        else {
                            if (notificationTag.timestamp != null) {
                                if (accessedTime == null)
                                    accessedTime = dashboardItem.getAccessedTime();
                                if (notificationTag.timestamp < accessedTime)
                                    results.add(notification);
                            }
                        }
                    }
                }
            }
            return results;
        }
    };

    private final ArrayMap<Integer, Intent> pendingIntents = new ArrayMap<>();
    private final ArrayMap<Integer, MeetStatusMonitor> pendingTasks = new ArrayMap<>();

    private final Handler handler = new PendingMessageHandler();

    /**
     * 30 000 milliseconds, the time a scheduled MIA waits in the handler before it is shown.
     */
    private static final int DEFAULT_MIA_DELAY = 30 * 1000; // 30 seconds

    @Override
    public void register() {
        Log.d(TAG, "register...");
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.i(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // A failed token fetch is only logged, so nothing is registered until a
                        // later onToken call.
                        FcmPushProvider.this.onToken(task.getResult().getToken());
                    }
                });
        BinderNotificationManager.getInstance().start(notificationListener);
        BinderNotificationManager.getInstance().setListener(meetRingListener);
    }

    @Override
    public void onToken(String token) {
        // Only whether the token is empty is logged, never the token itself.
        Log.d(TAG, "token = " + (TextUtils.isEmpty(token) ? "" : "***"));
        // Stored even when empty, which also clears the key that unregister checks before deleting
        // the token.
        sessionKey = token;
        if (!TextUtils.isEmpty(token)) {
            final String clientName = BinderAppManager.getInstance().getClientName();
            // With a known user id, the token is registered for that user. Otherwise
            // MEPClient.linkUser is called with it. Both pass the same action string.
            if (!TextUtils.isEmpty(userId)) {
                Log.d(TAG, "setToken: mAccountId={}", userId);
                MepClientInternal.registerDeviceToken(userId, sessionKey, clientName,
                        "belrazo.intent.action.FCM_NOTIFICATION");
            } else {
                MEPClient.linkUser(sessionKey, clientName, "belrazo.intent.action.FCM_NOTIFICATION");
            }
        }
    }

    @Override
    public void unregister() {
        Log.i(TAG, "unregister...");
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        if (!TextUtils.isEmpty(sessionKey)) {
            // deleteInstanceId blocks, so it runs on an AsyncTask background thread. The key is
            // cleared right away without waiting for the result.
            new TokenDeleteTask().execute();
            sessionKey = null;
        }

        BinderNotificationManager.getInstance().setListener(null);
        BinderNotificationManager.getInstance().release();

        // A null token removes every queued message, so no scheduled MIA fires after unregister.
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < pendingTasks.size(); i++)
            pendingTasks.valueAt(i).cancel(true);
        pendingTasks.clear();
        pendingIntents.clear();
    }

    private static class TokenDeleteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
                Log.d(TAG, "token deleted!");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Returns the intent that was pending for this id, or null when nothing was scheduled.
     * onBinderSelected keeps the result as ringIntent.
     */
    Intent cancelNormalMia(int notificationId) {
        Log.d(TAG, "cancel Normal MIA [{}]", notificationId);
        handler.removeMessages(notificationId);
        final AsyncTask<Intent, Void, Void> task = pendingTasks.remove(notificationId);
        if (task != null)
            task.cancel(true);
        return pendingIntents.remove(notificationId);
    }

    void scheduleNormalMia(int notificationId, Intent intent) {
        final String userId = intent.getStringExtra("user_id");
        final String meetId = intent.getStringExtra("session_key");
        Log.d(TAG, "scheduleNormalMIA: userId={}, sessionKey={}", userId, meetId);
        // A monitor starts only when both extras are present. A later schedule for the same id
        // replaces the stored monitor and cancels the earlier one.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(meetId)) {
            MeetStatusMonitor task = new MeetStatusMonitor(
                                    BinderAppManager.getAppContext(), userId, meetId);
            task.execute(intent);
            final MeetStatusMonitor previous = pendingTasks.put(notificationId, task);
            if (previous != null)
                previous.cancel(true);
        }

        // Runs whether or not a monitor started. Any earlier message for this id is removed first,
        // so a repeated schedule restarts the 30 second wait instead of queuing two.
        handler.removeMessages(notificationId);
        Message message = handler.obtainMessage(notificationId, intent);
        handler.sendMessageDelayed(message, DEFAULT_MIA_DELAY);
        pendingIntents.put(notificationId, intent);
        Log.d(TAG, "schedule Normal MIA [{}]", notificationId);
    }

    private final class PendingMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!(msg.obj instanceof Intent))
                return;

            // msg.what carries the notification id. If another message for that id is still
            // queued, the later message handles the intent and this one does nothing.
            if (hasMessages(msg.what)) {
                Log.d(TAG, "has more what = {}", msg.what);
                return;
            }

            // Removed before showing, so cancelNormalMia no longer returns an intent that has
            // already been displayed.
            pendingIntents.remove(msg.what);
            FCMService.showNormalNotification(BinderAppManager.getAppContext(), (Intent)msg.obj);
        }
    }

    /**
     * Parsed form of a notification tag: the part before the underscore is the session key, and
     * the part after it is an optional timestamp.
     */
    private static final class SessionTag {
        final String sessionKey;
        final Long timestamp;

        private SessionTag(String binderId, Long timestamp) {
            this.sessionKey = binderId;
            this.timestamp = timestamp;
        }

        /**
         * True only for a non-empty string of digits, so a sign or space leaves the timestamp
         * absent.
         */
        private static boolean isNumeric(String str) {
            if (TextUtils.isEmpty(str))
                return false;
            final int sz = str.length();
            for (int i = 0; i < sz; i++) {
                if (Character.isDigit(str.charAt(i)) == false) {
                    return false;
                }
            }
            return true;
        }

        // get the binder id and the access timestamp from the tag
        static SessionTag parse(String notificationTag) {
            if (TextUtils.isEmpty(notificationTag))
                return new SessionTag("", null);

            String[] segments = notificationTag.split("_"); // [ binderId, timestamp ]
            // Examples: "b1_1500" gives ("b1", 1500). "b1" and "b1_x" give ("b1", null). "a_b_1"
            // has three segments and gives ("a", null).
            if (segments.length != 2 || !isNumeric(segments[1]))
                return new SessionTag(segments[0], null);

            // A digit string too long for a long makes Long.valueOf throw, which is logged and
            // yields no timestamp.
            try {
                return new SessionTag(segments[0], Long.valueOf(segments[1]));
            } catch (Exception e) {
                Log.d(TAG, "unexpected tag " + notificationTag, e);
                return new SessionTag(segments[0], null);
            }
        }
    }

    private final BinderNotificationManager.Listener meetRingListener
            = new BinderNotificationManager.Listener() {

        @Override
        public void onNotificationOpened(String sessionKey) {
            Log.d(TAG, "cancelMeet: sessionKey={}", sessionKey);
            FCMService.cancelNotification(BinderAppManager.getAppContext(), sessionKey);
        }

        @Override
        public void onNotificationDismissed(String sessionKey) {
            Log.d(TAG, "onMeetRingHandled: mRingIntent={}, sessionKey={}", ringIntent, sessionKey);
            if (ringIntent == null)
                return;

            // Only an intent for the same session key is dropped; dismissing another session's
            // notification leaves it held.
            if (sessionKey.equals(ringIntent.getStringExtra("session_key"))) {
                ringIntent = null;
            }
        }

        @Override
        public void onBinderSelected(String sessionKey) {
            FCMService.cancelNotification(BinderAppManager.getAppContext(), sessionKey);
            Log.d(TAG, "onMeetRingStarted: Meet[{}] ringing, remove MIA notification.", sessionKey);
            // Maps the session key to the notification id used when scheduling. This cancels that
            // session's pending MIA and keeps its intent, or null if none was pending.
            int notificationId = FCMService.toNotificationId(sessionKey);
            ringIntent = cancelNormalMia(notificationId);
        }

        @Override
        public void onBinderDeselected(String sessionKey) {
            Log.d(TAG, "onMeetRingEnded: mRingIntent={}, sessionKey={}", ringIntent, sessionKey);
            if (ringIntent == null)
                return;

            if (sessionKey.equals(ringIntent.getStringExtra("session_key"))) {
                // Shows the MIA that was held back while the binder was selected, then clears it
                // so it appears only once.
                FCMService.showNormalNotification(BinderAppManager.getAppContext(), ringIntent);
                ringIntent = null;
            }
        }
    };
}
