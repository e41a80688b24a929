/*
 * Builds a Board from the VO given to attachBinder, then opens a signature-file subscription and
 * registers a board state listener before fetching the user profile. attachBinder has to run
 * before attachView, since attachView uses signatureInteractor right away. cleanup tears down both
 * interactors and nulls them, so a repeated cleanup skips them. The two package-private factory
 * methods decide which interactor implementations are used.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.util.Log;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.vo.BinderObjectVO;

import java.util.List;

/**
 * Watches the binder's signature files and board state while the decline screen is open. Only the
 * removed-files callback acts.
 */
public class DeclineReasonPresenterImpl extends BasePresenter<DeclineReasonView, BinderObjectVO>
        implements DeclineReasonPresenter,
        SignatureInteractor2.SignatureFilesListener,
        BoardInteractor3.StateListener {
    private static final String TAG = "DeclineReasonPresenterImpl";


    /**
     * Board rebuilt from the VO in attachBinder; its object id is used for the profile fetch.
     */
    private Board binder;
    private SignatureInteractor2 signatureInteractor;
    private BoardInteractor3 boardInteractor;
    /**
     * The file whose removal triggers the alert; the fragment sets it right after attachBinder.
     */
    private SignatureFile signatureFile;

    @Override
    public void setSignatureFile(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
    }

    // Notify the view when the file being declined is part of this update.
    @Override
    public void onSignatureFilesRemoved(List<SignatureFile> files) {
        // Matching uses List.contains, so it depends on SignatureFile equality; a null
        // signatureFile matches only a null entry in the list.
        if (files.contains(signatureFile)) {
            view.showFileDeleted();
        }
    }

    /**
     * Additions and updates of other files do not affect this screen.
     */
    @Override
    public void onSignatureFilesAdded(List<SignatureFile> files) {
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void cleanup() {
        // Base cleanup runs first, then each interactor is cleaned and nulled, so a second call
        // finds nothing left to clean.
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

    @Override
    public void attachBinder(BinderObjectVO binderObjectVO) {
        this.binder = binderObjectVO.toBinderObject();
        this.signatureInteractor = createSignatureInteractor();
        // init receives this presenter as its third argument.
        this.signatureInteractor.init(binder, null, this);
        // Follows the binder's signature files, so a deletion of the file reaches the screen.
        this.signatureInteractor.subscribeSignatureFiles(new ResultCallback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> files) {
                // Listed so that later changes and deletions of these files are reported.
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSignatureFiles: errorCode={}, message={}", errorCode, message);
            }
        });
        boardInteractor = createBoardInteractor();
        // Every StateListener callback in this class is empty, so the registration and profile
        // fetch produce no visible effect here.
        boardInteractor.registerStateListener(this);
        boardInteractor.fetchUserProfile(binder.getObjectId(), null);
    }

    /**
     * Same as attachBinder, under another name.
     */
    public void initialize(BinderObjectVO binderObjectVO) {
        attachBinder(binderObjectVO);
    }

    /**
     * Chooses the signature interactor implementation.
     */
    SignatureInteractor2 createSignatureInteractor() {
        return new PublicLinkInteractorImpl();
    }

    /**
     * Chooses the board interactor implementation.
     */
    BoardInteractor3 createBoardInteractor() {
        return new FileInteractor2();
    }

    @Override
    public void attachView(DeclineReasonView view) {
        // Requires attachBinder to have run first, because signatureInteractor is dereferenced
        // right after the base attach.
        super.attachView(view);
        signatureInteractor.setListener(null);
    }

    /**
     * This and the remaining state and member callbacks do nothing.
     */
    @Override
    public void onProgress(int l, String comment) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void onItemsLoaded(List<Member> list) {

    }

    @Override
    public void onError2(int code, String message) {

    }

    @Override
    public void onWarning(int code, String message) {

    }

    @Override
    public void onOnlineChanged(boolean isOnline) {

    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onItemsAdded(List<Member> list) {

    }

    @Override
    public void onItemsRemoved(List<Member> list) {

    }

    @Override
    public void onMemberUpdated(Member member, long timestamp) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

    }
}
