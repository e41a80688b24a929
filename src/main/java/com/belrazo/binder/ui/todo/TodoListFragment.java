package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.todo.TodoDetailFragment2;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.todo.list.TodoListView;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

/**
 * Fragment showing the todo list.
 *
 */
public class TodoListFragment extends BaseFragment implements View.OnClickListener,
                                                      BaseActivity.ItemChangeListener, TodoDetailFragment.TodoDetailListener, ActionBarProvider {

    private ActionBarView actionBar;
    private TodoListView todoListFragment;
    /**
     * openItemId and openObjectId are kept as a pair: both are saved only when both are non-empty,
     * and both are restored together in onCreate.
     */
    private String openItemId;
    private String openObjectId;

    /**
     * These are filled in onViewCreated and stay null before it or when nothing is registered
     * under the name; onTodoSelected checks for null before each use.
     */
    private GlobalSearchControllerImpl globalSearchController;
    private MyTodosControllerImpl myTodosController;

    /**
     * On first creation a new list is added to its container; after recreation the child fragment
     * manager already holds the restored one, so it is looked up instead. The listener is attached
     * in both branches, so a restored list also reports selections here.
     */
    private void setupTodoList(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            todoListFragment = new TodoListView();
            DialogUtils.addFragment(getChildFragmentManager(), todoListFragment, null, R.id.todo_list_container);
        } else {
            todoListFragment = (TodoListView) DialogUtils.findFragment(getChildFragmentManager(), R.id.todo_list_container);
        }
        todoListFragment.setItemChangeListener(this);
    }

    void openTodoEditor(TodoItem2 item) {
        Bundle args = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(item);
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putInt("arg_start_from_tag", 1);
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), TodoDetailFragment2.class.getName(), args, TodoDetailFragment2.TAG4);
    }

    void openFlowDetail(BinderFlow item) {
        Bundle args = new Bundle();
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(item);

        args.putParcelable("BinderFlowVO", Parcels.wrap(vo));
        // Navigation takes the BinderFlow entity itself; the flags are passed to ActivityNavigator
        // as they stand.
        ActivityNavigator.navigateToFlowWithBinderName(getActivity(), item, false, false, true);
    }

    /**
     * Drops the saved ids, so a later onSaveInstanceState writes nothing. Returning false lets
     * MyTodoActivity.onBackPressed go on to the default back handling.
     */
    public boolean clearOpenTarget() {
        openObjectId = null;
        openItemId = null;
        return false;
    }

    @Override
    public void onTodoSelected(TodoItem item, boolean doWithAnimation) {
        if (isGlobalSearchActive() && globalSearchController != null && globalSearchController.getOpenTodoActionListener() != null) {
            globalSearchController.getOpenTodoActionListener().onAction(null, new TodoImpl(item));
        } else if (myTodosController != null && myTodosController.getOpenTodoActionListener() != null) {
            myTodosController.getOpenTodoActionListener().onAction(null, new TodoImpl(item));
        } else {
            // nothing to open for the SDK provider
            boolean skipTodoFlow = "Belrazo SDK".equals(BinderAppManager.getInstance().getBizServerFactory().getProvider().getName());
            if (skipTodoFlow) {
                return;
            }

            if (item instanceof TodoItem2) {
                openTodoEditor((TodoItem2) item);
            } else {
                openFlowDetail((BinderFlow) item);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.core.base.ActionBarProvider#createActionBarConfig(boolean)
     */
    @Override
    public ActionBarConfig createActionBarConfig(boolean inflateFromXml) {
        // Gives the same title and Back label that onViewCreated sets on the layout's own action
        // bar.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.My_To_Dos);
                actionBarView.clearButtons();
                actionBarView.setLeftText(R.string.Back);
            }
        };
    }

    /**
     * Same result as createActionBarConfig, for callers that use this name.
     */
    public ActionBarConfig getActionBarConfig(boolean inflateFromXml) {
        return createActionBarConfig(inflateFromXml);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only the Back button reacts; it finishes the hosting activity through UiUtils.
        if (v.getId() == R.id.btn_left_text) {
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved pair, getString returns null, so the ids stay empty and no item counts as
        // open.
        if (savedInstanceState != null) {
            openItemId = savedInstanceState.getString("open_todo_itemId_key");
            openObjectId = savedInstanceState.getString("open_todo_objectId_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is also stored in BaseFragment's mRootView.
        return mRootView = inflater.inflate(R.layout.fragment_task_list, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Example: if openItemId is "5" but openObjectId is null, nothing is written, so after
        // recreation neither id is restored.
        if (!TextUtils.isEmpty(openItemId) && ! TextUtils.isEmpty(openObjectId)) {
            outState.putString("open_todo_itemId_key", openItemId);
            outState.putString("open_todo_objectId_key", openObjectId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
        // The layout may lack an action bar, so its setup is skipped when the lookup returns null.
        if (actionBar != null) {
            actionBar.clearButtons();
            actionBar.reset();
            actionBar.setTitle(R.string.My_To_Dos);
            actionBar.setLeftText(R.string.Back);
            actionBar.setOnClickListener(this);
        }
        // Receives savedInstanceState to choose between adding a new list and finding the restored
        // one.
        setupTodoList(savedInstanceState);
        if (! TextUtils.isEmpty(openObjectId) && ! TextUtils.isEmpty(openItemId)) {
            EntityBase selectedItem = new TodoItem2();
            selectedItem.setObjectId(openObjectId);
            selectedItem.setId(openItemId);
        }

        // The lookup runs each time the view is created, so it picks up the current registrations.
        // A registered object of another type fails the cast.
        globalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null, "GlobalSearchController");

        myTodosController = (MyTodosControllerImpl) ActionListenerManager.getInstance().getObject(null, "MyTodosController");

    }

    private boolean isGlobalSearchActive() {
        return false;
    }

}
