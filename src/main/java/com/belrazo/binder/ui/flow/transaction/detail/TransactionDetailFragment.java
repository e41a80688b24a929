/*
 * Shows one transaction as a detail screen. The static factories pack the transaction (or a flow)
 * and its binder id into arguments. onCreate restores them into flowItem and wires the attachment
 * helper, chat controller and presenter, and showBinder later starts the presenter's flow
 * registration and attachment fetch once. A TransactionProgressCard serves as the view model, and
 * presenter callbacks (steps, attachments, object updates) and TransactionProcessor progress all
 * end in rebinding that card. The fragment joins the shared TransactionProcessor's listeners in
 * onCreate and leaves them in onDestroy, and it marks the shown binder as opened with the
 * notification manager until it is destroyed.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.AttachmentFlowHelper;
import com.belrazo.binder.ui.flow.transaction.AttachmentsFlowPresenter;
import com.belrazo.binder.ui.flow.transaction.AttachmentsFlowView;
import com.belrazo.binder.ui.flow.transaction.FileItemListener;
import com.belrazo.binder.ui.flow.transaction.TransactionViewHolder;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

import java.util.List;

/**
 * Transaction screen (flow type 80): the transaction card with its steps, progress and the action
 * buttons of the current user's step, its attachments, and the flow's comments below.
 */
