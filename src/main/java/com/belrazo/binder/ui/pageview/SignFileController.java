/*
 * Declares the operations a signing screen's presenter offers over a board and its files. They
 * cover page selection and text, signature fields and their placement, the signer list and each
 * signer's state, and file actions such as rename, move, delete and public view links. The
 * interface also covers sharing and notifying users, and read-only, locked and loading state.
 * Calls that change state return nothing, and the results of queries such as canSign, isSignReady
 * and hasPendingSignatures come back as plain booleans.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.vo.BoardPrivileges;

import java.util.List;

/**
 * As a Presenter it takes a PageView through attachView and a Board through init, the same split
 * that ToolListProvider makes with AnnotationToolsView and Context.
 */
public interface SignFileController extends Presenter<PageView, Board> {
    boolean isSignReady();

    boolean handleError(int errorCode, String message);

    void clearSelection();

    void addPage(Page page);

    void fetchPublicViewUrl(BinderFile file);

    void deleteBinderFile(BinderFile binder);

    void sendSignRequest(String message, PageResource page, EntityBase signer);

    void renameFile(BinderFile file, String name);

    boolean canOpenFile(String name);

    void requestPagePublicViewUrl(Page page);

    /**
     * Checks a signature from its object id, checksum and key token and returns only a yes or no
     * answer.
     */
    boolean isSignatureValid(String objectId, String checksum, String keyToken);

    /**
     * initSign is the only method here that reports its outcome through a callback; every
     * other mutating call returns void.
     */
    void initSign(SignatureFile file, ResultCallback<Void> callback);

    String getSignerName();

    void setSignerCompleted(EntityBase signer, boolean completed);

    int getPageCount();

    String getDisplayName();

    void openFlowDetails(EntityBase entity, Bundle args, boolean editMode);

    SignatureElement findUser(String userId);

    void applySignatureFields(SignatureFile signatureFile, String[] type, String[] value);

    boolean isReadOnly();

    void checkBookmarkFlag(EntityBase entity);

    SignatureFile getSignatureFile();

    void hideProgress();

    void refreshView();

    void updatePageText(Page page, String text);

    void addSigners(String message, List<String> ids, BinderFile signFile);

    void setSignerFields(String[] type, String[] value);

    boolean isLoading();

    void notifyUsers(String message, List<Page> pages, boolean isSign);

    void shareToUsers(String message, List<String> ids, Page page);

    void loadBinderFile(BinderFile binderFile);

    BoardPrivileges getSignerList();

    void moveBinderFile(BinderFile source, String target);

    boolean hasOwnerDelegate();

    void selectPage(Page page);

    void unselectPage(Page page);

    /**
     * Field widths for the name and the date are passed as separate maximum lengths, with the
     * horizontal position as a long.
     */
    void addSignatureField(Page page, int nameMaxLength, int dateMaxLength, String name, String currentDate, long positionX, List<String> pids);

    boolean hasPendingSignatures();

    boolean isPageSelected(Page page);

    /**
     * A placed signature carries its position together with a float scale and a float rotation
     * angle.
     */
    void placeSignature(Page page, CommentPosition position, float scale, float rotationAngle);

    void removeSignature(SignatureFile signature);

    SignatureElement findSigner(String id);

    void addSigner(EntityBase signer);

    void notifySignerRemoved(EntityBase signer);

    void setSignerRequired(EntityBase signer, boolean required);

    void setBinderFile(BinderFile binderFile);

    Page findPageForSigner(SignatureElement signer);

    void clearSigners();

    boolean canSign();

    void rename(Page page, String name);

    void setLocked(boolean lock);

    void saveSignature(SignatureFile file, String name);

    boolean isSignerComplete(EntityBase entity);

    boolean isSignerPending(EntityBase entity);

    void updatePageAnnotation(Page page, String ownerId, boolean add);

    void loadMembersInfo();

    void submitSigneeViewTime();
}
