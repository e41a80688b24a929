package com.belrazo.binder.ui.flow.transaction.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.flow.AttachmentFlowHelper;
import com.belrazo.binder.ui.flow.transaction.AttachmentsFlowPresenter;
import com.belrazo.binder.ui.flow.base.BaseFlowFragment;
import com.belrazo.binder.ui.flow.transaction.TransactionViewHolder;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

public class TransactionDetailFragment extends BaseFlowFragment implements TransactionProcessor.ProcessListener {
    public static final String TAG = TransactionDetailFragment.class.getSimpleName();

    @Override
    protected TransactionProgressCard createPresenter() {
        // TransactionProgressCard is both the view holder and the presenter; it is inflated here
        // because createPresenter() runs before views are used.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_transaction_details_v3, null, false);
        viewHolder = new TransactionProgressCard(getContext(), contentView,this, this);
        viewHolder.setDetailListener(this);
        return (TransactionProgressCard) viewHolder;
    }

    public static TransactionDetailFragment newInstanceForFlow(BinderFlow flow) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);
        Bundle args = new Bundle();
        args.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
        args.putBoolean("arg_flow_detail_show_keyboard", false);
        fragment.setArguments(args);
        return fragment;
    }

    public static TransactionDetailFragment newInstanceForTransaction(Transaction transaction) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        BinderTransactionVO flowVO = new BinderTransactionVO();
        flowVO.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", Parcels.wrap(flowVO));
        // Only this factory passes binderId, so only transactions opened this way get the
        // attachment helper, chat controller and preferred id set up in onCreate().
        args.putString("binderId", transaction.getBinderId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onProgress(int total, int done, int failure) {
        // Progress can arrive from the processor's handler thread or from cache callbacks, so
        // rebinding is posted to the main thread. The counts are ignored; bindSteps() reads the
        // current step state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read once so the null check and the call use the same reference, even if the
                // view holder is cleared before the post runs.
                TransactionViewHolder vh = viewHolder;
                if (vh != null) {
                    vh.bindSteps();
                }
            }
        });
    }

    @Override
    public void onLoadData() {
        // Nothing loads while the app is in the background.
        if (ForegroundTracker.get().isForeground()) {
            // A view height of 300 means this transaction is shown as deleted, so the dialog
            // replaces a data load.
            if (transaction.getViewHeight() == 300) {
                showDeletedDialog();
            } else {
                super.onLoadData();
            }
        }
    }

    public void showDeletedDialog() {
        // Skipped once the fragment is detached, since there is no context for the dialog.
        if(getActivity() == null) {
            return;
        }
        MXAlertDialog.showAlert(getContext(), getString(R.string.This_transaction_has_been_deleted), R.string.Dismiss, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
                onClose();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO flowVO = Parcels.unwrap(
                    this.getArguments().getParcelable("BinderTransactionVO"));
            transaction = flowVO.toBinderTransaction();
        }

        String binderId = null;
        if (this.getArguments().containsKey("binderId")) {
            binderId = this.getArguments().getString("binderId");
        }

        if (binderId != null) {
            attachmentFlowHelper = new AttachmentFlowHelper(this, mPermissionHelper, this, this);
            attachmentFlowHelper.setBinderId(binderId);
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
            presenter.setPreferredId(binderId);
        }

        // Registers with the shared processor so step progress from any caller refreshes this
        // screen. This runs after transaction is restored, so setBaseObject receives it.
        TransactionProcessor.getInstance().addListener(this);
        ((AttachmentsFlowPresenter) presenter).setBaseObject(transaction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the opened binder id that onTransactionLoaded() set.
        BinderNotificationManager.getInstance().setOpenedBinderId(null);
    }

    @Override
    public void onTransactionLoaded(BinderFlow transaction) {
        if (transaction != null) {
            // Replaces the argument copy with the loaded object and records its binder as opened
            // before the base class handles the load.
            this.transaction = (WorkflowTask) transaction.getBaseObject();
            BinderNotificationManager.getInstance().setOpenedBinderId(this.transaction.getBinderId());
        }
        super.onTransactionLoaded(transaction);
        if (presenter != null) {
            ((AttachmentsFlowPresenter) presenter).clearNotification();
        }
    }
}
