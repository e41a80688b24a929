/*
 * Keeps the app's status-bar notifications in step with binder state through one shared instance.
 * start gets the system NotificationManager, stores a Filter2 and subscribes to the binder caches.
 * Cache updates and deletions then cancel matching notifications, and the filter decides which
 * ones match. Foreground changes are tracked so that the opened binder id is reported only while
 * the app is visible. release undoes start, after which every cancel method returns without acting
 * until start runs again.
 */
package com.belrazo.binder.ui.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.CoreSdk;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class BinderNotificationManager {
    private static final String TAG = "BinderNotificationManager";

    private static final BinderNotificationManager INSTANCE = new BinderNotificationManager();

    private NotificationManager notificationManager;
    private Filter2 filter;
    private Listener listener;
    private String currentBinderId;
    private String openedBinderId;

    private boolean foreground;

    /**
     * Handles binder cache changes. A deleted binder, or an updated one with no unread feeds, has
     * all its notifications passed to the cancel path. An updated binder with unread feeds is
     * handed to the filter with its accessed time as the cutoff.
     */
    private final CollectionListener<UserBinder> binderListener = new CollectionListener<UserBinder>() {
        @Override
        public void onAdded(Collection<UserBinder> collection) {
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            for (UserBinder ub : collection) {
                cancelNotification(ub.getBoardId());
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            for (UserBinder ub : collection) {
                if (ub.getUnreadFeedCount() == 0) {
                    cancelNotification(ub.getBoardId());
                } else {
                    cancelNotificationBefore(ub.getBoardId(), ub.getAccessedTime());
                }
            }
        }
    };

    /**
     * Copies app visibility into foreground, which decides whether getOpenedBinderId returns a
     * value.
     */
    private final ForegroundTracker.ForegroundListener activityListener = new ForegroundTracker.ForegroundListener() {
        @Override
        public void onBackground() {
            foreground = false;
            Log.d(TAG, "become background");
        }

        @Override
        public void onForeground(Activity activity) {
            foreground = true;
            Log.d(TAG, "become foreground");
        }
    };

    private BinderNotificationManager() {

    }

    public static BinderNotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs once at the end of start to clear notifications already showing that the filter picks
     * out. getActiveNotifications needs API 23, which is why the version guard comes first.
     */
    private void cancelFilteredNotifications() {
        if (notificationManager == null)
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        if (activeNotifications == null || activeNotifications.length == 0)
            return;
        if (filter == null)
            return;
        List<StatusBarNotification> filtered = filter.filterActiveNotifications(activeNotifications);
        for (StatusBarNotification sbn : filtered) {
            Log.d(TAG, "filter out notification[tag={}, id={}]", sbn.getTag(), sbn.getId());
            notificationManager.cancel(sbn.getTag(), sbn.getId());
        }
    }

    public void cancelNotification(String binderId) {
        // Passes the largest long as the time, which is the widest cutoff the filter can receive
        // for this binder.
        cancelNotificationBefore(binderId, Long.MAX_VALUE);
    }

    /**
     * Does nothing if the binder id is empty, the manager or filter is null, or the API level is
     * below 23. Otherwise it tests each active notification with shouldCancel and cancels it by
     * tag and id, so the filter alone defines which notifications belong to a binder.
     */
    public void cancelNotificationBefore(String binderId, long time) {
        if (TextUtils.isEmpty(binderId))
            return;
        if (notificationManager == null)
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        if (activeNotifications == null)
            return;

        if (filter == null)
            return;

        for (StatusBarNotification sbn : activeNotifications) {
            if (filter.shouldCancel(sbn, binderId, time)) {
                notificationManager.cancel(sbn.getTag(), sbn.getId());
                Log.d(TAG, "remove notification[tag={}, id={}], time={}", sbn.getTag(), sbn.getId(), time);
            }
        }
    }

    public void cancelAllNotifications() {
        if (notificationManager == null)
            return;
        // Acts only below API 23, where the per-binder path cannot list active notifications.
        // There it falls back to clearing everything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return;

        // NOTE: this will cancel all notifications from this app.
        notificationManager.cancelAll();
    }

    public String getCurrentBinderId() {
        return currentBinderId;
    }

    /**
     * Returns null while the app is in the background, so callers treat the binder as not open
     * even if openedBinderId is still set.
     */
    public String getOpenedBinderId() {
        if (foreground)
            return openedBinderId;
        return null;
    }

    public void notifyNotificationDismissed(String binderId) {
        if (listener != null)
            listener.onNotificationDismissed(binderId);
    }

    public void notifyNotificationOpened(String binderId) {
        if (listener != null)
            listener.onNotificationOpened(binderId);
    }

    /**
     * Removes the listener from the caches chosen by the current group flags, then drops the
     * manager and filter.
     */
    public void release() {
        listener = null;
        ForegroundTracker.get().removeListener(activityListener);

        CoreSdk coreSdk = CoreSdk.getInstance();
        coreSdk.getUserBinderCache().removeCollectionListener(binderListener);
        if (coreSdk.getGroupManager().getGroup().isServiceRequestEnabled()) {
            coreSdk.getBinderCache().removeCollectionListener(binderListener);
        }
        if (coreSdk.getGroupManager().getGroup().isAcdEnabled()) {
            coreSdk.getBinderCache().removeCollectionListener(binderListener);
        }
        notificationManager = null;
        filter = null;
    }

    /**
     * An equal value, including both null, changes nothing. Otherwise the field is updated before
     * the callbacks fire, deselect first and then select, and empty ids are skipped. Example:
     * switching from A to B calls onBinderDeselected(A) and then onBinderSelected(B); switching
     * from A to null calls only onBinderDeselected(A).
     */
    public void setCurrentBinderId(String binderId) {
        if (Objects.equals(currentBinderId, binderId))
            return;

        String oldBinderId = currentBinderId;
        currentBinderId = binderId;
        if (listener != null) {
            if (!TextUtils.isEmpty(oldBinderId))
                listener.onBinderDeselected(oldBinderId);
            if (!TextUtils.isEmpty(currentBinderId))
                listener.onBinderSelected(currentBinderId);
        }
    }

    /**
     * The manager and filter are stored before the cache listeners are added, so cache callbacks
     * can cancel right away. Foreground is read before the tracker listener is added. If the
     * context or the manager is missing, the method returns with nothing registered.
     */
    public void start(Filter2 filter) {
        Context ctx = BinderAppManager.getAppContext();
        if (ctx == null)
            return;
        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        this.filter = filter;

        CoreSdk coreSdk = CoreSdk.getInstance();
        coreSdk.getUserBinderCache().addCollectionListener(binderListener);
        if (coreSdk.getGroupManager().getGroup().isServiceRequestEnabled()) {
            coreSdk.getBinderCache().addCollectionListener(binderListener);
        }
        if (coreSdk.getGroupManager().getGroup().isAcdEnabled()) {
            coreSdk.getBinderCache().addCollectionListener(binderListener);
        }
        foreground = ForegroundTracker.get().isForeground();
        ForegroundTracker.get().addListener(activityListener);

        cancelFilteredNotifications();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOpenedBinderId(String openedBinder) {
        this.openedBinderId = openedBinder;
        Log.d(TAG, "opened binder id, " + openedBinderId);
    }

    /**
     * Supplied to start; decides which notifications belong to a binder and which active ones to
     * clear at startup.
     */
    public interface Filter2 {
        boolean shouldCancel(StatusBarNotification sbn, String binderId, long time);

        List<StatusBarNotification> filterActiveNotifications(StatusBarNotification[] activeNotifications);
    }

    /**
     * Receives selection changes from setCurrentBinderId and the notification events passed on by
     * notifyNotificationOpened and notifyNotificationDismissed. release clears it.
     */
    public interface Listener {
        void onBinderDeselected(String binderId);

        void onBinderSelected(String binderId);

        void onNotificationDismissed(String binderId);

        void onNotificationOpened(String binderId);
    }
}
