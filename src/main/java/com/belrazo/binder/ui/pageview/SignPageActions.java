/*
 * Lists the actions a signing page screen exposes. They include toolbar clicks (sign, zoom,
 * filter, stamp, colour, share, delete), undo and redo, page navigation and counts, showing and
 * hiding the toolbar, loading state and the save, print, export and close actions. There are also
 * annotation callbacks and state queries for editing, signed and locked.
 */
package com.belrazo.binder.ui.pageview;

import android.view.View;

import com.belrazo.meetsdk.CameraManager;

public interface SignPageActions {
    void onCheckClick(View view);

    void showSignerList();

    void hideKeyboard();

    void onCancel();

    void onDone();

    void onBackPressed();

    void setRotationLocked(boolean locked);

    void onMenuClick(View view);

    void scrollToTop();

    boolean isEditing();

    void onNextClick(View view);

    void onPreviousClick();

    void showToolbar();

    /**
     * The added, removed and updated annotation callbacks each take a CameraManager.CameraFacing
     * value.
     */
    void onAnnotationAdded(CameraManager.CameraFacing cameraFacing);

    void onPageAnnotated();

    void hideToolbar();

    void onFilterClick(View view);

    void setPageNumber(int pageNumber);

    void onRedo();

    boolean canUndo();

    void scrollToPosition(int position, int offset);

    void onZoomClick(View view);

    void setZoomEnabled(boolean enabled);

    void onUndo();

    void onToolSelected(View v);

    void setCurrentPage(int pPageNo);

    void setPageCount(int count);

    void onSave();

    void onShareClick(View v);

    void showLoading();

    void hideLoading();

    void onRefresh();

    void onColorClick(View v);

    void onDeleteClick(View v);

    void setViewSelected(View v, boolean selected);

    void onEditClick(View v);

    void clearPages();

    void onPrint();

    void onExport();

    void onTextClick(View v);

    void onAnnotationRemoved(CameraManager.CameraFacing cameraFacing);

    void onStampClick(View v);

    void onAnnotationUpdated(CameraManager.CameraFacing cameraFacing);

    boolean isSigned();

    boolean isLocked();

    /**
     * Alpha is passed as an int here, not as the float that View.setAlpha takes.
     */
    void setViewAlpha(View v, int alpha);

    void onClose();

    void onSignButtonClick(View view);

    void dismissDialog();

    void onMoreClick(View view);

    void updateToolbar();
}
