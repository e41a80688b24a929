/*
 * Lets the user pick an assignee and returns the choice to the calling activity as a result,
 * rather than assigning it here. Close and the back arrow finish with result code 0
 * (Activity.RESULT_CANCELED) and no data. A row tap finishes with -1 (Activity.RESULT_OK),
 * carrying the chosen Member or OrgMember2 as a Parceler parcel under the "vo" extra. For the "No
 * one" header row it finishes with no intent at all.
 */
package com.belrazo.binder.ui.todo.detail.assignee;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

public class AssigneeSelectFragment extends AssigneeListFragment {
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            UiUtils.setResultAndFinish(getActivity(), 0, null);
        } else if (v.getId() == R.id.btn_left_image) {
            // the back arrow that the bar's reset shows, as Close
            UiUtils.setResultAndFinish(getActivity(), 0, null);
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        User2 user = (User2) l.getAdapter().getItem(position);
        boolean disabled = false;

        if (user instanceof Member) {
            Member userMember = (Member) user;
            // Viewers and disabled members cannot be picked, and tapping them leaves the screen
            // open.
            if (isViewer(userMember) || isDisabled(userMember)) {
                disabled = true;
            }
            if (!disabled) {
                Intent i = new Intent();
                BinderMemberVO uservo = new BinderMemberVO();
                // The entity is copied into a value object and wrapped with Parcels so it can
                // travel in the result intent.
                uservo.copyFrom(userMember);
                i.putExtra("vo", Parcels.wrap(uservo));
                UiUtils.setResultAndFinish(getActivity(), -1, i);
            }
        } else if (user instanceof OrgMember2) {
            Intent i = new Intent();
            TeamMemberVO teamvo = new TeamMemberVO();
            teamvo.copyFrom((OrgMember2) user);
            i.putExtra("vo", Parcels.wrap(teamvo));
            UiUtils.setResultAndFinish(getActivity(), -1, i);
        } else if (user == null) {
            // Result -1 with a null intent stands for choosing no one, so the caller must handle
            // missing data.
            UiUtils.setResultAndFinish(getActivity(), -1, null);
        }
    }
}
