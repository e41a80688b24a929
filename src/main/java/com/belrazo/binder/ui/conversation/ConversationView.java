package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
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
    /** The binder's data is ready: pending opens run now. */
    void finishView();

    /** The binder loaded: the initial tab is selected. */
    void hideProgress3();

    /** The binder was deleted or the user left it: the screen closes. */
    void showProgress2();

    /** The binder can't be opened: the screen closes. */
    void showDialog();

    void onTodoAvailable(boolean hasTodo);

    void onBoardUpdated(Board board);

    void onFeedNotFound(long seq);

    void scrollToItem(String itemType, long itemSequence);

    void scrollToFeed(TodoItem2 todo);

    void openFeedDetail(Feed feed);

    void openTodoWithChat(TodoItem todo);

    void openFile(BinderFile file);

    void showFile(BinderFile file);

    void openPage(Page page);

    void showFlowDetail(BinderFlow flow);

    void startAudioCall(Member member);

    void onMeetStarted(String info);

    /** A meet is starting. */
    void dismiss();

    /** Connecting to the meet. */
    void showLoading();

    /** A large import is running. */
    void hideLoading();

    /** The import finished. */
    void showEmpty();

    /** Something went wrong. */
    void showContent();

    void showMenu();

    void updateMenu();

    void refreshList();

    void onEntitiesSelected(ArrayList<EntityVO> entities);

    void onContentUpdated();

    void setTitle(String title);

    void showMessage(String text);

    void setAcdMode(boolean flag);

    void setPanelsEnabled(boolean flag);

    void handleError(int error);

    void onError(int errorCode, String errorMsg);

    void onInviteSentFailed(int errorCode, String errorMsg);

    void onLoginStateChanged(boolean loggedIn);
}
