package com.belrazo.binder.ui.todo.detail;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.BaseFileItemHolder;
import com.belrazo.binder.ui.flow.todo.AttachmentsFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailItemView;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneeAssignFragment;
import com.belrazo.binder.ui.todo.detail.comment2.TaskCommentEditFragment;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.parceler.Parcels;

import java.util.Calendar;
import java.util.List;

/**
 * One to-do in TodoDetailActivity (arguments "todo_id", "todo_object_id", "binder_id"), the view
 * of TodoDetailPresenterImpl. Its card completes, flags, renames the to-do and sets its due date
 * and reminder; the note opens the note editor, the assignee the assignee picker and the
 * attachments their list.
 */
public class TodoDetailFragment extends TodoDetailBaseFragment<TodoDetailPresenter> implements TodoDetailView, BaseFileItemHolder.Listener {
    private static final String TAG = "TodoDetailFragment";

    /**
     * Told when the user picks a to-do in a list.
     */
    public interface TodoDetailListener {
        void onTodoSelected(TodoItem item, boolean doWithAnimation);
    }

    /**
     * When set, close() reports to this listener instead of finishing the activity; it stays null
     * unless setDetailListener is called.
     */
    private TodoController.TodoDetailActionListener detailListener;
    private TodoDetailItemView card;

