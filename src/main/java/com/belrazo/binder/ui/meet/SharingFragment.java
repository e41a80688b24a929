package com.belrazo.binder.ui.meet;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.history.ElementChangeManager;
import com.belrazo.binder.ui.pageview.PageViewFragment;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.share.ShareFragment;
import com.belrazo.util.Log;

/**
 * The sharing panel over the shared content: a tool row (annotate, undo, a page's drawing tools, snapshot)
 * and the annotation steps on the shared page shown in the pager holder. Single taps on the shared page
 * go to the motion listener (the meet screen toggles its controls).
 */
public class SharingFragment extends Fragment implements SharingPresenter {
    private static final String TAG = "SharingFragment";

    private SharingPresenter.ViewListener viewListener;
    private SharingPresenter.PageCallback pageCallback;
    private LiveMeetFragmentContainer.MotionEventListener motionEventListener;
    private LiveMeetFragmentContainer container;
    private LinearLayout toolbar;
    private Button annotateButton;
    private Button undoButton;
    private Button[] toolButtons = new Button[PageViewFragment.ANNOTATION_TOOLS.length];
    private AnnotationType chosenTool = AnnotationType.Points;
    private int bottomOffset;
    private boolean toolbarVisible;
    private boolean annotating;
    private boolean importingFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // the taps on the shared page (the layout's container round the pager holder) toggle the controls, not those
        // on the tool row, which lies on its own panel above the page
        container = parent.findViewById(R.id.sharing_tap_container);
        container.setMotionEventListener(motionEventListener);
        toolbar = new LinearLayout(inflater.getContext());
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        annotateButton = addTool(R.string.Annotate, v -> toggleAnnotation());
        undoButton = addTool(R.string.Undo, v -> undo());
        for (int i = 0; i < PageViewFragment.ANNOTATION_TOOLS.length; i++) {
            final AnnotationType tool = PageViewFragment.ANNOTATION_TOOLS[i];
            toolButtons[i] = addTool(PageViewFragment.ANNOTATION_TOOL_LABELS[i], v -> selectTool(tool));
        }
        addTool(R.string.Save, v -> {
            if (pageCallback != null) {
                pageCallback.onSnapClick();
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = bottomOffset;
        // the row scrolls, as a page's annotate bar does, so that each tool can be reached
        HorizontalScrollView row = new HorizontalScrollView(inflater.getContext());
        row.addView(toolbar);
        FrameLayout panel = new FrameLayout(inflater.getContext());
        panel.addView(row, lp);
        refreshToolbar();
        return panel;
    }

    private Button addTool(int label, View.OnClickListener listener) {
        Button button = new Button(toolbar.getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        // Annotate on and the tool chosen show in the brand's colour, as a page's annotate bar shows its tool
        ThemeManager theme = ThemeManager.getInstance();
        // a disabled one (Undo with nothing to undo) greys, as a branding button does: a paler fill, grey text
        int[][] states = {{-android.R.attr.state_enabled}, {android.R.attr.state_selected}, {}};
        button.setBackgroundTintList(new ColorStateList(states, new int[] {
                ContextCompat.getColor(button.getContext(), R.color.mxGrey08), theme.getPrimaryColor(),
                theme.getUncheckedColor()}));
        button.setTextColor(new ColorStateList(states,
                new int[] {theme.getIconColor(), theme.getOnPrimaryColor(), theme.getTextColor()}));
        toolbar.addView(button);
        return button;
    }

    public void setViewListener(SharingPresenter.ViewListener listener) {
        this.viewListener = listener;
    }

    public void setPageCallback(SharingPresenter.PageCallback callback) {
        this.pageCallback = callback;
    }

    public void setMotionEventListener(LiveMeetFragmentContainer.MotionEventListener listener) {
        this.motionEventListener = listener;
        if (container != null) {
            container.setMotionEventListener(listener);
        }
    }

    public SharingPresenter getSharePresenter() {
        return this;
    }

    @Override
    public boolean isImportingFiles() {
        return importingFiles;
    }

    /**
     * Keeps the tool row above the meet screen's footer.
     */
    public void setBottomOffset(int offset) {
        // the meet's content ends above a shown footer already
        View footer = getView() == null ? null : getView().getRootView().findViewById(R.id.action_bar_footer);
        if (footer != null && footer.getVisibility() == View.VISIBLE) {
            offset = Math.max(0, offset - footer.getHeight());
        }
        bottomOffset = offset;
        View row = toolbar == null ? null : (View) toolbar.getParent();
        if (row != null && row.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) row.getLayoutParams()).bottomMargin = offset;
            row.requestLayout();
        }
    }

    public void setToolbarVisible(boolean visible) {
        toolbarVisible = visible;
        refreshToolbar();
    }

    /**
     * The tool row shows for the presenter while the screen's controls show, except over a co-browse (no page to act
     * on); annotating keeps it.
     */
    public void refreshToolbar() {
        if (toolbar == null) {
            return;
        }
        boolean controls = viewListener == null || viewListener.isControlsVisible();
        boolean show = annotating || ((toolbarVisible || controls) && LiveMeetManager.getInstance().isPresenter()
                && !LiveMeetManager.getInstance().isCoBrowsing());
        toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        annotateButton.setSelected(annotating);
        for (int i = 0; i < toolButtons.length; i++) {
            toolButtons[i].setSelected(annotating && PageViewFragment.ANNOTATION_TOOLS[i] == chosenTool);
        }
    }

    /**
     * The share changed (another page, presenter or content): the annotation on the old page ends.
     */
    public void refresh() {
        if (annotating && getAnnotationView() == null) {
            annotating = false;
            if (pageCallback != null) {
                pageCallback.onAnnotationEnded();
            }
        }
        refreshToolbar();
    }

    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    /**
     * The panel has no redo control (a removed shape is gone), so this only logs.
     */
    public void setRedoEnabled(boolean enabled) {
        Log.d(TAG, "setRedoEnabled: {}", enabled);
    }

    public void getSharingLocation(int[] location) {
        if (getView() != null) {
            getView().getLocationOnScreen(location);
        }
    }

    public void deleteSelected() {
        AnnotationView view = getAnnotationView();
        if (view != null) {
            view.deleteSelectedElements();
        }
    }

    public void finishEditing() {
        AnnotationView view = getAnnotationView();
        if (view != null) {
            view.completeEditing();
        }
    }

    /**
     * Puts the selected element on top of the others, as the page screen does.
     */
    public void bringToFront() {
        AnnotationView view = getAnnotationView();
        if (view != null && view.getCurrentElement() != null) {
            view.removeCurrentElement();
        }
    }

    public void editSelected() {
        AnnotationView view = getAnnotationView();
        if (view != null && view.getCurrentElement() != null && pageCallback != null) {
            pageCallback.onEditStarted();
            // the element opens in its editor, as on a chat file's page
            view.redraw();
            chosenTool = view.getShapeDrawTool();
            refreshToolbar();
        }
    }

    public void addImageAnnotation(String path) {
        AnnotationView view = getAnnotationView();
        if (view != null) {
            view.bindDrawElement(path);
        }
    }

    public void updateBubbleTag(BubbleTagData data) {
        AnnotationView view = getAnnotationView();
        if (view != null && data != null) {
            view.onAudioBubbleSaved2(data);
        }
    }

    private void toggleAnnotation() {
        AnnotationView view = getAnnotationView();
        if (view == null) {
            Log.w(TAG, "toggleAnnotation: no shared page");
            return;
        }
        annotating = !annotating;
        if (annotating) {
            chosenTool = AnnotationType.Points;
            view.startAnnotationWithShapeDrawTool(AnnotationType.Points);
            if (pageCallback != null) {
                pageCallback.onAnnotationStarted();
            }
        } else {
            view.stopAnnotation2(true);
            if (pageCallback != null) {
                pageCallback.onAnnotationEnded();
            }
        }
        refreshToolbar();
    }

    private void undo() {
        ElementChangeManager.getInstance().undo();
    }

    /**
     * While annotating, the tool draws or selects on the shared page.
     */
    private void selectTool(AnnotationType tool) {
        AnnotationView view = getAnnotationView();
        if (view != null && annotating) {
            view.setShapeDrawTool(tool);
            chosenTool = tool;
            refreshToolbar();
        }
    }

    /**
     * The annotation view of the shared page on screen, if the pager holder shows one.
     */
    private AnnotationView getAnnotationView() {
        if (getFragmentManager() == null) {
            return null;
        }
        Fragment f = getFragmentManager().findFragmentById(R.id.fl_pager_holder);
        if (f instanceof ShareFragment) {
            Object view = ((ShareFragment) f).getPageContainer().getCurrentPageView();
            if (view instanceof AnnotationView) {
                return (AnnotationView) view;
            }
        }
        return null;
    }
}
