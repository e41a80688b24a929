package com.belrazo.binder.ui.flow.todo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.flow.BaseFileItemHolder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.DateLabels;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class TodoDetailItemView extends BaseFileItemHolder<TodoItem2> implements View.OnClickListener {
    private static final String TAG = TodoDetailItemView.class.getSimpleName();

    /**
     * Same as the full constructor with isMultiChoice set to false.
     */
    public TodoDetailItemView(Context context, View itemView, Listener listener) {
        this(context, itemView, listener, false);
    }

    public TodoDetailItemView(Context context, View itemView, BaseFileItemHolder.Listener listener, boolean isMultiChoice) {
        super(context, itemView, listener, isMultiChoice);
        initViews(itemView);
        // initViews runs after super, and contentLayout is made visible only when it was found.
        if (contentLayout != null) {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }
    private void bindCreatedTime(TodoItem2 todoItem) {
        Log.i(TAG, "setCreatedTime");

        String time = DateLabels.formatDateOrToday(todoItem.getCreatedTime());
        if (createdTimeView != null) {
            // A null or empty formatted date becomes an empty string.
            createdTimeView.setText(TextUtils.isEmpty(time) ? "" : time);
        }
    }

    private void bindCreatorName(TodoItem2 todoItem) {
        Log.i(TAG, "setCreatorName");

        Member creator = todoItem.getCreator();
        // With no creator the label is cleared, so a previously bound name does not stay on
        // screen.
        if (creator == null) {
            if (creatorNameView != null) {
                creatorNameView.setText("");
            }
        } else {
            if (creatorNameView != null) {
                // Fills the by_whom string with the creator's team or actor name.
                creatorNameView.setText(BinderAppManager.getFormattedString(R.string.by_whom, ContactNameUtils.getTeamOrActorName(creator)));
            }
        }
    }

    /**
     * A null item is ignored. The item's attachments list must be non-null because its size is
     * read directly. refreshViews comes last so it sees every field set above.
     */
    public void bindTodo(TodoItem2 item) {
        if (item == null)
            return;

        setChecked(item.isCompleted());
        setFlagged(item.isMarked());
        setDueTime(item.getDueTime());
        setName(item.getName());
        setAssignee(item.getAssignee());
        setReminderTime(item.getReminderTime());
        bindCreatedTime(item);
        bindCreatorName(item);
        setNote(item.getNote());
        setAttachmentsCount(item.getAttachments().size());
        refreshViews();
    }

    @Override
    public void onItemClick(View view, int pos) {
    }

    @Override
    public void onItemStateChanged(int state) {
        if (focused && state == STATE_UPDATED) {
            // do not update the view while the name is being edited
            return;
        }
        // Any other state, or an update while the name is not being edited, goes to the base
        // handler first and then rebinds everything from entity.
        super.onItemStateChanged(state);
        bindTodo(entity);
    }

    @Override
    protected boolean canEdit() {
        // Editable only while the todo is not completed
        return (editable && entity != null && !entity.isCompleted());
    }

    @Override
    protected String getTitle() {
        // Requires entity to be bound. onFocusChanged compares the typed name against this value
        // to decide whether to send an update.
        return entity.getName();
    }

    @Override
    protected void onFocusChanged(View view, boolean hasFocus) {
        // Acts only on focus loss while the activity is not finishing. The context must be an
        // Activity, or the cast throws ClassCastException.
        if (!hasFocus && !((Activity) context).isFinishing()) {
            final String newName = inputView.getText().toString();

            // Whitespace-only names count as blank, because "   " trims to empty. The check is
            // posted to a Handler, so it runs after this focus callback returns.
            if (TextUtils.isEmpty(newName.trim())) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The alert appears only while titleValidated is true, and the runnable
                        // sets the flag back to true on every pass.
                        if (titleValidated) {
                            MXAlertDialog.showAlert(view.getContext(), BinderAppManager.getLocalizedString(R.string.To_Do_title_is_required), R.string.OK, new MXAlertDialog.AlertCallback() {
                                @Override
                                public void onDismiss() {
                                    inputView.requestFocus();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtils.showKeyboard(view.getContext(), view);
                                            if (hostContext != null && hostContext instanceof FragmentActivity) {
                                                Fragment fragment = DialogUtils.findFragmentByTag(((FragmentActivity) hostContext).getSupportFragmentManager(), TodoDetailFragment2.class.getSimpleName());
                                                if (fragment != null && fragment instanceof TodoDetailFragment2) {
                                                    TodoDetailFragment2 detailFragment = (TodoDetailFragment2) fragment;
                                                    detailFragment.recyclerView.scrollTo(0, 0);
                                                }
                                            }
                                        }
                                    }, 300);

                                }
                            });
                        }
                        titleValidated = true;
                    }
                });
                // Returning here leaves focused as it was, so onItemStateChanged keeps skipping
                // STATE_UPDATED while the blank title is corrected.
                return;
            }

            // Only a changed name is sent; typing the same text back produces no call.
            if (!TextUtils.equals(newName, getTitle()) && listener != null) {
                listener.onUpdateTodoName(newName);
            }
        }
        // focused mirrors hasFocus, and onItemStateChanged reads it.
        if (hasFocus) {
            focused = true;
        } else {
            focused = false;
        }
        titleValidated = true;
    }
}
