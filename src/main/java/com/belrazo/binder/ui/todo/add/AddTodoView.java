/*
 * Callbacks the presenter uses to close the screen, refresh Add's enabled state, and supply bots
 * and members for mentions.
 */
package com.belrazo.binder.ui.todo.add;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

public interface AddTodoView extends BaseView {

    void onClose();

    void updateSubmitState();

    void showBinderMembers(List<Bot> members);

    void showTeamMembers(List<Member> members);

    void onDataChanged();

}
