/*
 * Declares how the member requests screen asks for approval or denial, per request or in bulk, and
 * how it reads the board the requests belong to.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

public interface MemberRequestsPresenter extends Presenter<MemberRequestsView, UserBinderVO> {
    void approveInviteRequest(Feed feed);

    void denyInviteRequest(Feed feed);

    Board getBoard();

    void denyAllRequests(List<Feed> feedList);

    void approveAllRequests(List<Feed> feedList);
}
