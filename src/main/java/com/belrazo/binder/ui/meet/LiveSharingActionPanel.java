/*
 * Adapts the generic page action panel to live meet sharing. The SignPageActions in panelListener
 * is registered with the base panel in onFinishInflate. Each of its callbacks either does nothing
 * or forwards to the ActionEventListener set by the host, often under a different name, such as
 * setZoomEnabled to onAnnotationToggled. The panel also wires its own page snap and delete buttons
 * and overrides updateControls to show or hide the annotation button and select checkbox.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.pageview.PageActionPanel;
import com.belrazo.binder.ui.pageview.SignPageActions;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.CameraManager;

/**
 * An action panel that provides some controls for user to manage a shared meet page.
 */
public class LiveSharingActionPanel extends PageActionPanel {
    /**
     * Callbacks the host receives; read panelListener to see which base panel event reaches each
     * one, since the names do not line up.
     */
    public interface ActionEventListener {
        void onPreviousPage();

        void onNextPage();

        void onPageSelected(int page);

        void onPageClick(View view);

        void onRangeChanged(int minPage, int maxPage);

        void onReset();

        void onShareClicked(View view);

        void onAnnotationToggled(boolean isChecked);

        void onCheckedChanged(View buttonView, boolean isChecked);

        void onMoreClicked(View view);

        void onColorSelected(int page);

        void onZoomChanged(int page);

        void onBackClicked(View view);

        void onPageSnapClicked(View view);

        void onAnnotateClicked(View view);

        void onSnapClicked(View view);

        void onDeleteClicked(View view);

        void onClose();

        boolean isAnnotationAllowed();
    }

    /**
     * Null until setOnActionEventListener is called; every forward in panelListener checks it and
     * does nothing while it is null.
     */
    private ActionEventListener actionEventListener;


