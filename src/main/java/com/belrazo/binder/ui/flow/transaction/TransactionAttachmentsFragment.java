/*
 * Hosts the mandatory-read review screen for one step action. onCreate unwraps the transaction
 * from the arguments, gives it to a new TransactionAttachmentsPresenter, and selects the step and
 * action by their argument ids. onViewCreated builds the list and submit button and only then
 * attaches the view, which makes the presenter push the rows through showAttachments. Each
 * reviewed event adds the attachment id to BinderAppManager's user group ids and re-checks submit.
 * Pressing submit posts an ActionPayload of type 210 on the default EventBus and closes the
 * activity.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

/**
 * Review screen for a step's mandatory-read attachments. Submit is enabled only when the attachment
 * of every row is among the ids in getUserGroupIds().
 */
public class TransactionAttachmentsFragment extends BasePresenterFragment<TransactionAttachmentsPresenter> implements TransactionAttachmentsView, View.OnClickListener {
    private RecyclerView recyclerView;
    private RecyclerView.AdapterDataObserver dataObserver;
    private TransactionAttachmentAdapter adapter;
    private Button submitButton;

    // The permission helper is BaseFragment's (mPermissionHelper).

    private WorkflowTask getBinderTransaction() {
        // Returns null when there are no arguments, no transaction key or nothing to unwrap; it
        // runs in both onCreate and onViewCreated, so presenter and adapter each get their own
        // conversion.
        if (super.getArguments() == null) {
            return null;
        } else {
            if (super.getArguments().containsKey("arg_binder_transaction")) {
                BinderTransactionVO vo = (BinderTransactionVO) Parcels.unwrap(super.getArguments().getParcelable("arg_binder_transaction"));
                if (vo != null) {
                    return vo.toBinderTransaction();
                }
            }
            return null;
        }
    }

    @Override
    public void onAttachmentReviewed(MandatoryReadAttachmentVO attachmentVO) {
        // The id is stored before the rows rebind, so the adapter's bind reads the new state.
        BinderAppManager.getInstance().getUserGroupIds().add(attachmentVO.attachmentId);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
            if (submitButton != null) {
                // A read opened twice, or an id left from another step, does not count for a row.
                submitButton.setEnabled(allReviewed());
            }
        }
    }

    /**
     * An empty list counts as all reviewed, so submit is enabled with no rows; with rows a, b, c
     * and ids {a, c}, the loop stops at b and returns false.
     */
    private boolean allReviewed() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!BinderAppManager.getInstance().getUserGroupIds().contains(adapter.getItem(i).attachment.getId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void showAttachments(List<WorkflowTask.MandatoryRead> mandatoryReadList) {
        if (this.adapter != null) {
            // setData ignores null, so with a null list submit is judged on the rows already
            // shown.
            this.adapter.setData(mandatoryReadList);
            if (submitButton != null) {
                submitButton.setEnabled(allReviewed());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            // AttachmentsFlowPresenter turns this type 210 payload into onSubmitted on its view.
            EventBus.getDefault().post(new ActionPayload(210));
            getActivity().finish();
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = new TransactionAttachmentsPresenter();
        // The transaction must be set before selectStep, which searches its steps.
        this.presenter.setEntity(this.getBinderTransaction());
        // Arguments must be present here; a missing id becomes "", selectStep then selects
        // nothing, and no rows load.
        String stepId = super.getArguments().containsKey("arg_transaction_step_id") ?
                getArguments().getString("arg_transaction_step_id") : "";
        String stepActionId = super.getArguments().containsKey("arg_transaction_stepaction_id") ?
                getArguments().getString("arg_transaction_stepaction_id") : "";
        this.presenter.selectStep(stepId, stepActionId);
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_attachments, container, false);
    }

    public void onDestroyView() {
        if (adapter != null) {
            // Removes the observer added in onViewCreated before the view is torn down.
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.unregisterForContextMenu(recyclerView);

        super.onDestroyView();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is turned on only when an action bar exists, which is how the
                // up button reaches onOptionsItemSelected.
                super.setHasOptionsMenu(true);
            }
        }
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.adapter = new TransactionAttachmentAdapter(this.getActivity(), getBinderTransaction());
        this.dataObserver = new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
            }
        };
        this.adapter.registerAdapterDataObserver(this.dataObserver);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.recyclerView.setAdapter(this.adapter);

        submitButton = view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        // Attaching last means the adapter and submit button exist when the presenter's first
        // showAttachments arrives.
        if (this.presenter != null) {
            this.presenter.attachView(this);
        }
    }
}
