/*
 * Receives from the presenter the feed list to display and the members offered as mention
 * candidates.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

public interface CommentView extends BaseView {
    void showActivities(List<Feed> activities);

    void showComments(List<Member> comments);
}