public class TransactionDetailFragment extends AbsFlowDetailsFragment<AttachmentsFlowPresenter, WorkflowTask, TransactionViewHolder>
        implements TransactionProcessor.ProcessListener, AttachmentsFlowView, FileItemListener, TransactionViewHolder.TransactionViewListener {
    public static final String TAG = TransactionDetailFragment.class.getSimpleName();

    /** Set once the presenter's listeners and lists are requested (after the first load). */
    private boolean registered;

    @Override
    protected AttachmentsFlowPresenter createPresenter() {
        return new AttachmentsFlowPresenter();
    }

    @Override
    protected TransactionViewHolder createViewModel() {
        // TransactionProgressCard is the header card of this screen; it is inflated here because
        // the flow screen asks for it while it builds its list.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_transaction_details_v3, null, false);
        // The fragment itself is handed to the card three times (twice in the constructor, once as
        // detail listener), so the card's callbacks land in the methods of this class.
        TransactionProgressCard viewModel = new TransactionProgressCard(getContext(), contentView, this, this);
        viewModel.setDetailListener(this);
        // Only screens built from newInstance arguments carry a group order; without the key
        // setGroupOrder is not called at all.
        if (getArguments() != null && getArguments().containsKey("arg_step_group_order")) {
            viewModel.setGroupOrder(getArguments().getInt("arg_step_group_order"));
        }
        return viewModel;
    }

    /**
     * Fragment for a flow item: the flow is copied into a parcelable BinderFlowVO with the
     * keyboard flag off. onCreate finds neither "BinderTransactionVO" nor "binderId" in these
     * arguments, so flowItem is set later from the flow's base object in showBinder.
     */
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

    /**
     * Fragment for a single transaction; its arguments come from newArguments.
     */
    public static TransactionDetailFragment newInstanceForTransaction(Transaction transaction) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        fragment.setArguments(newArguments(transaction));
        return fragment;
    }

    /**
     * Arguments of the detail of one step group (the group row of a transaction card): the
     * transaction, the group's order and the order of the group currently in progress.
     */
    public static Bundle newInstance(WorkflowTask transaction, int groupOrder, int currentOrder) {
        Bundle args = newArguments(transaction);
        args.putInt("arg_step_group_order", groupOrder);
        args.putInt("arg_current_step_order", currentOrder);
        return args;
    }

    /**
     * Shared argument builder. It copies the transaction into a BinderTransactionVO, which
     * onCreate turns back into flowItem through toBinderTransaction, and stores the binder id
     * under "binderId", which onCreate reads before falling back to the transaction's own.
     */
    static Bundle newArguments(WorkflowTask transaction) {
        BinderTransactionVO flowVO = new BinderTransactionVO();
        flowVO.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", Parcels.wrap(flowVO));
        args.putString("binderId", transaction.getBinderId());
        return args;
    }

    @Override
    public void onProgress(int total, int done, int failure) {
        // The counts are ignored; each report only rebinds the card's steps. It is posted to the
        // main looper because progress can be reported off the main thread, for example from
        // processAction's HTTP callbacks, and the null check runs when the post executes, not when
        // it was queued.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TransactionViewHolder vh = viewModel;
                if (vh != null) {
                    vh.bindSteps();
                }
            }
        });
    }

    /**
     * Called when the screen comes back to the foreground: the transaction is shown again, or the
     * deleted dialog replaces it.
     */
    public void onLoadData() {
        // Nothing happens in the background or before a transaction is known; a view height of 300
        // takes the deleted-dialog path instead of rebinding.
        if (ForegroundTracker.get().isForeground() && flowItem != null) {
            if (flowItem.getViewHeight() == 300) {
                showDeletedDialog();
            } else if (viewModel != null) {
                viewModel.bind(0);
            }
        }
    }

    public void showDeletedDialog() {
        // The dialog needs a context, so a detached fragment shows nothing; dismissing the dialog
        // closes the screen through onClose.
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

        // getArguments() is assumed non-null here; both fragment factories set arguments.
        if (this.getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO flowVO = Parcels.unwrap(
                    this.getArguments().getParcelable("BinderTransactionVO"));
            flowItem = flowVO.toBinderTransaction();
        }

        // The binder id decides whether attachments and chat are wired: with none,
        // attachmentHelper, chatController and the presenter's preferred id are not set here.
        String binderId = null;
        if (this.getArguments().containsKey("binderId")) {
            binderId = this.getArguments().getString("binderId");
        } else if (flow == null && flowItem != null) {
            // Opened with the transaction alone: its binder is the transaction's object.
            binderId = flowItem.getBinderId();
        }

        if (binderId != null) {
            attachmentHelper = new AttachmentFlowHelper(this, mPermissionHelper, this, this);
            attachmentHelper.setBinderId(binderId);
            // The chat controller is looked up by binder id in the shared listener registry; when
            // it is absent chatConfig is left as it was.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
            presenter.setPreferredId(binderId);
        }

        // Registers with the shared processor so step progress from any caller refreshes this
        // screen. This runs after flowItem is restored, so setBaseObject receives it.
        TransactionProcessor.getInstance().addListener(this);
        presenter.setBaseObject(flowItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-checks the foreground state and either rebinds the card or shows the
        // deleted dialog.
        onLoadData();
    }

    @Override
    public void onDestroy() {
        // Leaves the processor's listener set before teardown so later progress reports no longer
        // reach this fragment.
        TransactionProcessor.getInstance().removeListener(this);
        super.onDestroy();
        // Clears the opened binder id that showBinder() set.
        BinderNotificationManager.getInstance().setOpenedBinderId(null);
    }

    @Override
    public void showBinder(BinderFlow transaction) {
        // A flow whose base object is a WorkflowTask replaces flowItem; this is how fragments
        // created from a flow get their transaction.
        if (transaction != null && transaction.getBaseObject() instanceof WorkflowTask) {
            this.flowItem = (WorkflowTask) transaction.getBaseObject();
        }
        if (flowItem != null) {
            BinderNotificationManager.getInstance().setOpenedBinderId(flowItem.getBinderId());
        }
        super.showBinder(transaction);
        if (binder != null && TextUtils.isEmpty(binder.getObjectId()) && flowItem != null) {
            // A transaction opened without its flow: the binder is the transaction's object.
            binder.setObjectId(flowItem.getBinderId());
        }
        if (presenter != null) {
            presenter.clearNotification();
            // The registered flag makes the presenter setup run once per fragment, on the first
            // showBinder that has a transaction; later calls only clear notifications.
            if (!registered && flowItem != null) {
                registered = true;
                presenter.setBaseObject(flowItem);
                presenter.registerFlow();
                presenter.unregisterListeners();
                presenter.fetchAttachments();
            }
        }
    }

    @Override
    protected void onCreateFeedContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The transaction card has no menu of its own.
    }

    @Override
    protected boolean hasRightCustomView() {
        return false;
    }

    // AttachmentsFlowView

    @Override
    public void onCurrentObjectUpdated() {
        // The presenter's current object changed, so the card is rebound with bind(0), the same
        // call onLoadData uses.
        if (viewModel != null) {
            viewModel.bind(0);
        }
    }

    @Override
    public void showAttachments(List<EntityBase> list) {
        if (viewModel != null) {
            viewModel.bindAttachments(list);
        }
    }

    @Override
    public void showSteps(List<WorkflowTask.TaskStep> list) {
        // The three step callbacks ignore the list and reuse onProgress, so steps are always
        // rebound on the main looper.
        onProgress(0, 0, 0);
    }

    @Override
    public void showStepsLoaded(List<WorkflowTask.TaskStep> list) {
        onProgress(0, 0, 0);
    }

    @Override
    public void showStepsRefreshed(List<WorkflowTask.TaskStep> invitees) {
        onProgress(0, 0, 0);
    }

    @Override
    public void showError2(int errorCode, String errorMessage) {
        showError(errorCode, errorMessage);
    }

    /**
     * The mandatory-read review was submitted: the action the user tapped runs now.
     */
    @Override
    public void onSubmitted() {
        if (viewModel != null) {
            viewModel.repeatAction();
        }
    }

    @Override
    public void showShareLink(String shareUrl, String title) {
        if (getActivity() == null) {
            return;
        }
        // Plain-text share: the title is both the subject and the chooser title, and the link is
        // the body.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(intent, title));
    }

    @Override
    public void openAttachment(EntityBase entity) {
        onAttachmentClick(entity);
    }

    // FileItemListener

    @Override
    public void onAttachmentClick(EntityBase attachment) {
        // Opening needs the binder set by showBinder; before that, or for a null attachment, the
        // click is ignored.
        if (attachment == null || binder == null) {
            return;
        }
        ActivityNavigator.navigateToPageView2(getActivity(), binder, attachment);
    }

    @Override
    public void onTransactionAttachmentsClick() {
        // Refetches attachments only when the transaction has a binder id; the results come back
        // through showAttachments.
        if (viewModel != null && flowItem != null && !TextUtils.isEmpty(flowItem.getBinderId())) {
            presenter.fetchAttachments();
        }
    }
}
