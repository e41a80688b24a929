package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The tool row over a shown page: the annotate button (toggles edit mode), the select box and
 * the page actions; taps go to the SignPageActions listener. Subclasses choose which controls
 * show.
 */
public class PageActionPanel extends LinearLayout {

    protected ImageView annotationButton;
    protected CheckBox selectCheckBox;
    protected SignPageActions actionPanelListener;
    private boolean editMode;
    private boolean selectDisabled;

    public PageActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActionPanelEventListener(SignPageActions listener) {
        this.actionPanelListener = listener;
    }

    /**
     * Whether the page itself can be edited (sign fields, pages); the base panel allows it.
     */
    protected boolean isEditable() {
        return true;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Enters or leaves annotation (edit) mode; the annotate button shows the mode.
     */
    public void toggleEditMode() {
        editMode = !editMode;
        if (annotationButton != null) {
            annotationButton.setSelected(editMode);
        }
        if (actionPanelListener != null) {
            if (editMode) {
                actionPanelListener.hideToolbar();
            } else {
                actionPanelListener.showToolbar();
            }
        }
    }

    public boolean isSelectDisabled() {
        return selectDisabled;
    }

    /**
     * Shows the annotate button and the select box as asked.
     */
    public void updateControls(boolean showAnnotation, boolean showSelect) {
        if (annotationButton != null) {
            annotationButton.setVisibility(showAnnotation ? VISIBLE : GONE);
        }
        if (selectCheckBox != null) {
            selectCheckBox.setVisibility(showSelect && !selectDisabled ? VISIBLE : GONE);
        }
    }

    /**
     * Wires the panel's children once they are inflated.
     */
    protected void setupViews() {
        if (annotationButton != null) {
            annotationButton.setOnClickListener(v -> toggleEditMode());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }
}
