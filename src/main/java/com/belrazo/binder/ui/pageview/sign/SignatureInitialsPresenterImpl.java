/*
 * Holds the signature file being signed, the view, and an optional subscription to the binder's
 * files. attachView fills in the signer's name. getSignaturePath reports a stored signature to the
 * view. signWithInitials produces and stores an initials image, then tells the view that signing
 * is done. Every result sent to the view is guarded by a null check, since results can arrive
 * after detachView, and cleanup ends the subscription.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.pageview.drawer.tools.signature.SignatureExporter;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.util.Log;

import java.util.List;

/**
 * The signer's signature comes from this device or from their account; the initials are drawn
 * from the text typed, unless drawn on the initials pad, and stored with the account (or on this
 * device for an anonymous signer).
 * While the screen is open it follows the binder's signature files and says so when the file is
 * deleted.
 */
public class SignatureInitialsPresenterImpl implements SignatureInitialsPresenter, SignatureInteractor2.SignatureFilesListener {
    private static final String TAG = "SignatureInitialsPresenterImpl";

    private SignatureInitialsView view;
    private SignatureFile signatureFile;
    private Board board;
    private SignatureInteractor2 filesInteractor;
    private String drawnInitials;

    @Override
    public void initialize(SignatureFile file) {
        this.signatureFile = file;
    }

    @Override
    public void setBinderObject(Board board) {
        this.board = board;
        // Subscribes only while no interactor exists, so calling this again with another board
        // keeps the first subscription; cleanup clears the interactor and allows a new one. This
        // presenter is passed as the files listener, which is how the removal callback below is
        // reached.
        if (board != null && filesInteractor == null) {
            filesInteractor = new PublicLinkInteractorImpl();
            filesInteractor.init(board, null, this);
            filesInteractor.subscribeSignatureFiles(new ResultCallback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> files) {
                    // Listed so that later changes and deletions of these files are reported.
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeSignatureFiles: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void attachView(SignatureInitialsView view) {
        this.view = view;
        view.setFullName(ContactNameUtils.getNameOrDefault(SessionManager.getInstance().getCurrentUser()));
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        if (filesInteractor != null) {
            filesInteractor.cleanup();
            filesInteractor = null;
        }
    }

    @Override
    public String getInitials() {
        OrgMember me = SessionManager.getInstance().getCurrentUser();
        // A user with no stored initials text gets initials that ContactNameUtils builds from
        // their contact.
        String initials = me.getInitialsText();
        return TextUtils.isEmpty(initials) ? ContactNameUtils.getInitials(me) : initials;
    }

    @Override
    public void getSignaturePath() {
        // A signature kept on this device takes precedence and is reported at once, without asking
        // the account.
        String local = AnnotationManager.getInstance().getSignature();
        if (!TextUtils.isEmpty(local)) {
            if (view != null) {
                view.onSignatureSelected(local);
            }
            return;
        }
        // If the account has no signature, nothing is reported and the view hears nothing.
        if (!SessionManager.getInstance().hasSignature()) {
            return;
        }
        // The account's signature path arrives in onStringChanged, where an empty path is ignored.
        // Failures arrive in onIntChanged and are only logged.
        SessionManager.getInstance().removeStatus(new EntityBase.EntityListener() {
            @Override
            public void onStringChanged(String key, String path) {
                if (view != null && !TextUtils.isEmpty(path)) {
                    view.onSignatureSelected(path);
                }
            }

            @Override
            public void onIntChanged(String key, int errorCode, String message) {
                Log.e(TAG, "getSignaturePath: errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onLongChanged(String key, long oldValue, long newValue) {
            }
        });
    }

    @Override
    public void setDrawnInitials(String path) {
        drawnInitials = path;
    }

    @Override
    public void signWithInitials(String initials, boolean anonymous) {
        // Once set, drawn initials are used for every later call until replaced. The typed
        // initials are then only sent along with the account update.
        String path = drawnInitials;
        if (TextUtils.isEmpty(path)) {
            // The typed initials are rendered in the default typeface to a bitmap and exported
            // under the app's files directory. The bitmap is recycled once export has run.
            Bitmap bitmap = SignatureExporter.createTextBitmap(initials, Typeface.DEFAULT);
            SignatureExporter exporter = new SignatureExporter(SessionManager.getContext().getFilesDir().getPath(), true);
            exporter.setBitmap(bitmap);
            path = exporter.export();
            bitmap.recycle();
        }
        // Reached only when export returned null.
        if (path == null) {
            if (view != null) {
                view.showUnknownError();
            }
            return;
        }
        // Stored on the device before the branch, so both anonymous and account signers keep it
        // locally; an anonymous signer is done at this point.
        AnnotationManager.getInstance().setInitialsPath(path);
        if (anonymous) {
            if (view != null) {
                view.onSignatureDone();
            }
            return;
        }
        // The account update receives both the image path and the typed text. The view is told
        // signing is done only after the update succeeds; a failure shows the generic error.
        SessionManager.getInstance().updateNote(path, initials, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.onSignatureDone();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "signWithInitials: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showUnknownError();
                }
            }
        });
    }

    @Override
    public void onSignatureFilesAdded(List<SignatureFile> entries) {
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> entries) {
    }

    @Override
    public void onSignatureFilesRemoved(List<SignatureFile> entries) {
        // The deleted file is matched with List.contains, that is, by SignatureFile.equals;
        // removals of other files are ignored.
        if (view != null && signatureFile != null && entries.contains(signatureFile)) {
            view.showFileDeletedDialog(signatureFile.getName());
        }
    }
}
