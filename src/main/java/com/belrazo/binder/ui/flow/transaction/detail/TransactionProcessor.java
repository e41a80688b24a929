/*
 * Sends the button actions of transaction steps to each transaction's callback URL and tracks them
 * until the transaction and step show they are done, the request fails, or a timer runs out.
 * process and processAll turn steps into ProcessingAction entries in pendingActions, and
 * sendRequest posts them with OkHttp and arms a per-action timeout message. The TimeoutHandler,
 * the cache's update and delete events and markFailed all end in notifyProcessResult, which
 * recomputes the counts, updates the processing flag and reports total, done and failed to every
 * registered ProcessListener. processAction is an untracked send whose failures go only to the
 * listener passed in, and steps of transactions without a callback URL go to the SDK's transaction
 * button listener instead. The single instance lives until the board cache calls cleanup, and the
 * static checkTransactionInBinder separately looks up whether a binder holds a transaction with a
 * given sequence.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.TransactionBoardCache;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process transaction step actions
 */
public final class TransactionProcessor implements TransactionBoardCache.CleanupListener {

    private final static String TAG = TransactionProcessor.class.getSimpleName();
    /**
     * Created lazily by getInstance and reset to null by cleanup.
     */
    private volatile static TransactionProcessor instance = null;
    /**
     * Actions sent or waiting for a result. Entries stay after they finish or fail until
     * notifyProcessResult finds all finished, processPending drops finished ones, a delete event
     * removes them, process or processAll start while nothing is in progress, or cleanup clears
     * all.
     */
    private final Set<ProcessingAction> pendingActions = new ArraySet<>();
    /**
     * Receivers of notifyProcessResult; the detail fragment adds itself in onCreate and removes
     * itself in onDestroy.
     */
    private final ArraySet<ProcessListener> listeners = new ArraySet<>();
    /**
     * Delivers per-action timeout messages (what is the action id) and TIMEOUT_MESSAGE notices
     * from markFailed, on the looper of the thread that created the processor.
     */
    private final TimeoutHandler timeoutHandler = new TimeoutHandler();
    /**
     * True while some pending action is neither finished nor failed, as recomputed in
     * notifyProcessResult; the send paths set it and cleanup clears it.
     */
    private boolean processing = false;
    /**
     * Attached to the board cache only while actions are in flight: added before sending, removed
     * once all pending actions are finished or on cleanup.
     */
    private final CollectionListener<Transaction> transactionListener = new CollectionListener<Transaction>() {

        @Override
        public void onAdded(Collection<Transaction> elements) {
        }

        @Override
        public void onDeleted(Collection<Transaction> elements) {
            // Pending actions whose transaction is among the deleted ones are removed outright;
            // listeners hear of it only when one matched and the processing flag is still set.
            if (!pendingActions.isEmpty()) {
                boolean notify = false;
                Iterator<ProcessingAction> iterator = pendingActions.iterator();
                while (iterator.hasNext()) {
                    ProcessingAction processing = iterator.next();
                    for (Transaction transaction : elements) {
                        if (transaction.equals(processing.transaction)) {
                            iterator.remove();
                            notify = true;
                            break;
                        }
                    }
                }

                if (notify && processing) {
                    Log.d(TAG, "Processing, delete event received.");
                    notifyProcessResult();
                }
            }
        }

        @Override
        public void onUpdated(Collection<Transaction> elements) {
            // Updates are ignored unless actions are pending and still in progress.
            if (pendingActions.isEmpty()) {
                return;
            }

            if (!processing) {
                return;
            }

            boolean notify = false;
            for (ProcessingAction processing : pendingActions) {
                for (Transaction transaction : elements) {
                    if (transaction.equals(processing.transaction)) {
                        // When the stored transaction or step now counts as skipped (isStarted, or
                        // a non-zero status), the action's timeout is cancelled so it cannot later
                        // mark the action timed out.
                        if (isStepSkipped(processing.transaction, processing.step)) {
                            timeoutHandler.removeMessages(processing.id);
                        }
                        notify = true;
                        break;
                    }
                }
            }

            if (notify) {
                Log.d(TAG, "Processing, update event received.");
                notifyProcessResult();
            }

        }
    };
    /**
     * Board cache whose transactions process() resolves against and whose events drive progress
     * reports.
     */
    private final TransactionBoardCache transactionManager;

