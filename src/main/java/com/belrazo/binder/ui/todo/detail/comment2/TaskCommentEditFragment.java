/*
 * Screen for reading or editing a to-do item's note. onCreate builds the presenter and initializes
 * it with the item. onViewCreated picks the editor or the read-only text and attaches the fragment
 * as the presenter's view. The Done button submits a changed note through the presenter, and Close
 * just ends the activity. The presenter calls finishEditing once its request completes, which also
 * ends the activity.
 */
package com.belrazo.binder.ui.todo.detail.comment2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.ui.todo.detail.TodoDetailBaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

public class TaskCommentEditFragment extends TodoDetailBaseFragment<CommentEditPresenter> implements CommentEditView, ActionBarProvider, View.OnClickListener {


    private EditText noteEditText;
    private TextView noteTextView;


    @Override
    public void finishEditing() {
        UiUtils.finishActivity(getActivity());
    }

    /**
     * Supplies the title and the Close and Done labels; the rotated flag is ignored.
     */
    @Override
    public ActionBarConfig getActionBarConfig(boolean rotated) {
        ActionBarConfig config = new ActionBarConfig() {
            @Override
            public void configure(ActionBarView view) {
                view.setTitle(R.string.Add_description);
                view.setLeftButtonText(R.string.Close);
                view.setRightButtonText(R.string.Done);
            }
        };
        return config;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_right_text) {
            // Read-only users and completed items never submit anything; Done just closes.
            if (!canWrite || todo.isCompleted()) {
                finishEditing();
                return;
            }
            String note = noteEditText.getText().toString().trim();
            // The text is trimmed before comparing, so adding only spaces counts as unchanged. A
            // null stored note against an empty field compares as different, so an empty note is
            // still submitted.
            if (!TextUtils.equals(note, todo.getNote())) {
                presenter.updateNote(note);
            } else {
                finishEditing();
            }
        } else if (viewId == R.id.btn_left_text) {
            finishEditing();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new CommentEditPresenterImpl();
        presenter.initialize(todo);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewCreated casts the root to ViewSwitcher, so this layout must have one as its root.
        mRootView = inflater.inflate(R.layout.fragment_task_comment_edit, container, false);
        return mRootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noteEditText = (EditText) view.findViewById(R.id.et_comment);
        noteTextView = (TextView) view.findViewById(R.id.tv_comment);

        // child 1 holds the editor, child 0 the read-only note
        if (canWrite && !todo.isCompleted()) {
            if (noteEditText != null) {
                final String noteText = todo.getNote();
                // An existing note is prefilled with the cursor after its last character; an empty
                // one leaves the field blank and only focused.
                if (TextUtils.isEmpty(noteText)) {
                    noteEditText.requestFocus();
                } else {
                    noteEditText.setText(noteText);
                    noteEditText.setSelection(noteText.length());
                    mRootView.requestFocus();
                    noteEditText.requestFocus();
                }
            }
            ((ViewSwitcher) view).setDisplayedChild(1);
        } else {
            noteTextView.setText(todo.getNote());
            ((ViewSwitcher) view).setDisplayedChild(0);
        }
        // The view is attached last, after the displayed child is chosen, so presenter callbacks
        // find the screen already set up.
        presenter.attachView(this);
    }


}