    /**
     * Bridge from the base panel's SignPageActions events to actionEventListener; methods with
     * empty bodies are events this panel ignores.
     */
    private SignPageActions panelListener = new SignPageActions() {
        @Override
        public boolean isLocked() {
            // Locked state mirrors isAnnotationAllowed and is false when no listener is set;
            // isEditing below returns the same value.
            boolean allowedAnnonation = false;
            if (actionEventListener != null) {
                allowedAnnonation = actionEventListener.isAnnotationAllowed();
            }
            return allowedAnnonation;
        }

        @Override
        public boolean canUndo() {
            return false;
        }

        @Override
        public void showLoading() {

        }

        @Override
        public void hideLoading() {
            // Ending a load resets the host's view through onReset.
            if (actionEventListener != null) {
                actionEventListener.onReset();
            }
        }


        @Override
        public void setViewSelected(View view, boolean selected) {
            if (actionEventListener != null) {
                // Selection changes on a panel view reach the host as onCheckedChanged with the
                // same view and flag.
                actionEventListener.onCheckedChanged(view, selected);
            }
        }

        @Override
        public void setViewAlpha(View view, int alpha) {
        }

        @Override
        public void onFilterClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onMoreClicked(view);
            }
        }

        @Override
        public void onEditClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onPageSnapClicked(view);
            }
        }

        @Override
        public void onColorClick(View view) {

        }

        @Override
        public void onStampClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onAnnotateClicked(view);
            }
        }

        @Override
        public void onTextClick(View view) {

        }

        @Override
        public void onCheckClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onDeleteClicked(view);
            }
        }

        @Override
        public void hideToolbar() {

        }

        @Override
        public void showToolbar() {
            // Showing the toolbar advances the host with onNextPage, while hideToolbar does
            // nothing.
            if (actionEventListener != null) {
                actionEventListener.onNextPage();
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onShareClick(View view) {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void showSignerList() {

        }

        @Override
        public void clearPages() {

        }

        @Override
        public void setRotationLocked(boolean locked) {

        }

        // Passes the visible page range on, for example pages 3 to 5 on screen give
        // onRangeChanged(3, 5).
        @Override
        public void scrollToPosition(int firstVisiblePosition, int lastVisiblePosition) {
            if (actionEventListener != null) {
                actionEventListener.onRangeChanged(firstVisiblePosition, lastVisiblePosition);
            }
        }

        @Override
        public void setPageNumber(int page) {
            if (actionEventListener != null) {
                actionEventListener.onPageSelected(page);
            }
        }

        @Override
        public void onAnnotationAdded(CameraManager.CameraFacing facing) {

        }

        @Override
        public void onAnnotationRemoved(CameraManager.CameraFacing facing) {

        }

        @Override
        public void onAnnotationUpdated(CameraManager.CameraFacing facing) {

        }

        @Override
        public void onToolSelected(View view) {
            if (actionEventListener != null) {
                actionEventListener.onBackClicked(view);
            }
        }

        @Override
        public void onZoomClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onPageClick(view);
            }
        }

        @Override
        public void onClose() {
            if (actionEventListener != null) {
                actionEventListener.onClose();
            }
        }

        @Override
        public void dismissDialog() {

        }

        @Override
        public void onPreviousClick() {
            if (actionEventListener != null) {
                actionEventListener.onPreviousPage();
            }
        }

        @Override
        public void onNextClick(View view) {

        }

        @Override
        public void onRedo() {

        }

        @Override
        public void onUndo() {

        }

        @Override
        public void onMenuClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onSnapClicked(view);
            }
        }

        @Override
        public boolean isEditing() {
            boolean allowedAnnonation = false;
            if (actionEventListener != null) {
                allowedAnnonation = actionEventListener.isAnnotationAllowed();
            }
            return allowedAnnonation;
        }

        // Base delete clicks go to the host's share handler, while onCheckClick above goes to
        // onDeleteClicked.
        @Override
        public void onDeleteClick(View view) {
            if (actionEventListener != null) {
                actionEventListener.onShareClicked(view);
            }
        }

        @Override
        public void setZoomEnabled(boolean checked) {
            if (actionEventListener != null) {
                actionEventListener.onAnnotationToggled(checked);
            }
        }

        @Override
        public void onExport() {
        }

        @Override
        public void onPrint() {

        }

        // The page count reaches the host as onColorSelected, and the current page below arrives
        // as onZoomChanged.
        @Override
        public void setPageCount(int pages) {
            if (actionEventListener != null) {
                actionEventListener.onColorSelected(pages);
            }
        }

        @Override
        public void onSave() {

        }

        @Override
        public void onBackPressed() {

        }

        @Override
        public void setCurrentPage(int currentPage) {
            if (actionEventListener != null) {
                actionEventListener.onZoomChanged(currentPage);
            }
        }

        @Override
        public void updateToolbar() {

        }

        @Override
        public void hideKeyboard() {

        }

        @Override
        public boolean isSigned() {
            return false;
        }

        @Override
        public void onSignButtonClick(View view) {

        }

        @Override
        public void onPageAnnotated() {

        }

        @Override
        public void onMoreClick(View view) {
        }

        @Override
        public void scrollToTop() {

        }
    };

    /**
     * Found in onFinishInflate and null before that, which the setters below guard against.
     */
    private ImageView pageSnapView;
    private ImageView deleteView;

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    /**
     * True only when the checkbox is both visible and checked; updateControls unchecks it whenever
     * it hides it, so a hidden box never reads as checked.
     */
    boolean isCheckBoxChecked() {
        return (selectCheckBox.getVisibility() == View.VISIBLE) && selectCheckBox.isChecked();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
    }

    /**
     * Calls made before inflation finishes do nothing because deleteView is still null; visible
     * false uses GONE, which frees the layout space.
     */
    public void setDeleteButtonState(boolean visible, boolean enable) {
        if (deleteView != null) {
            deleteView.setVisibility(visible ? View.VISIBLE : View.GONE);
            deleteView.setEnabled(enable);
        }
    }

    public void setPageSnapVisible(boolean visible) {
        if (pageSnapView != null) {
            pageSnapView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whichever way showAnnotation goes, an active edit mode is toggled off first, so any control
     * update leaves edit mode; the meet annotation icon is applied only when actionPanelListener
     * is set.
     */
    @Override
    public void updateControls(boolean showAnnotation, boolean showSelect) {
        if (annotationButton != null) {
            if (actionPanelListener != null) {
                annotationButton.setImageResource(R.drawable.meet_annotation);
            }
            if (showAnnotation) {
                if (isEditMode()) {
                    toggleEditMode();
                }
                annotationButton.setVisibility(View.VISIBLE);
            } else {
                if (isEditMode()) {
                    toggleEditMode();
                }
                annotationButton.setVisibility(View.GONE);
            }
        }
        // Example: showSelect true with selection disabled gives a GONE, unchecked box; showSelect
        // true with selection enabled gives a visible box that keeps its checked state.
        if (selectCheckBox != null) {
            selectCheckBox.setVisibility((showSelect && !isSelectDisabled()) ? View.VISIBLE : View.GONE);
            if (!showSelect || isSelectDisabled()) {
                selectCheckBox.setChecked(false);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // The listener is set before super.onFinishInflate so anything the base class does while
        // finishing inflation can already reach panelListener.
        setOnActionPanelEventListener(panelListener);
        super.onFinishInflate();

        // The layout must contain page_snap and detail_page_delete; a missing id leaves null here
        // and the setOnClickListener call would throw.
        pageSnapView = (ImageView) super.findViewById(R.id.page_snap);
        pageSnapView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page snap clicks go through the base panel's actionPanelListener as onEditClick,
                // which panelListener turns into onPageSnapClicked when it is the registered
                // listener.
                if (actionPanelListener != null) {
                    actionPanelListener.onEditClick(view);
                }
            }
        });
        deleteView = (ImageView) super.findViewById(R.id.detail_page_delete);
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the page snap handler there is no null check here, so actionPanelListener
                // must be set before the delete button can be clicked.
                actionPanelListener.onCheckClick(view);
            }
        });
    }

    /**
     * May be null to stop forwarding; panelListener reads the field on every callback, so a change
     * applies at once.
     */
    public void setOnActionEventListener(ActionEventListener listener) {
        actionEventListener = listener;
    }
}
