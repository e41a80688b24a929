package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;

/**
 * View side of the conversation screen, paired with ConversationEventListener through its
 * Presenter type parameter.
 */
public interface ConversationView extends BaseView {
    void showProgress();

    void hideProgress();

    void showEmptyView();

    void hideEmptyView();

    void close();

    void refresh();

    void scrollToBottom();

    void clearInput();

    void setTitle(String title);

    void showResult(int code, String message);

    void showFeed(Feed feed);

    void showFile(BinderFile file);

    void showFileOptions(BinderFile file);

    void showFlow(BinderFlow flow);

    void showMember(Member member);

    void showPage(Page page);

    void showTodoItem(TodoItem todoItem);

    void showTodoDetail(TodoItem2 todoItem);

    void showTimestamp(String action, long timestamp);

    void showTime(long timestamp);

    void showEntities(ArrayList<EntityVO> entities);

    void showMessage(String message);

    void showError(int errorcode, String error_message);

    void updateHeader();

    void updateMembers();

    void updateToolbar();

    void showOfflineBanner();

    void hideOfflineBanner();

    void setRefreshEnabled(boolean state);

    void showTitle(String title);

    void setUnreadCount(int count);

    void setEditEnabled(boolean enabled);

    void setMenuVisible(boolean visible);

    void setMultiSelect(boolean multiSelect);

}
