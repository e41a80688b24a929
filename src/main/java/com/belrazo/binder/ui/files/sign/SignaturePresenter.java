package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件签署功能的 Presenter
 */

public class SignaturePresenter extends BasePresenter<SignatureView, UserBinderVO> implements
        SignatureFileListPresenter, SignatureInteractor2.SignatureFilesListener, BoardInteractor3.StateListener {

    private static final String TAG = "SignaturePresenter";

    private SignatureInteractor2 signatureInteractor;
    private BoardInteractor3 boardInteractor;

    private Board board;

    /**
     * Every file from the subscription, stored as received. It stays null until the first
     * onCompleted.
     */
    private List<SignatureFile> signatureFiles;
    /**
     * The filtered subset shown in the list. It is cleared and refilled in place, so the view
     * always receives the same list instance.
     */
    private List<SignatureFile> mySignatureFiles;

    /**
     * Binds both interactors to a Board that carries only the binder's object id. Both fetches are
     * made without a callback.
     */
    @Override
    public void init(UserBinderVO vo) {
        UserBinder binder = vo.toUserBinder();

        board = new Board();
        board.setObjectId(binder.getBoardId());

        signatureInteractor = createSignatureInteractor();
        signatureInteractor.init(board, null, this);
        boardInteractor = createBoardInteractor();
        boardInteractor.registerStateListener(this);
        boardInteractor.fetchBinderDetails(binder, null);
        boardInteractor.fetchRecentContacts(null);
    }

    public void initialize(UserBinderVO vo) {
        init(vo);
    }

    /**
     * Package-private and overridable, so a subclass in this package can supply other interactors.
     */
    SignatureInteractor2 createSignatureInteractor() {
        return new PublicLinkInteractorImpl();
    }

    BoardInteractor3 createBoardInteractor() {
        return new FileInteractor2();
    }

    /**
     * Subscribes again on every attach. Progress shown here is hidden on both completion and
     * error.
     */
    @Override
    public void attachView(SignatureView view) {
        super.attachView(view);
        if (view != null) {
            view.showProgress();
        }
        signatureInteractor.subscribeSignatureFiles(new ResultCallback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> response) {
                Log.i(TAG, "subscribeSignatureFiles() - onCompleted() called with: size = {}", response == null ? 0 : response.size());
                // The result is stored even with no view attached. The filtered list and progress
                // are only updated when a view is present.
                signatureFiles = response;
                if (view != null) {
                    updateMySignatureFiles();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showError(message);
                }
            }
        });
    }

    @Override
    public Board getBoard() {
        return this.board;
    }

    @Override
    public void viewFile(SignatureFile signatureFile) {
        if (view != null) {
            view.showFileDetail(board, signatureFile);
        }
    }

    @Override
    public void signFileWithInitials(SignatureFile signatureFile) {
        if (view != null) {
            view.showSignPage(board, signatureFile);
        }
    }

    /**
     * Signing a file goes to its sign page, as signing with initials does.
     */
    @Override
    public void signFile(SignatureFile signatureFile) {
        if (view != null) {
            view.showSignPage(board, signatureFile);
        }
    }

    /**
     * Incoming files are appended to the full list, then the visible subset is rebuilt.
     */
    @Override
    public void onSignatureFilesAdded(List<SignatureFile> signatureFiles) {
        Log.i(TAG, "onSignatureFilesCreated() called with: files = {}", signatureFiles);
        this.signatureFiles.addAll(signatureFiles);
        updateMySignatureFiles();
    }

    /**
     * An update is a remove followed by an add, so it relies on SignatureFile equality. Updated
     * entries move to the end of the list.
     */
    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
        Log.i(TAG, "onSignatureFilesUpdated() called with: files = {}", signatureFiles);
        this.signatureFiles.removeAll(signatureFiles);
        this.signatureFiles.addAll(signatureFiles);
        updateMySignatureFiles();
    }

    @Override
    public void onSignatureFilesRemoved(List<SignatureFile> signatureFiles) {
        Log.i(TAG, "onSignatureFilesDeleted() called with: files = {}", signatureFiles);
        this.signatureFiles.removeAll(signatureFiles);
        updateMySignatureFiles();
    }

    /**
     * Rebuilt from the full list on every change. A file is kept only when its status is 20 and
     * its mySinger's actor is the current user.
     */
    private void updateMySignatureFiles() {
        if (mySignatureFiles == null) {
            mySignatureFiles = new ArrayList<>();
        } else {
            mySignatureFiles.clear();
        }
        for (SignatureFile file : signatureFiles) {
            if (file.getStatus() != 20) {
                continue;
            }
            // 我是签署人
            SignatureSigner mySinger = file.getMySignee();
            if (mySinger == null || !mySinger.getActor().isMyself()) {
                continue;
            }
            mySignatureFiles.add(file);
        }

        if (view != null) {
            // Pushed even when empty, so the view can clear stale rows.
            view.setListItems(mySignatureFiles);
        }
    }

    /**
     * Refilters once if the current user is among the added members, however many match.
     */
    @Override
    public void onItemsAdded(List<Member> items) {
        for (Member member : items) {
            if (member.isMyself()) {
                updateMySignatureFiles();
                break;
            }
        }
    }

    /**
     * Success does not touch the list. It changes only through the SignatureFilesListener
     * callbacks.
     */
    @Override
    public void discardFile(SignatureFile signatureFile) {
        Log.i(TAG, "discardFile() called with: signatureFile = {}", signatureFile);

        showProgress();
        boardInteractor.removeMember(signatureFile, new ResultCallback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteSignatureFile - onCompleted() called with: response = {}", response);
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                showError(message);
            }
        });
    }

    /**
     * Progress is hidden on both outcomes. The view is told nothing on success.
     */
    @Override
    public void declineFile(final SignatureFile signatureFile, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);

        showProgress();
        boardInteractor.renameMember(signatureFile, reason, new ResultCallback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                if (view != null) {
                    // Only this exact code and case-sensitive message counts as a deleted file. A
                    // null or other message shows the decline failure.
                    if (errorCode == 400 && "item object not found".equals(message)) {
                        view.showFileDeleted();
                    } else {
                        view.showDeclineFailed();
                    }
                }
            }
        });
    }

    /**
     * The null checks let cleanup run twice. attachView must not be called after cleanup, since
     * the interactors are gone.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (signatureInteractor != null) {
            signatureInteractor.cleanup();
            signatureInteractor = null;
        }
        if (boardInteractor != null) {
            boardInteractor.cleanup();
            boardInteractor = null;
        }
    }

    /**
     * The remaining state and member callbacks do nothing here. Only onItemsAdded affects the
     * list.
     */
    @Override
    public void onStarted() {

    }

    @Override
    public void onProgress(int percentage, String message) {

    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResumed() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onError2(int errorCode, String message) {

    }

    @Override
    public void onWarning(int errorCode, String message) {

    }

    @Override
    public void onOnlineChanged(boolean isOnline) {

    }

    @Override
    public void onItemsLoaded(List<Member> items) {

    }

    @Override
    public void onItemsRemoved(List<Member> items) {

    }

    @Override
    public void onMemberUpdated(Member member, long revision) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry entry) {

    }
}