    private TransactionProcessor() {
        transactionManager = CoreSdk.getInstance().getTransactionBoardCache();
        // Registers as cleanup listener so the cache can call cleanup().
        transactionManager.addListener(this);
    }

    /**
     * Log text for an action, e.g. ProcessingAction{binder=B, id=5, step=2, action=approve};
     * ProcessingAction.toString uses it too.
     */
    private static String describeAction(WorkflowTask transaction,
                                         WorkflowTask.TaskStep step,
                                         WorkflowTask.StepAction action) {
        return "ProcessingAction{binder=" + transaction.getBinderId() +
                ", id=" + transaction.getSequence() +
                ", step=" + step.getSequence() +
                ", action=" + action.id + "}";
    }

    /**
     * JSON posted to the callback URL: binder id, the transaction and step sequences as strings (5
     * and 2 become "5" and "2"), the button id, the payload, and an assignee object holding only
     * its non-empty user id, email and unique id. Returns null if JSONObject rejects a value, and
     * callers treat that as a failure.
     */
    private static String buildRequestBody(WorkflowTask transaction,
                                           WorkflowTask.TaskStep step,
                                           WorkflowTask.StepAction action) {
        JSONObject root = new JSONObject();
        try {
            root.put("binder_id", transaction.getBinderId());
            root.put("transaction_id", String.valueOf(transaction.getSequence()));
            root.put("step_id", String.valueOf(step.getSequence()));
            root.put("button_id", action.id);
            root.put("payload", action.payload);
            User2 assignee = step.getAssignee();
            if (assignee != null) {
                JSONObject subRoot = new JSONObject();
                String userId = assignee.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    subRoot.put("user_id", userId);
                }
                String email = assignee.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    subRoot.put("email", email);
                }
                String phoneNum = assignee.getUniqueId();
                if (!TextUtils.isEmpty(phoneNum)) {
                    subRoot.put("unique_id", phoneNum);
                }
                root.put("assignee", subRoot);
            }
            return root.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to composite Json body for " +
                    describeAction(transaction, step, action), e);
            return null;
        }
    }

    /**
     * Built on first call; after cleanup a new instance is created and registers with the current
     * cache again.
     */
    public static TransactionProcessor getInstance() {
        if (instance == null) {
            instance = new TransactionProcessor();
        }
        return instance;
    }

    /**
     * Used instead of an HTTP request when a transaction has no callback URL. The step and action
     * go to the SDK's transaction button listener as TransactionData, with the step sequence as a
     * string. Nothing is tracked, and without a listener the action is only logged.
     */
    private void notifySdkAction(String binderId, WorkflowTask transaction,
                                 WorkflowTask.TaskStep step, WorkflowTask.StepAction stepAction) {
        ActionListener<TransactionData> listener =
                ChatClientDelegateImpl.getInstance().getOnTransactionButtonListener();
        if (listener == null) {
            Log.w(TAG, "handleSDK(): no transaction callback!");
            return;
        }
        TransactionData data = new TransactionData(binderId,
                transaction.getSequence(),
                String.valueOf(step.getSequence()),
                stepAction.id, stepAction.payload,
                transaction.getCallbackUrl(), transaction.getStepTimeout());
        listener.onAction(null, data);
    }

    /**
     * Send request for processing action.
     * @param processingAction Action waiting for processing
     */
    private void sendRequest(final ProcessingAction processingAction) {

        // Without a callback URL nothing is sent and no timeout is armed; the action stays in
        // pendingActions as it was.
        final String url = processingAction.transaction.getCallbackUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // A resend starts clean: the failure flag is reset and any older timeout for this id is
        // dropped before a new one is armed.
        processingAction.timedOut = false;
        timeoutHandler.removeMessages(processingAction.id);
        final String body = buildRequestBody(processingAction.transaction,
                processingAction.step, processingAction.action);

        if (body == null) {
            markFailed(processingAction);
            return;
        }

        // The step timeout, in milliseconds, serves both as OkHttp's connect timeout and as the
        // delay of this action's timeout message; a new client is built for each request.
        final long timeout = processingAction.transaction.getStepTimeout();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        OkHttpClient client = clientBuilder.build();
        RequestBody requestBody = RequestBody.create(
                MediaType.get("application/json"), body);

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(requestBody);

        Callback callback = new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "send request for {}, receive response({})", processingAction.toString(),
                        response);
                // If the transaction now reports isStarted or the step has a status, the reply no
                // longer matters and the response is only closed.
                if (isStepSkipped(processingAction.transaction, processingAction.step)) {
                    response.close();
                    return;
                }

                // Any status other than 200 is a failure. A 200 fails only when the body has an
                // "error" object and no non-empty "message": {"error":{}} fails,
                // {"error":{},"message":"ok"} does not, and a body that is not JSON fails too. A
                // successful reply changes nothing here; completion is read later from the
                // transaction and step.
                if (response.code() != 200) {
                    response.close();
                    markFailed(processingAction);
                } else {
                    // verify response body
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.optJSONObject("error") != null &&
                                TextUtils.isEmpty(json.optString("message", ""))) {
                            markFailed(processingAction);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for " + processingAction.toString()
                                + ", parse response caught exception.", e);
                        markFailed(processingAction);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "send request for " + processingAction.toString()
                        + " caught exception, {}", e);
                if (isStepSkipped(processingAction.transaction, processingAction.step)) {
                    return;
                }
                markFailed(processingAction);
            }
        };

        client.newCall(builder.build()).enqueue(callback);

        // The timeout message carries the action id as what; if it fires before the action
        // finishes or fails, TimeoutHandler marks the action timed out.
        if (!isStepSkipped(processingAction.transaction, processingAction.step) &&
                !processingAction.isFailed()) {
            timeoutHandler.sendEmptyMessageDelayed(processingAction.id, timeout);
        }
    }

    /**
     * A step counts as skipped when the transaction reports isStarted or the step's status is
     * anything but 0. Such steps are not sent, and replies for them are not counted as failures.
     */
    private boolean isStepSkipped(WorkflowTask transaction, WorkflowTask.TaskStep step) {
        if (transaction.isStarted()) {
            return true;
        }
        //noinspection RedundantIfStatement
        if (step.getStatus() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes the counts from pendingActions and broadcasts them. Counts {3, 1, 1} leave
     * processing true because 3 > 1 + 1, while {3, 2, 1} set it false.
     */
    private void notifyProcessResult() {
        if (pendingActions.isEmpty()) {
            return;
        }
        int []counts = getProgressCounts();
        processing = counts[0] > (counts[1] + counts[2]);

        // Only when every pending action is finished (total equals done) is the set cleared and
        // the cache listener removed; with failures left, the entries stay so processPending can
        // resend them.
        if (counts[0] == counts[1]) {
            // all processing done, clear pending actions
            pendingActions.clear();
            transactionManager.removeListener(transactionListener);
        }
        Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}",
                counts[0], counts[1], counts[2]);

        for (ProcessListener listener : listeners) {
            listener.onProgress(counts[0], counts[1], counts[2]);
        }
    }

    /**
     * Reports one failed action (total 1, done 0, failed 1) to the caller of processAction; with a
     * null listener the failure is not reported.
     */
    private void notifyFailure(ProcessListener listener) {
        if (listener != null) {
            listener.onProgress(1, 0, 1);
        }
    }

    /**
     * Mark processing failed and trigger a progress notification.
     *
     * @param processingAction Action failed to process
     */
    private void markFailed(ProcessingAction processingAction) {
        // Sets the flag isFailed reads, then replaces any queued TIMEOUT_MESSAGE with a fresh one.
        // Failures from HTTP callback threads are thus reported by notifyProcessResult on the
        // handler's looper, and several failures in a row coalesce into one report.
        processingAction.timedOut = true;
        timeoutHandler.removeMessages(ProcessingAction.TIMEOUT_MESSAGE);
        timeoutHandler.sendEmptyMessage(ProcessingAction.TIMEOUT_MESSAGE);
    }

    public void removeListener(ProcessListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void cleanup() {

        for (ProcessingAction pending : pendingActions) {
            timeoutHandler.removeMessages(pending.id);
        }
        pendingActions.clear();

        listeners.clear();
        transactionManager.removeListener(transactionListener);
        transactionManager.removeListener(this);

        processing= false;
        instance = null;
    }

    /**
     * Returns {total, done, failed}. A finished action counts as done even if its timeout flag is
     * set, and an action that is neither finished nor failed counts only in the total.
     */
    public int[] getProgressCounts() {
        int done = 0;
        int failed = 0;
        for (ProcessingAction pending : pendingActions) {
            if (pending.isFinished()) {
                ++done;
            } else if (pending.isFailed()) {
                ++failed;
            }
        }
        return new int[] {pendingActions.size(), done, failed};
    }

    /**
     * Matches by binder id, transaction sequence and step sequence rather than by object, so a
     * copy of the transaction finds its in-flight action.
     */
    public boolean isPending(WorkflowTask transaction, WorkflowTask.TaskStep step) {
        for (ProcessingAction pending : pendingActions) {
            if (!pending.isFinished() && !pending.isFailed() &&
                    pending.transaction.getBinderId().equals(transaction.getBinderId()) &&
                    pending.transaction.getSequence() == transaction.getSequence() &&
                    pending.step.getSequence() == step.getSequence()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bulk variant: each transaction's step sends its first primary action. Skipped steps and
     * steps without a primary action are left out, and transactions without a callback URL go to
     * the SDK listener instead of being tracked.
     */
    public void processAll(ArrayMap<Transaction, WorkflowTask.TaskStep> steps) {
        Log.d(TAG, "Process, size={}", steps.size());
        // With nothing in progress, entries left from an earlier batch (for example failed ones)
        // are dropped before this batch is added.
        if (!processing) {
            pendingActions.clear();
        }

        List<ProcessingAction> newActions = new ArrayList<>();
        for (Map.Entry<Transaction, WorkflowTask.TaskStep> stepItem : steps.entrySet()) {
            Transaction transaction = stepItem.getKey();
            WorkflowTask.TaskStep step = stepItem.getValue();
            if (isStepSkipped(transaction, step)) {
                continue;
            }

            WorkflowTask.StepAction actionHit = null;

            for (WorkflowTask.StepAction action : step.getActions()) {
                if (action.isPrimary) {
                    actionHit = action;
                    break;
                }
            }

            if (actionHit == null) {
                Log.w(TAG, "Bulk process: malformed step({}) - " +
                                "No primary action found from transaction(binder={}, id={}).",
                        step.getSequence(), transaction.getBinderId(), transaction.getSequence());
                continue;
            }

            if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
                // send event when callback is null
                notifySdkAction(transaction.getBinderId(), transaction, step, actionHit);
            } else {
                ProcessingAction target = new ProcessingAction(transaction, step, actionHit);
                ProcessingAction targetExists = null;
                // An equal action already pending (same transaction, step sequence and action id)
                // is reused and resent rather than added twice.
                for (ProcessingAction action : pendingActions) {
                    if (action.equals(target)) {
                        targetExists = action;
                        break;
                    }
                }
                if (targetExists == null) {
                    newActions.add(target);
                    pendingActions.add(target);
                } else {
                    newActions.add(targetExists);
                }
            }
        }

        // Nothing tracked was produced (every step was skipped, malformed or handed to the SDK
        // listener), so no cache listener is added, no flag is set and nothing is reported.
        if (newActions.isEmpty()) {
            return;
        }

        // The cache listener goes in before the requests, so update events for any of them are
        // observed.
        transactionManager.addListener(transactionListener);
        processing = true;

        // send request;
        for (ProcessingAction processingAction : newActions) {
            sendRequest(processingAction);
        }

        // Reports the counts at once, with the freshly sent actions counted as neither done nor
        // failed unless they already are.
        notifyProcessResult();
    }

    /**
     * Single action from the UI. The given task must not itself be a Transaction: the matching
     * Transaction, step and action are looked up in the board cache by binder id, sequences and
     * action id. Those cache objects are what gets tracked, so the cache's update and delete
     * events, matched with equals, find this action.
     */
    public void process(WorkflowTask transaction,
                        WorkflowTask.TaskStep step,
                        WorkflowTask.StepAction action) {
        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})",
                transaction.getBinderId(), transaction.getSequence(),
                step.getSequence(), action.id);

        // A view height of 200 goes straight to processAction with no listener: nothing is tracked
        // and failures are not reported.
        if (transaction.getViewHeight() == 200) {
            processAction(transaction, step, action, null);
            return;
        }

        if (!processing) {
            pendingActions.clear();
        }

        if (transaction instanceof Transaction) {
            throw new IllegalArgumentException( "Parameter should NOT be UserBinderTransaction!");
        }

        if (isStepSkipped(transaction, step)) {
            return;
        }

        // Without a callback URL the action goes to the SDK listener and is not tracked.
        if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
            // send event when callback is null
            notifySdkAction(transaction.getBinderId(), transaction, step, action);
            return;
        }

        Transaction userTransaction = null;
        // step 1: find corresponding from cache
        for (Transaction c : transactionManager.getTransactions()) {
            if (c.getBinderId().equals(transaction.getBinderId()) && c.getSequence() == transaction.getSequence()) {
                userTransaction = c;
                break;
            }
        }

        // When the transaction, step or action is missing from the cache, the case is only logged
        // and nothing is sent.
        if (userTransaction == null) {
            Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.",
                    transaction.getBinderId(), transaction.getSequence());
            return;
        }

        WorkflowTask.TaskStep matchedStep = null;
        // step 2: find step
        for (WorkflowTask.TaskStep s : userTransaction.getSteps()) {
            if (s.getSequence() == step.getSequence()) {
                matchedStep = s;
                break;
            }
        }

        if (matchedStep == null) {
            Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})",
                    step.getSequence(), transaction.getBinderId(), transaction.getSequence());
            return;
        }

        WorkflowTask.StepAction matchedAction = null;
        // step 3: find action
        for (WorkflowTask.StepAction a : matchedStep.getActions()) {
            if (a.id.equals(action.id)) {
                matchedAction = a;
                break;
            }
        }

        if (matchedAction == null) {
            Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).",
                    action.id, transaction.getBinderId(), transaction.getSequence(),
                    step.getSequence());
            return;
        }

        List<ProcessingAction> newActions = new ArrayList<>(1);
        ProcessingAction target = new ProcessingAction(userTransaction, matchedStep, matchedAction);
        // Reuses an equal pending entry, which sendRequest then resends with its flag reset.
        for (ProcessingAction action2 : pendingActions) {
            if (action2.equals(target)) {
                newActions.add(action2);
                break;
            }
        }
        if (newActions.isEmpty()) {
            pendingActions.add(target);
            newActions.add(target);
        }

        transactionManager.addListener(transactionListener);
        processing = true;

        // send request;
        sendRequest(newActions.get(0));

        notifyProcessResult();
    }

    /**
     * Fire-and-forget send, also used by process: it posts the same request body as sendRequest,
     * but nothing is added to pendingActions and no timeout is armed. Only failures reach the
     * listener, through notifyFailure on OkHttp's callback thread; a successful reply reports
     * nothing.
     */
    public void processAction(final WorkflowTask transaction,
                              final WorkflowTask.TaskStep step,
                              final WorkflowTask.StepAction action,
                              final ProcessListener listener) {
        final String url = transaction.getCallbackUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final String body = buildRequestBody(transaction, step, action);
        if (body == null) {
            notifyFailure(listener);
            return;
        }

        long timeout = transaction.getStepTimeout();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
        OkHttpClient client = clientBuilder.build();
        RequestBody requestBody = RequestBody.create(
                MediaType.get("application/json"), body);

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(requestBody);

        Callback callback = new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "send request for {}, receive response({})",
                        describeAction(transaction, step, action), response);
                if (isStepSkipped(transaction, step)) {
                    response.close();
                    return;
                }

                if (response.code() != 200) {
                    response.close();
                    notifyFailure(listener);
                } else {
                    // verify response body
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.optJSONObject("error") != null &&
                                TextUtils.isEmpty(json.optString("message", ""))) {
                            notifyFailure(listener);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for " + describeAction(transaction, step, action)
                                + ", parse response caught exception.", e);
                        notifyFailure(listener);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "send request for " + describeAction(transaction, step, action) +
                        " caught exception, {}", e);
                if (isStepSkipped(transaction, step)) {
                    return;
                }
                notifyFailure(listener);
            }
        };

        client.newCall(builder.build()).enqueue(callback);
    }

    /**
     * True while an action sent for this step of this transaction (same binder, transaction
     * sequence and step sequence) is neither finished nor failed: the card shows the spinner.
     */
    public boolean isProcessing(WorkflowTask transaction, WorkflowTask.TaskStep step) {
        if (transaction == null || step == null) {
            return false;
        }
        for (ProcessingAction action : pendingActions) {
            if (TextUtils.equals(action.transaction.getBinderId(), transaction.getBinderId())
                    && action.transaction.getSequence() == transaction.getSequence()
                    && action.step.getSequence() == step.getSequence()
                    && !action.isFinished() && !action.isFailed()) {
                return true;
            }
        }
        return false;
    }

    public void addListener(ProcessListener listener) {
        listeners.add(listener);
    }

    /**
     * Retries failed actions: finished entries are removed, failed ones are resent (sendRequest
     * clears their timeout flag), and those still in flight are left alone. If none failed,
     * nothing is sent or reported.
     */
    public void processPending() {
        Iterator<ProcessingAction> iterator = pendingActions.iterator();
        List<ProcessingAction> failedActions = new ArrayList<>(pendingActions.size());
        while (iterator.hasNext()) {
            ProcessingAction action = iterator.next();
            if (action.isFinished()) {
                iterator.remove();
            } else if (action.isFailed()) {
                failedActions.add(action);
            }
        }

        if (failedActions.isEmpty()) {
            return;
        }

        transactionManager.addListener(transactionListener);
        processing = true;
        for (ProcessingAction action : failedActions) {
            sendRequest(action);
        }

        notifyProcessResult();
    }

    @SuppressLint("HandlerLeak")
    private class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // TIMEOUT_MESSAGE comes from markFailed and only needs a report; any other what is an
            // action id armed by sendRequest.
            if (msg.what == ProcessingAction.TIMEOUT_MESSAGE) {
                notifyProcessResult();
            } else {
                Iterator<ProcessingAction> iterator = pendingActions.iterator();
                while (iterator.hasNext()) {
                    ProcessingAction action = iterator.next();
                    // A timeout for an action that finished, failed or was removed meanwhile is
                    // ignored.
                    if (action.id != msg.what || action.isFinished() || action.isFailed()) {
                        // already handled
                        continue;
                    }
                    Log.d(TAG, "Processing timeout: {}", action);
                    action.timedOut = true;
                    notifyProcessResult();
                    return;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * One step action being tracked; for de-duplication its identity is the transaction, the step
     * sequence and the action id.
     */
    public static class ProcessingAction {
        /**
         * Per-action ids start at 1000 and only grow, so as message codes they stay apart from
         * TIMEOUT_MESSAGE (1).
         */
        private static int nextId = 1000;
        private static int TIMEOUT_MESSAGE = 1;
        /**
         * Set on timeout or by markFailed and reset by sendRequest; it counts as failure only
         * while the step is still open (see isFailed).
         */
        private boolean timedOut = false;
        private final int id;
        private final Transaction transaction;
        private final WorkflowTask.TaskStep step;
        private final WorkflowTask.StepAction action;

        ProcessingAction(Transaction transaction,
                         WorkflowTask.TaskStep step,
                         WorkflowTask.StepAction action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;
            this.id = nextId++;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || ProcessingAction.class != obj.getClass()) return false;
            ProcessingAction that = (ProcessingAction) obj;
            return Objects.equals(this.transaction, that.transaction) &&
                    this.step.getSequence() == that.step.getSequence() &&
                    Objects.equals(this.action.id, that.action.id);
        }

        public boolean isFinished() {
            // Done once the transaction reports isStarted or the step reports isCompleted.
            return transaction.isStarted() || step.isCompleted();
        }

        public boolean isFailed() {
            // A started transaction or a step with a non-zero status is never failed; otherwise
            // failure is exactly the timeout flag. A step with a non-zero status that is not
            // completed is therefore neither finished nor failed.
            if (transaction.isStarted()) {
                return false;
            }
            if (step.getStatus() != 0) {
                return false;
            }
            return timedOut;
        }

        @Override
        public int hashCode() {
            return Objects.hash(transaction, step, action);
        }

        @Override
        public String toString() {
            return TransactionProcessor.describeAction(transaction, step, action);
        }
    }

    /**
     * Calls back true when the binder holds a transaction whose sequence, as a string, equals
     * transactionId, and false for a null binder. Binders that are transactions are checked
     * through their own list; others are checked through a FileInteractor2 whose fetchUsers result
     * lists the transactions.
     */
    public static void checkTransactionInBinder(String binderId,
                                                String transactionId,
                                                final ResultCallback<Boolean> callback) {
        final ResultCallback<UserBinder> onGetFlow = new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (userBinder == null) {
                    callback.onCompleted(false);
                } else if (userBinder.isTransaction()) {
                    callback.onCompleted(containsTransaction(userBinder.retrieveTransactions()));
                } else {
                    checkInBoard();
                }
            }

            private void checkInBoard() {
                final BoardInteractor3 binderInteractor = new FileInteractor2();
                final ResultCallback<List<WorkflowTask>> onFetchUserTransactions =
                        new ResultCallback<List<WorkflowTask>>() {
                    @Override
                    public void onCompleted(List<WorkflowTask> result) {
                        boolean hit = containsTransaction(result);
                        // The interactor is cleaned up on every outcome before the result is
                        // passed on.
                        binderInteractor.cleanup();
                        callback.onCompleted(hit);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        binderInteractor.cleanup();
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                };
                // Any online-state change triggers the fetch; errors and warnings reported first
                // end the lookup with cleanup.
                binderInteractor.registerStateListener(new BoardInteractor3.DefaultStateListener() {

                    @Override
                    public void onError2(int errCode, String message) {
                        binderInteractor.cleanup();
                        onError(errCode, message);
                    }

                    @Override
                    public void onWarning(int errCode, String message) {
                        binderInteractor.cleanup();
                        onError(errCode, message);
                    }

                    @Override
                    public void onOnlineChanged(boolean online) {
                        binderInteractor.fetchUsers(onFetchUserTransactions);
                    }
                });
                // Calls fetchUserProfile with the binder id and no callback; the lookup continues
                // only through the state listener above.
                binderInteractor.fetchUserProfile(binderId, null);
            }

            private boolean containsTransaction(List<? extends WorkflowTask> processings) {
                for (WorkflowTask transaction : processings) {
                    // Compares as strings: sequence 42 matches "42" but not "042".
                    if (String.valueOf(transaction.getSequence()).equals(transactionId)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        };

        BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
        binderInteractor.fetchBinder(binderId, onGetFlow);
    }

    /**
     * Receives total, done and failed counts; calls come from the handler's looper or, for
     * processAction, from OkHttp's callback thread.
     */
    public interface ProcessListener {
        void onProgress(int total, int done, int failure);
    }
}