    public void setDetailListener(TodoController.TodoDetailActionListener listener) {
        this.detailListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets canWrite and the to-do before any view is attached; attachView comes
        // later, in onCreateViewLazy.
        presenter = new TodoDetailPresenterImpl();
        presenter.setCanWrite(canWrite);
        presenter.initialize(todo);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        View view = mInflater.inflate(R.layout.layout_todo_details, null, false);
        setContentView(view);
        card = new TodoDetailItemView(getActivity(), view, this);
        card.setActivity(getActivity());
        // Edit controls follow canWrite, and refreshEditable applies it again when the presenter
        // asks.
        card.setEditable(canWrite);
        View note = view.findViewById(R.id.ed_todo_des);
        if (note != null) {
            // The note field is made unfocusable so that it cannot be typed into. A tap opens the
            // TaskCommentEditFragment screen instead of the keyboard.
            note.setFocusable(false);
            note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTodoScreen(TaskCommentEditFragment.class.getName());
                }
            });
        }
        // The view is attached last, after the card exists, so that showTodo and showAttachments
        // can bind to it.
        presenter.attachView(this);
    }

    /**
     * Opens a child screen for this to-do and passes the three ids under the same argument keys
     * this screen is opened with.
     */
    private void openTodoScreen(String fragmentClass) {
        Bundle args = new Bundle();
        args.putString("todo_id", todoId);
        args.putString("todo_object_id", todoObjectId);
        args.putString("binder_id", binderId);
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), fragmentClass, args);
    }

    /**
     * The listener closes the detail when one is set; otherwise the hosting activity finishes.
     */
    private void close() {
        if (detailListener != null) {
            detailListener.onClose();
        } else {
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void showTodo(TodoItem2 item) {
        // Keeps the latest to-do so that the date pickers and the flag toggle read its current
        // values.
        todo = item;
        if (card != null) {
            card.bindBaseObject(item);
        }
    }

    @Override
    public void showAttachments(List<ReferencingFile> attachments) {
        if (card != null) {
            // A null list counts as zero attachments.
            card.setAttachmentsCount(attachments == null ? 0 : attachments.size());
        }
    }

    @Override
    public void onTodoClosed() {
        close();
    }

    @Override
    public void onTodoRemoved() {
        close();
    }

    @Override
    public void onAttachmentsUploaded() {
        UiUtils.showToast(getActivity(), R.string.Files_saved);
    }

    @Override
    public void onAttachmentSaved() {
        UiUtils.showToast(getActivity(), R.string.Saved_successfully);
    }

    @Override
    public void showLatestActivity(Feed latestFeed, int size) {
        Log.d(TAG, "showLatestActivity: {} feeds", size);
    }

    @Override
    public void showDeleteDialog() {
        MXAlertDialog.showAlert(getActivity(), getString(R.string.Do_you_want_to_delete_the_to_do_item), R.string.OK, null);
    }

    @Override
    public void refreshEditable() {
        if (card != null) {
            card.setEditable(canWrite);
        }
    }

    /**
     * The card's checkbox state goes straight to the presenter, which performs the completion.
     */
    @Override
    public void onTodoCompleted(boolean completed) {
        presenter.completeTodo(completed);
    }

    @Override
    public void onUpdateTodoName(String name) {
        presenter.updateName(name);
    }

    @Override
    public void onUpdateTodoDescription(String description) {
        // Opens the note editor, the same screen a tap on the note opens, instead of saving the
        // given text here.
        openTodoScreen(TaskCommentEditFragment.class.getName());
    }

    @Override
    public void updateFlowName(String name) {
        presenter.updateName(name);
    }

    @Override
    public void onDueDateClick() {
        // The due date is picked as a date only, so the due time keeps its time of day.
        pickDate("TODO_DUE_DATE_DLG", todo.getDueTime(), false);
    }

    @Override
    public void showRemindPicker() {
        // A reminder needs a date and then a time of day.
        pickDate("TODO_REMIND_DATE_DLG", todo.getReminderTime(), true);
    }

    /**
     * A date, then for a reminder the time of day; the due date keeps the time it had.
     */
    private void pickDate(String tag, long current, final boolean withTime) {
        final Calendar calendar = Calendar.getInstance();
        // Starts from the current value. When the value is 0 or less, the pickers start at the
        // present moment.
        if (current > 0) {
            calendar.setTimeInMillis(current);
        }
        DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                // Only year, month and day change; hour, minute, second and millisecond keep the
                // starting value. For example, a due time of 14:30 moved to another day stays
                // 14:30 on that day.
                calendar.set(year, month, day);
                if (!withTime) {
                    presenter.setDueDate(calendar.getTimeInMillis());
                    return;
                }
                // The time dialog opens only after a date is chosen. setRemindMe is called only
                // from onTimeSet, so leaving the time dialog without a time sets no reminder.
                TimePickerDialog time = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog v, int hour, int minute, int second) {
                        // Seconds and milliseconds are kept from the starting value; the picker's
                        // second argument is not applied.
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        presenter.setRemindMe(calendar.getTimeInMillis());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                AppUtils.showTimePickerDialog(TodoDetailFragment.this, time, "TODO_REMIND_TIME_DLG");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        AppUtils.showDatePicker(this, dialog, tag);
    }

    @Override
    public void openTodoPicker() {
        openTodoScreen(AssigneeAssignFragment.class.getName());
    }

    @Override
    public void onSetPriority() {
        // Toggles the flag, starting from the marked state of the to-do last shown.
        presenter.flagTodo(!todo.isMarked());
    }

    @Override
    public void openSettingsFragment() {
        Bundle data = new Bundle();
        BinderTodoVO todoVO = new BinderTodoVO();
        // The to-do is copied into a parcelable BinderTodoVO so that AttachmentsFragment receives
        // it under "arg_todo".
        todoVO.copyFrom(todo);
        data.putParcelable("arg_todo", Parcels.wrap(todoVO));
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), AttachmentsFragment.class.getName(), data);
    }

    @Override
    public void openFlowInfo() {
    }

    @Override
    public void onBinderNameClick(View view) {
    }

    @Override
    public void onAttachmentRemoved(EntityBase attachment) {
        // Only ReferencingFile attachments are deleted through the presenter; other entities are
        // ignored.
        if (attachment instanceof ReferencingFile) {
            presenter.deleteAttachment((ReferencingFile) attachment);
        }
    }

    @Override
    public void onCloseRequested() {
        close();
    }

    @Override
    public void onUnsupported() {
        Log.w(TAG, "The operation not supported!");
    }
}
