/*
 * View side of the assignee screen; it receives the full ordered list to display on each update.
 */
package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.User2;

import java.util.List;

public interface AssigneeListView extends BaseView {
    void setAssignees(List<User2> assignees);
}
