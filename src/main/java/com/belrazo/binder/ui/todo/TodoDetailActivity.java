package com.belrazo.binder.ui.todo;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.TodoController;

/**
 *  Activity hosting the todo detail fragment.
 *
 */
public class TodoDetailActivity extends BaseActivity implements View.OnClickListener, TodoController.TodoDetailActionListener {

    private ActionBarView actionBar;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_detail);

        actionBar = (ActionBarView) findViewById(R.id.action_bar);
        actionBar.reset();
        actionBar.hideLeftButton();
        actionBar.setRightText(R.string.Close);
        actionBar.setOnClickListener(this);

        // After recreation the fragment manager already holds the restored fragment in the content
        // frame, so a new one is created only on first creation; either way it is given its listener.
        TodoDetailFragment detailFragment = (TodoDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (detailFragment == null) {
            Bundle args = getIntent().getExtras();
            // make sure not null
            if (args == null) {
                // Without extras no fragment is added and the title stays unset.
                return;
            }
            actionBar.setTitle(R.string.ToDo_Info);

            detailFragment = new TodoDetailFragment();
            detailFragment.setDetailListener(this);
            DialogUtils.addFragment(getSupportFragmentManager(), detailFragment, args, R.id.content_frame);
        } else {
            actionBar.setTitle(R.string.ToDo_Info);
            detailFragment.setDetailListener(this);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the right text button, labelled Close, finishes here, and it sets no result, unlike
        // onClose.
        if (id == R.id.btn_right_text) {
            finish();
        }
    }

    /* (non-Javadoc)
     * @see com.belrazo.sdk.chat.controller.TodoController.TodoDetailActionListener#onClose()
     */
    @Override
    public void onClose() {
        // Reports RESULT_OK to the starting activity before closing.
        setResult(RESULT_OK);
        finish();
    }
}
