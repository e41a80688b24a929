/*
 * Watches the signature files of one board and tells the attached status view when the file it was
 * initialized with is removed. init stores that file and setBoard stores the board. attachView
 * then builds a fresh interactor for the board, with this object as listener, and subscribes to
 * its files. cleanup releases the interactor, and added or updated events are ignored.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.util.Log;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

public class SignatureStatusPresenterImpl extends BasePresenter<SignatureStatusView, BinderFileVO> implements
        SignatureStatusPresenter, SignatureInteractor2.SignatureFilesListener {
    /**
     * Used only as the log tag for subscription errors.
     */
    private static final String TAG = "SignatureStatusPresenterImpl";


    private SignatureInteractor2 signatureInteractor;
    private SignatureFile signatureFile;
    private Board board;

    @Override
    public void cleanup() {
        if (signatureInteractor != null) {
            // Released before the base cleanup so that the listener registration on this presenter
            // ends along with it.
            signatureInteractor.cleanup();
        }
        super.cleanup();
    }

    @Override
    public void init(BinderFileVO vo) {
        signatureFile = vo.toSignatureFile();
    }

    public void initialize(BinderFileVO vo) {
        init(vo);
    }

    @Override
    public void attachView(SignatureStatusView view) {
        super.attachView(view);
        // A repeated attach would otherwise leave the earlier interactor still reporting to this
        // listener.
        if (signatureInteractor != null) {
            signatureInteractor.cleanup();
        }
        signatureInteractor = new PublicLinkInteractorImpl();
        // Reads the board stored by setBoard, so setBoard must be called before attachView.
        signatureInteractor.init(board, null, this);
        signatureInteractor.subscribeSignatureFiles(new ResultCallback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> files) {
                // Listed so that later changes and deletions of these files are reported.
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged, so the screen keeps showing the list from its arguments.
                Log.e(TAG, "subscribeSignatureFiles: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void setBoard(Board board) {
        this.board = board;
    }

    @Override
    public void onSignatureFilesAdded(List<SignatureFile> signatureFiles) {
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
    }

    @Override
    public void onSignatureFilesRemoved(List<SignatureFile> signatureFiles) {
        // The match relies on SignatureFile equality with the file stored by init. The view check
        // skips the callback when no view is attached.
        if (signatureFiles.contains(signatureFile)) {
            if (view != null) {
                view.showFileDeleted();
            }
        }
    }
}
