/*
 * Declares what the page screen must offer its presenter or controller. Callers use it to report
 * loading progress, permission and empty states, and lists of members, bots and folders. It also
 * carries entity dialogs such as rename, delete and details, the outcome of the signature-file
 * flow, public view links and errors. getCurrentPageItem is the only method that returns a value;
 * every other method is a one-way notification. The error methods share one shape, a numeric code
 * plus a message, and differ only in which situation they report.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface PageView extends BaseView {
    void onLoadStart();

    void onLoadFinish();

    void setLoading(boolean isLoading);

    void showNoPermission();

    void showEmptyState();

    void restoreState(Bundle savedInstanceState);

    void setBookmarkActivated(boolean activated);

    void showBookmarks();

    void showMembers(List<Member> members);

    void showItems(List<Bot> items);

    void refreshView();

    void openPageWithArgs(BinderFlow flow, Bundle args, boolean add);

    void setStatus(int status);

    void showPageDetails(UserBinder userBinder);

    void clearPages();

    void refreshUIState(EntityBase page);

    void dismissDialog();

    void showSignature(BinderFile item);

    void showFolderList(List<EntityBase> folders);

    void showEntityDetails(Page item, String image, String title, String createdDate);

    void showEntity(Page binderFileItem);

    void showEntityWithName(Page binderFileItem, String entityName);

    void showRename(Page entity, String entityName);

    void showDeleteEntity(Page item);

    /**
     * The signature-file callbacks in this package call this when the chain finishes with
     * insertNew set, and call onSignatureFileSaved when it is not set; both calls come after
     * hideProgress.
     */
    void onSignatureFileInserted(SignatureFile signatureFile);

    void onSignatureFileSaved(SignatureFile signatureFile);

    void showSignatureName(String fileName, String createdOn,
                           BinderFile binderFile);

    void showSigneeDetails(BinderFile binderFile, String fileName, String thumbPath, String createdOn);

    void showSigneeNotice(BinderFile binderFile, String original, String others);

    void showSignees(List<BinderFile> binderFiles);

    void showSignee(BinderFile binderFile);

    void showSignatureFileDeleted(SignatureFile signatureFile);

    void showSignatureFileCreated(SignatureFile signatureFile);

    void showSignatureFileUpdated(SignatureFile signatureFile);

    void showErrorMessage(int errorCode, String errorMessage);

    void showRenameError(int errorCode, String errorMessage);

    void showSaveError(int errorCode, String errorMessage);

    void showWarning(int errorCode, String errorMessage);

    void showPermissionError(int errorCode, String errorMessage);

    void showFailure(int errorCode, String errorMessage);

    void clearSelectionBox();

    /**
     * The same callbacks call this after hideProgress whenever finding a name, signing or creating
     * the signee fails, so the view can return to drawing.
     */
    void onDrawingStarted();

    void showPageItem(UserBinder selectPage);

    void showSignatureOnPage(SignatureFile file, boolean showFillTip);

    void showProgress3();

    /**
     * Lets the caller read which entity the view is currently showing.
     */
    EntityBase getCurrentPageItem();

    void showFolderDetail(EntityBase folder);

    void showFlowDetails(BinderFlow flow, Bundle args, boolean editMode);

    void refreshCurrentPage();

    void showPublicViewUrl(BinderFile file, String viewUrl, String pictureUrl, String downloadUrl);

    void showPublicViewUrlError(int errorCode, String message);

    void showPagePublicViewUrl(Page page, String viewUrl, String pictureUrl, String downloadUrl);

    void showPagePublicViewUrlError(int errorCode, String message);
}
