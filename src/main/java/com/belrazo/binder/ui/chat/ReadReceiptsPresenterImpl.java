/*
 * Fetches member statuses for a feed through a FileInteractor2 bound to the board and passes them
 * to a ReadReceiptsView, showing progress around the request. initialize only stores the board.
 * attachView then creates the interactor, registers for state changes and requests the board's
 * user profile, so it must follow initialize. Of the state callbacks, only onMemberChanged reaches
 * the view; cleanup releases the interactor.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.List;

public class ReadReceiptsPresenterImpl implements ReadReceiptsPresenter,
        BoardInteractor3.StateListener {
    private ReadReceiptsView view;
    private Board board;
    private BoardInteractor3 interactor;

    @Override
    public void initialize(Board board) {
        this.board = board;
    }

    @Override
    public void attachView(ReadReceiptsView view) {
        this.view = view;
        // Reads the board stored by initialize; board.getObjectId below needs it to be set.
        interactor = new FileInteractor2(board);
        interactor.registerStateListener(this);
        // No callback is passed, so the profile result is not handled here.
        interactor.fetchUserProfile(board.getObjectId(), null);
    }

    @Override
    public void fetchReceipts(Feed feed) {
        if (null != this.view) {
            this.view.showProgress();
        }

        if (null != interactor) {
            interactor.fetchMemberStatuses(feed, new ResultCallback<List<BoardInteractor3.MemberEntry>>() {
                @Override
                public void onCompleted(List<BoardInteractor3.MemberEntry> memberEntries) {
                    if (null != view) {
                        view.hideProgress();
                        if (null != memberEntries) {
                            view.setReceipts(memberEntries);
                        }
                    }
                }

                @Override
                public void onError(int errCode, String desc) {
                    if (null != view) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void cleanup() {
        if (null != interactor) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {
        if (null != view) {
            view.onMemberChanged(memberEntry);
        }
    }

    @Override
    public void detachView() {

    }

    @Override
    public void onProgress(int progress, String title) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void onMemberUpdated(Member member, long timeStamp) {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onItemsLoaded(List<Member> items) {

    }

    @Override
    public void onError2(int errorCode, String errorMsg) {

    }

    @Override
    public void onWarning(int desc, String errMsg) {

    }

    @Override
    public void onOnlineChanged(boolean online) {

    }

    @Override
    public void onItemsAdded(List<Member> items) {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onItemsRemoved(List<Member> items) {

    }
}
