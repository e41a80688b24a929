/*
 * Watches one meeting for up to 30 seconds, then shows the normal notification for the intent it
 * was started with. onPreExecute picks a status interactor and subscribes it. doInBackground
 * stores the intent and waits on a one-count latch, which the end, joined and declined callbacks
 * release. onPostExecute shows the notification unless the task was cancelled, then cleans up the
 * interactor. An instance runs only once, since the latch cannot be reset.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.MeetStatusInteractor;
import com.belrazo.binder.model.interactor.MeetStatusInteractorImpl;
import com.belrazo.binder.model.interactor.MeetStatusPoller;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Query the Meet Status
 */
public class MeetStatusMonitor extends AsyncTask<Intent, Void, Void> implements MeetStatusInteractor.MeetStatusListener {

    private final Context context;
    private final String userId;
    private final String sessionKey;
    private Intent intent;
    private MeetStatusInteractor interactor;

    /**
     * One count, so the first of onMeetEnded, onUserJoined or onUserDeclined ends the wait; later
     * calls change nothing.
     */
    private CountDownLatch endLatch = new CountDownLatch(1);

    public MeetStatusMonitor(Context context, String userId, String sessionKey) {
        this.context = context;
        this.userId = userId;
        this.sessionKey = sessionKey;
    }

    private void updateMia(String sessionKey) {
        Log.d("MeetStatusMonitor", "updateMIA: sessionKey={}", sessionKey);
        // An empty session key or a missing intent shows nothing.
        if (TextUtils.isEmpty(sessionKey))
            return;
        Log.d("MeetStatusMonitor", "updateMIA: mIntent={}", intent);
        if (intent != null)
            FCMService.showNormalNotification(context, intent);
    }

    @Override
    public void onMeetEnded() {
        Log.d("MeetStatusMonitor", "onMeetEnded: ");
        endLatch.countDown();
    }

    @Override
    public void onUserJoined() {
        Log.d("MeetStatusMonitor", "onUserJoined: ");
        endLatch.countDown();
    }

    @Override
    public void onUserDeclined() {
        Log.d("MeetStatusMonitor", "onUserDeclined: ");
        endLatch.countDown();
    }

    @Override
    protected Void doInBackground(Intent... intents) {
        Log.d("MeetStatusMonitor", "doInBackground: await...");
        if (intents != null && intents.length > 0)
            this.intent = intents[0];
        try {
            // Returns after 30 seconds even if no event arrived, so the notification is shown on
            // timeout as well. cancel(true) interrupts this wait, and the exception is only
            // printed.
            endLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("MeetStatusMonitor", "doInBackground: await...done");
        return null;
    }

    @Override
    protected void onPostExecute(Void resp) {
        Log.d("MeetStatusMonitor", "onPostExecute: ");
        boolean cancelled = isCancelled();
        if (!cancelled)
            updateMia(sessionKey);
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onUserNotJoined() {
        Log.d("MeetStatusMonitor", "onUserNotJoin: ");
    }

    @Override
    protected void onCancelled() {
        Log.d("MeetStatusMonitor", "onCancelled: ");
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d("MeetStatusMonitor", "onPreExecute: ");
        EntityBase acct = null;
        // The account is looked up only when site names are enabled. A found account gives a
        // poller built on its object id. Otherwise, including when no account matches, the
        // current-domain interactor is used.
        if (AppUtils.isSiteNameEnabled(context)) {
            acct = new AccountInteractorImpl().findAccountByUserId(userId);
        }
        Log.d("MeetStatusMonitor", "onStartCommand: acct={}, meetId={}", acct, sessionKey);
        if (AppUtils.isSiteNameEnabled(context) && acct != null) {
            Log.d("MeetStatusMonitor", "onPreExecute: from another domain");
            interactor = new MeetStatusPoller(acct.getObjectId());
        } else {
            Log.d("MeetStatusMonitor", "onPreExecute: from current domain");
            interactor = new MeetStatusInteractorImpl();
        }
        // Runs on the main thread before doInBackground, so the listener is subscribed before the
        // wait begins.
        interactor.bind(sessionKey, this);
        interactor.subscribe();
    }
}
