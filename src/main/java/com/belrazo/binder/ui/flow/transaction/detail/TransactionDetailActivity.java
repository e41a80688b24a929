package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * The screen of one transaction opened from a transaction link: hosts TransactionDetailFragment for
 * the transaction of the binder that has the link's sequence.
 */
public class TransactionDetailActivity extends MXStackActivity {
    private static final String TAG = "TransactionDetailActivity";

    /**
     * The intent that shows the transaction with that sequence in the binder (board id). Without
     * such a transaction the screen opens on the binder id alone.
     */
    public static Intent getDetailIntent(Context context, String binderId, String transactionSequence) {
        Bundle args = new Bundle();
        args.putString("binderId", binderId);
        WorkflowTask transaction = findTransaction(binderId, transactionSequence);
        if (transaction != null) {
            args = TransactionDetailFragment.newArguments(transaction);
        }
        Intent intent = new Intent(context, TransactionDetailActivity.class);
        intent.putExtra("primary_fragment_clazz", TransactionDetailFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        return intent;
    }

    private static WorkflowTask findTransaction(String binderId, String sequence) {
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.addDataItem("property", "transactions");
        Response response = SessionManager.getApiClient().sendSyncRequest(request, null);
        ResponseData data = response == null || !response.isSuccess() ? null : response.getData();
        List<ResponseData> rows = data == null ? null : data.getDataList("transactions");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            WorkflowTask transaction = WorkflowTask.create(binderId, rows.get(i).getString("id"));
            if (String.valueOf(transaction.getSequence()).equals(sequence)) {
                return transaction;
            }
        }
        Log.w(TAG, "findTransaction: no transaction {} in {}", sequence, binderId);
        return null;
    }
}
