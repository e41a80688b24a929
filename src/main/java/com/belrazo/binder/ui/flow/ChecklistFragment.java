/*
 * Shows one checklist of a binder flow and lets the user view, create or edit it, passing changes
 * to a ChecklistPresenter and redrawing from the ChecklistView callbacks it gets back. onCreate
 * builds the presenter from the "BinderFlowVO" argument and takes the mention adapter from the
 * target fragment. onViewCreated wires the views and only then attaches itself, after which
 * showChecklistTasks picks view mode for a given checklist or add mode for none. The mode field
 * drives the action bar and the buttons, and decides whether an edit goes to the presenter at once
 * (view mode) or is held in the adapter and the items list until saveChecklist (add and edit
 * modes).
 */
package com.belrazo.binder.ui.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.NamedEntity;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.ChecklistItem;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class ChecklistFragment extends BasePresenterFragment<ChecklistPresenter> implements View.OnClickListener, ActionBarProvider, ChecklistView, CheckListAdapter.CheckListItemListener, BaseActivity.ItemChangeListener, CommonDialog.CommonViewListener {

    public static final String TAG = ChecklistFragment.class.getSimpleName();
    /**
     * Screen modes kept in mode; the code only compares them, so their numbers just need to
     * differ.
     */
    private static final int MODE_VIEW = 101;
    private static final int MODE_ADD = 100;
    private static final int MODE_EDIT = 102;

    private ActionBarView actionBar;
    private ContextMenuRecyclerView recyclerView;
    private CheckListAdapter adapter;
    private LinearLayout checklistLayout;
    private LinearLayout deleteLayout;
    private AutoMentionedTextView checklistNameEdit;
    private AutoMentionedTextView addTaskEdit;

    private TextView seeExistingView;

    /**
     * Entity last given to showChecklistTasks; stays null while a new checklist is being added.
     */
    private NamedEntity checklist;
    private int mode;

    private BinderFlow binderFlow;
    private MentionListAdapter mentionSource;

    /**
     * In edit mode, holds the items deleted through the context menu; it is passed as the last
     * argument of updateChecklist and cleared whenever setEditMode(false) runs.
     */
    private List<ChecklistItem> items = new ArrayList<>();

    /**
     * Set by confirmDelete and reset in onDestroy; while true, onCurrentChecklistDeleted shows no
     * deleted notice.
     */
    private boolean deleting = false;

    /**
     * Adds an unsaved item to the adapter only; nothing reaches the presenter here, so in add and
     * edit modes the item waits for saveChecklist.
     */
    private void addItem(String text) {
        ChecklistItem newItem = new ChecklistItem(1);
        newItem.setText(text);

        if (adapter != null) {
            adapter.addItem(newItem);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the "editable" argument; with no arguments or no such key the result is false.
     */
    private boolean isEditable() {
        if (getArguments() == null)
            return false;

        final boolean editable = getArguments().getBoolean("editable");
        return editable;
    }

    /**
     * The flag is raised before the presenter call, so any onCurrentChecklistDeleted that follows
     * this delete skips the notice.
     */
    private void confirmDelete() {
        if (this.presenter != null) {
            deleting = true;
            this.presenter.deleteChecklist(checklist);
        }
    }

    /**
     * Fills in each item's mentions from its own text, changing the items in place, and returns
     * the same list; null or empty input gives null, so the presenter gets null rather than an
     * empty list.
     */
    private List<ChecklistItem> prepareItems(List<ChecklistItem> items) {
    	if(items == null || items.isEmpty()){
    		return null;
    	}
    	for(ChecklistItem item: items){
    		item.setMentions(parseMentions(item.getText()));
    	}
        return items;
    }

    /**
     * Pushes ExistChecklistFragment with a copy of the flow under "BinderFlowVO", the same key
     * this fragment's onCreate reads.
     */
    private void openBinderFlow(BinderFlow binderFlow) {
        if (binderFlow == null)
            return;

        Bundle args = new Bundle();
        BinderFlowVO binderFlowVO = new BinderFlowVO();
        binderFlowVO.copyFrom(binderFlow);
        args.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));
        UiUtils.pushFragment(getActivity(), new ExistChecklistFragment(), args, true, TAG);
    }

    /**
     * Returns to view mode, which also clears the buffered deletions, asks the presenter to
     * discard changes, and empties any task text not yet added.
     */
    private void cancelEdit() {
        setEditMode(false);
        if (this.presenter != null) {
            this.presenter.cancelChanges();
        }

        if (addTaskEdit != null) {
            addTaskEdit.setText("");
        }
    }

    /**
     * A blank or all-space name makes the whole save a no-op; the right button is disabled in that
     * case, so this mainly guards other callers.
     */
    private void saveChecklist() {

        String newName = checklistNameEdit.getText().toString();
        if (TextUtils.isEmpty(newName.trim()))
            return;

        checklistNameEdit.requestFocus();
        List<ChecklistItem> newItems = null;
        List<ChecklistItem> removedItems = null;

        // Add mode sends the name, its mentions and the adapter's title items with their mentions
        // filled in.
        if (MODE_ADD == mode) {
            if (adapter != null) {
                newItems = adapter.getTitleItems();
            }

            if (presenter != null) {
                presenter.createChecklist(newName, parseMentions(newName), prepareItems(newItems));
            }

        } else if (MODE_EDIT == mode) {
            // Edit mode also sends the adapter's selected items as removed, and takes each new
            // title item out of the adapter before the presenter call.
            if (adapter != null) {
                newItems = adapter.getTitleItems();
                removedItems = adapter.getSelectedItems();
                if(newItems != null && !newItems.isEmpty()) {
                    for (ChecklistItem item : newItems) {
                        adapter.removeItem(item);
                    }
                }
            }

            if (presenter != null) {
                presenter.updateChecklist(checklist, newName, parseMentions(newName), prepareItems(newItems),prepareItems(removedItems), items);
            }
        }
    }

    /**
     * Registers this fragment as dismiss listener so onDialogDismissed can close the screen under
     * this tag; the OK press itself does nothing in onClickPositive.
     */
    private void showDeletedDialog() {
        final CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(BinderAppManager.getLocalizedString(R.string.This_checklist_has_been_deleted_its_not_available_anymore));
        builder.setPositiveButton(R.string.OK, this);
        builder.setDismissListener(this);
        showDialog(builder.build(),"notify_delete_checklist_dlg");
    }

    /**
     * true enters edit mode, shows the name and delete rows and fills the name field; false
     * returns to view mode, hides them and clears the buffered deletions; both end by redrawing
     * the action bar.
     */
    private void setEditMode(boolean editMode) {

        if (editMode) {
            mode = MODE_EDIT;
            checklistLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.setReadOnly(true);
            }
            if (checklist != null) {
                checklistNameEdit.setText(checklist.getName());
            }
        } else {
            mode = MODE_VIEW;
            checklistLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.setReadOnly(false);
            }

            items.clear();
        }
        updateActionBar();
    }

    /**
     * View mode always enables the button; otherwise it needs a name that is not blank and an
     * add-task field with no text at all, e.g. name "Trip" with the task field holding " "
     * disables it, since that field is checked without trimming.
     */
    private void updateRightButton() {
        if (actionBar != null) {
            if (mode == MODE_VIEW) {
                actionBar.setRightButtonTextEnable(true);
            } else {
                String newName = checklistNameEdit.getText().toString();
                if (TextUtils.isEmpty(newName.trim()) || !TextUtils.isEmpty(this.addTaskEdit.getText().toString())) {
                    actionBar.setRightButtonTextEnable(false);
                } else {
                    actionBar.setRightButtonTextEnable(true);
                }
            }
        }
    }

    /**
     * Does nothing until the action bar config callback has stored actionBar; view mode offers
     * Edit only when the arguments allow editing.
     */
    private void updateActionBar() {
        if (actionBar != null) {
            if (mode == MODE_VIEW) {
                actionBar.showLeftButton(0);
                actionBar.setRightTextVisibility(View.VISIBLE);
                if (isEditable()) {
                    actionBar.setRightText(R.string.Edit);
                } else {
                    actionBar.hideRightText();
                }
                if (checklist != null) {
                    actionBar.setTitle(checklist.getName());
                }

            } else if (mode == MODE_ADD) {
                actionBar.setLeftText(R.string.Cancel);
                actionBar.setRightText(R.string.Create);
                actionBar.setTitle(getString(R.string.new_checklist));
                updateRightButton();

            } else if (mode == MODE_EDIT) {
                actionBar.setLeftText(R.string.Cancel);
                actionBar.setRightText(R.string.Done);
                actionBar.setTitle(getString(R.string.edit_checklist));
                updateRightButton();
            }
        }
    }

    @Override
    public void onCurrentChecklistDeleted() {
        if (!deleting) {
            showDeletedDialog();
        }
    }

    /**
     * In add mode nothing is sent, since no checklist has been created yet.
     */
    @Override
    public void onItemChecked(final ChecklistItem item, boolean check) {

        if (this.presenter != null && mode != MODE_ADD) {
            this.presenter.setItemChecked(item, check);
        }
    }

    /**
     * Returning true consumes the back press only in edit mode, leaving the screen open in view
     * mode.
     */
    @Override
    public boolean onBackPressed() {

        if (mode == MODE_EDIT) {
            cancelEdit();
            return true;
        }
        return false;
    }

    /**
     * remove must not be null; each task is taken out of the adapter, then the list is redrawn
     * once.
     */
    @Override
    public void onChecklistTasksRemoved(final List<Task> remove) {
        if (adapter != null) {
            for (Task task : remove) {
                adapter.removeTask(task);
            }
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Relies on mentionSource, set in onCreate, to resolve mentioned member ids against its items.
     */
    public List<String> parseMentions(String text){
    	return MemberListHelper.getMentionedMemberIds(text, mentionSource.getItems());
    }

    /**
     * The Delete press comes back to onClickPositive under the "delete_checklist_confirm" tag.
     */
    public void showDeleteConfirm() {
        final CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.delete_checklist_x);
        builder.setMessage(BinderAppManager.getLocalizedString(R.string.this_action_cannot_be_undone));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        builder.show(getFragmentManager(), "delete_checklist_confirm");
    }

    /**
     * A non-null checklist switches to view mode unless the screen is being edited, so a refresh
     * mid-edit keeps edit mode; a null checklist switches to add mode and shows the link to
     * existing checklists.
     */
    @Override
    public void showChecklistTasks(NamedEntity checklist, List<Task> tasks) {

        if (checklist != null) {
            if (mode != MODE_EDIT)
                this.mode = MODE_VIEW;
            this.checklist = checklist;

            List<ChecklistItem> items = new ArrayList<>();
            if (tasks != null && !tasks.isEmpty()) {
                for (Task t : tasks)
                    items.add(ChecklistItem.fromTask(t));

            }
            if (adapter != null && recyclerView != null) {
                adapter.setItems(items);
                // The redraw is posted to the recycler view, so it runs on a later turn of the
                // message loop rather than during this call.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            checklistLayout.setVisibility(View.GONE);
            if (this.actionBar != null) {
                this.actionBar.setTitle(this.checklist.getName());
                if (isEditable()) {
                    this.actionBar.setRightText(R.string.Edit);
                } else {
                    actionBar.hideRightText();
                }

            }
            if (seeExistingView != null) {
                seeExistingView.setVisibility(View.GONE);
            }

        } else {
            mode = MODE_ADD;
            updateActionBar();
            if (seeExistingView != null) {
                seeExistingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the deleted notice closes the screen when it goes away, whether by OK or otherwise.
     */
    @Override
    public void onDialogDismissed(CommonDialog dialog) {
        if("notify_delete_checklist_dlg".equals(dialog.getTag())) {
            onClose();
        }
    }

    /**
     * The returned config stores the action bar it is given and applies the current mode to it at
     * once.
     */
    @Override
    public ActionBarConfig createActionBarCallback(boolean isModal) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                ChecklistFragment.this.actionBar = actionBar;
                updateActionBar();
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean isModal) {
        return createActionBarCallback(isModal);
    }

    @Override
    public void onChecklistDeleted() {
       onClose();
    }

    /**
     * Title edits go straight to the presenter only in view mode; mentions are parsed from
     * item.getText(), not from newText.
     */
    @Override
    public void onItemTitleChanged(ChecklistItem item, String newText) {
        if (item != null && mode == MODE_VIEW) {
        	item.setMentions(parseMentions(item.getText()));
            if (presenter != null) {
                presenter.updateItemText(item);
            }
        }
    }

    /**
     * The right button enters edit mode from view mode and otherwise saves and returns to view
     * mode, so after Create in add mode the screen is in view mode; the left button cancels an
     * edit or closes the screen.
     */
    @Override
    public void onClick(View v) {
        v.requestFocus();

        int viewId = v.getId();

        if (viewId == R.id.btn_right_text) {
            if (this.mode == MODE_VIEW) {
                setEditMode(true);
            } else {
                saveChecklist();
                setEditMode(false);
            }
        } else if (R.id.btn_left_text == viewId) {
            if (mode == MODE_EDIT) {
                cancelEdit();
            } else {
                onClose();
            }
        } else if (R.id.layout_delete == viewId) {
            showDeleteConfirm();
        } else if (R.id.tv_see_existing == viewId) {
            openBinderFlow(binderFlow);
        }

        // The keyboard is hidden after every click, whichever view was pressed.
        UiUtils.hideKeyboard(getActivity());

    }

    /**
     * The deleted notice needs nothing here because onDialogDismissed closes the screen for it.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {

        super.onClickPositive(dialog);
        final String tag = dialog.getTag();
        if ("delete_checklist_confirm".equals(tag)) {
            confirmDelete();
        } else if("notify_delete_checklist_dlg".equals(tag)) {
            return;
        }
    }

    protected void onClose() {
        getFragmentManager().popBackStack();
    }

    /**
     * Group 19 with item 1001 is the Delete entry added in onViewCreated; the menu info is cast to
     * AdapterContextMenuInfo, as the ContextMenuRecyclerView is expected to supply it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 19) {
            return super.onContextItemSelected(item);
        }
        if (item.getItemId() == 1001) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (adapter != null) {
                ChecklistItem removeItem = adapter.removeItemAt(info.position);
                if (removeItem != null) {
                    // View mode deletes at the presenter at once, edit mode buffers the item for
                    // updateChecklist, and add mode only drops it from the adapter.
                    if (mode == MODE_VIEW) {
                        if (presenter != null) {
                            presenter.deleteItem(checklist, removeItem);
                        }
                    } else if (mode == MODE_EDIT) {
                        items.add(removeItem);
                    }
                }
                adapter.notifyDataSetChanged();
            }

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Needs the target fragment to be an AbsFlowDetailsFragment and the arguments to hold
     * "BinderFlowVO"; the presenter is initialized here but only attached once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mentionSource = ((AbsFlowDetailsFragment)getTargetFragment()).getMentionAdapter();
        BinderFlowVO binderFlowVO = Parcels.unwrap(getArguments().getParcelable("BinderFlowVO"));
        binderFlow = binderFlowVO.toBinderFlow();
        presenter = new ChecklistPresenterImpl();
        presenter.initialize(binderFlow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_list, container, false);
        return view;
    }

    /**
     * Resets deleting so a later instance state starts without a pending delete.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (presenter != null) {
            presenter.cleanup();
        }

        deleting = false;
    }

    /**
     * Every field read by the presenter callbacks is assigned here before attachView, near the end
     * of this method.
     */
    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        seeExistingView = (TextView) v.findViewById(R.id.tv_see_existing);
        seeExistingView.setOnClickListener(this);

        addTaskEdit = (AutoMentionedTextView) v.findViewById(R.id.ed_add_task);
        // Without edit rights the add-task field is both disabled and hidden.
        addTaskEdit.setEnabled(isEditable());
        addTaskEdit.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        addTaskEdit.setAdapter(mentionSource);
        // Starting a mention syncs the members, and each query filters the shared mention adapter.
        addTaskEdit.setOnAutoMentionedListener(new AutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onAutoMentionStart() {
                if (mentionSource != null) {
                    MemberListHelper.syncMembersToServer(mentionSource);
                }
            }

            @Override
            public void onAutoMentionQuery(CharSequence query) {
                if(mentionSource != null){
                    mentionSource.filter(query.toString());
                }
            }
        });
        checklistLayout = (LinearLayout) v.findViewById(R.id.layout_checklist);

        checklistNameEdit = (AutoMentionedTextView) v.findViewById(R.id.ed_checklist_name);
        checklistNameEdit.setEnabled(isEditable());
        checklistNameEdit.setAdapter(mentionSource);
        checklistNameEdit.setOnAutoMentionedListener(new AutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onAutoMentionStart() {
                if (mentionSource != null) {
                    MemberListHelper.syncMembersToServer(mentionSource);
                }
            }

            @Override
            public void onAutoMentionQuery(CharSequence query) {
                if(mentionSource != null){
                    mentionSource.filter(query.toString());
                }
            }
        });

        recyclerView = (ContextMenuRecyclerView) v.findViewById(R.id.recyclerView);
        // The adapter reports checks and title edits back through this fragment's
        // CheckListItemListener methods.
        adapter = new CheckListAdapter(this, mentionSource);
        adapter.setEditable(isEditable());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Shown by default for add mode; showChecklistTasks hides it again when an existing
        // checklist arrives.
        checklistLayout.setVisibility(View.VISIBLE);

        deleteLayout = (LinearLayout) v.findViewById(R.id.layout_delete);
        deleteLayout.setOnClickListener(this);

        // The link to existing checklists shows only when the name field loses focus in add mode
        // with no name and no items; any other focus change hides it.
        checklistNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && mode == MODE_ADD && checklistNameEdit.getText().length() == 0 && adapter.getItemCount() == 0) {
                    if (seeExistingView != null) {
                        seeExistingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (seeExistingView != null) {
                        seeExistingView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Re-checks the right button on each name change.
        checklistNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRightButton();
            }
        });

        addTaskEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done with text that is not blank adds the task, straight to the presenter in
                // view mode or locally otherwise, then clears the field; blank text leaves the
                // field as is, but the action is still consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String text = addTaskEdit.getText().toString();
                    if (!TextUtils.isEmpty(text.trim())) {
                        if (mode == MODE_VIEW) {
                            if (presenter != null) {
                                presenter.addTask(checklist, text, parseMentions(text));
                            }
                        } else {
                            addItem(text);
                        }
                        addTaskEdit.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        // Typing in the task field can disable the right button, since pending task text blocks a
        // save.
        addTaskEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRightButton();
            }
        });

        final View space = v.findViewById(R.id.space);
        // Touching the blank space makes it focusable and moves focus to it, taking focus from the
        // edit fields; returning false lets the touch continue.
        space.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                space.setFocusable(true);
                space.setFocusableInTouchMode(true);
                space.requestFocus();
                return false;
            }
        });

        if (presenter != null) {
            presenter.attachView(this);
        }
        // Adds the single Delete entry that onContextItemSelected handles.
        recyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(19, 1001, 0, BinderAppManager.getLocalizedString(R.string.Delete));
            }
        });
    }

    /**
     * Appends the added tasks as new items after the current ones.
     */
    @Override
    public void onChecklistTasksAdded(List<Task> tasks) {
        List<ChecklistItem> adds = new ArrayList<>();
        if (tasks != null && !tasks.isEmpty()) {
            for (Task t : tasks)
                adds.add(ChecklistItem.fromTask(t));

        }
        if (adapter != null) {
            adapter.addItems(adds);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onOperationsCompleted() {
    }

    @Override
    public void onOperationFailed() {
    }

    /**
     * tasks must not be null; the redraw is skipped while the recycler view is computing a layout,
     * as RecyclerView does not allow a data change notice during layout.
     */
    @Override
    public void updateChecklistTasks(List<Task> tasks) {

        if (adapter != null) {
            for (Task task : tasks) {
                adapter.updateTask(task);
            }
            if(recyclerView != null && !recyclerView.isComputingLayout()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fills the name field and replaces all adapter items with fresh local items built from the
     * task strings, without changing mode.
     */
    @Override
    public void onMemberChanged(Checklist checklist) {
        if (checklist == null)
            return;

        checklistNameEdit.setText(checklist.getName());
        final List<ChecklistItem> items = new ArrayList<>();
        List<String> tasks = checklist.getTasks();
        if (tasks != null && !tasks.isEmpty()) {
            for (String task : tasks) {
                ChecklistItem item = new ChecklistItem(1);
                item.setText(task);
                items.add(item);
            }
        }
        if (seeExistingView != null) {
            seeExistingView.setVisibility(View.GONE);
        }

        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the title from the stored checklist entity.
     */
    @Override
    public void onCurrentChecklistUpdated() {

        if (actionBar != null && checklist != null) {
            actionBar.setTitle(checklist.getName());
        }
    }

}
