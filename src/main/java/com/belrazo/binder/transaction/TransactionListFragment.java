/*
 * Shows a binder's transaction tasks in a list, most recently updated first, as the view side of a
 * presenter pair. onCreate creates the presenter and initializes it with the binderId argument;
 * onViewCreated installs the adapter and only then attaches the view. The presenter pushes changes
 * through setListItems, addItems, removeItems and refreshItems, which skip non-transaction tasks
 * and keep the order. Tapping a row asks the presenter for that task's flow and opens it, and the
 * action bar has a Close text button.
 */
package com.belrazo.binder.transaction;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BaseListFragment;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ThreadSafeListAdapter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.Comparator;
import java.util.List;

public class TransactionListFragment extends BaseListFragment<TransactionListPresenter>
        implements
            TransactionListView,
            ActionBarProvider,
            View.OnClickListener {
    private static final String TAG = TransactionListFragment.class.getSimpleName();

    /**
     * A null item leaves the previous title in place on a recycled row.
     */
    private static class ViewHolder {
        public TextView titleView;

        void bind(WorkflowTask item) {
            if (null != item) {
                titleView.setText(item.getTitle());
            }
        }
    }

    private static class TransactionAdapter extends ThreadSafeListAdapter<WorkflowTask> {

        public TransactionAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder();
            View v = LayoutInflater.from(context).inflate(R.layout.transaction_list_item, null);
            holder.titleView = v.findViewById(R.id.tv_title);
            v.setTag(holder);
            return v;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            WorkflowTask item = getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.bind(item);
        }
    }

    private TransactionAdapter adapter;

    /**
     * Gives null when there are no arguments or no binderId entry, and that null is passed to the
     * presenter as is.
     */
    private String getBinderId() {
        if (getArguments() == null)
            return null;
        return getArguments().getString("binderId");
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean create) {
        // A new config is built on every call whatever the value of create; configure just calls
        // apply.
        ActionBarConfig config = new ActionBarConfig() {

            @Override
            public void apply(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Title_Transactions);
                actionBar.setRightButtonText(R.string.Close);;
            }

            public void configure(ActionBarView actionBar) {
                apply(actionBar);
            }
        };
        return config;
    }

    @Override
    public void onClick(View v) {
        // Only a click on the view with the right text button's id finishes the activity.
        if (v.getId() == R.id.btn_right_text) {
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and initialized before any view exists; the view is attached
        // later, in onViewCreated.
        presenter = new TransactionListPresenterImpl();
        String binderId = getBinderId();
        Log.i(TAG, "onCreate: binderId={}", binderId);
        presenter.init(binderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trans_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new TransactionAdapter(getContext());
        setListAdapter(adapter);
        // The adapter is installed before attaching, so the list methods' null checks on adapter
        // pass by the time the presenter can push items.
        presenter.attachView(this);
    }

    @Override
    public void setListItems(List<WorkflowTask> wfs) {
        // Replaces the whole contents and re-sorts. Unlike the other list methods, it applies no
        // transaction filter and no activity check.
        if (wfs != null && adapter != null) {
            adapter.clear();
            adapter.addAll(wfs);
            adapter.sort(comparator);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The flow opens only if the fragment still has an activity when the callback arrives;
        // errors are only logged.
        WorkflowTask task = adapter.getItem(position);
        if (presenter != null) {
            presenter.fetchFlow(task, new ResultCallback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (flow != null) {
                        ActivityNavigator.navigateToFlowWithKeyboard(getContext(), flow, false);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void removeItems(List<WorkflowTask> tasks) {
        if (getActivity() == null) {
            return;
        }
        if (adapter != null && tasks != null) {
            // Notification is paused during the loop so the list redraws once after all removals
            // rather than once per item.
            adapter.setNotifyOnChange(false);
            for (WorkflowTask task : tasks) {
                if (null != task && task.isTransaction()) {
                    adapter.remove(task);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshItems(List<WorkflowTask> workflowTasks) {
        if (getActivity() == null) {
            return;
        }
        if (adapter != null) {
            // No items are copied in; the adapter only redraws when the batch holds at least one
            // non-null transaction, so a batch of only non-transaction tasks triggers nothing.
            boolean hasTransaction = false;
            if (workflowTasks != null) {
                for (WorkflowTask task : workflowTasks) {
                    if (null != task && task.isTransaction()) {
                        hasTransaction = true;
                        break;
                    }
                }
            }

            if (hasTransaction) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void addItems(List<WorkflowTask> tasks) {
        if (getActivity() == null) {
            return;
        }
        if (adapter != null && tasks != null) {
            boolean modified = false;
            for (WorkflowTask task : tasks) {
                if (null != task && task.isTransaction()) {
                    // Each transaction is appended with add2, and the list is sorted once at the
                    // end, only if something was added.
                    adapter.add2(task);
                    modified = true;
                }
            }
            if (modified) {
                adapter.sort(comparator);
            }
        }
    }

    /**
     * Newest first: a task updated at 200 sorts before one updated at 100, and equal times compare
     * as 0. Comparing the longs directly avoids the overflow that subtracting them and narrowing
     * to int could cause.
     */
    private Comparator<WorkflowTask> comparator = new Comparator<WorkflowTask>() {
        public int compare(WorkflowTask t1, WorkflowTask t2) {
            long time1 = t1.getUpdatedTime();
            long time2 = t2.getUpdatedTime();
            if (time1 < time2)
                return 1;
            else if (time1 > time2) {
                return -1;
            }
            return 0;
        }
    };
}
