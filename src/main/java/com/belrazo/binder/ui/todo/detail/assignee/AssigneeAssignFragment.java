package com.belrazo.binder.ui.todo.detail.assignee;

import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

public class AssigneeAssignFragment extends AssigneeListFragment {
    private void finishActivity() {
        UiUtils.finishActivity(getActivity());
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            finishActivity();
        } else if (id == R.id.btn_left_text) {
            UiUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_left_image) {
            // the back arrow that the bar's reset shows
            finishActivity();
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the header row, and the adapter returns null for it, so the last branch
        // handles it and clears the assignee.
        User2 user = (User2) l.getAdapter().getItem(position);
        if (user instanceof Member) {
            Member userMember = (Member) user;
            boolean viewer = isViewer(userMember);
            // Taps on viewer rows are ignored and the screen stays open. For other rows the assign
            // request is sent and the activity is finished at once, without waiting for the
            // request's callback.
            if (!viewer) {
                this.presenter.assignTo(this.todo, user);
                finishActivity();
            }
        } else if (user instanceof OrgMember2) {
            this.presenter.assignTo(this.todo, user);
            finishActivity();
        } else if (user == null) {
            this.presenter.assignTo(this.todo, null);
            finishActivity();
        }
    }
}
