/*
 * Provides a text box floated over one DelegateAnnotation at a time. setDelegate copies the
 * element's text and style into the box, shows it at the element's top-left and focuses it. Each
 * edit is written back to the element, and the page control is told the drawing changed. The
 * keyboard's done action hides the keyboard and asks the draw callback to finish. update either
 * moves the box along with the element or closes it, and as a LayerListener the view also closes
 * when history replays a change of the element being edited.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.history.LayerListener;
import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;
import com.belrazo.binder.ui.page.layer.ActionLayer;

import java.util.List;

import app.annotation.element.DelegateAnnotation;
import app.annotation.element.SvgElement;

/**
 * The in-place editor of a text element: an edit box over the element that writes what is typed
 * into it. "Done" on the keyboard finishes the element; the editor hides once the element is
 * saved or the history changes it.
 */
public class OverlayView extends ActionLayer implements LayerListener {
    /**
     * Single child of this layer; its visibility, not the delegate alone, decides whether typing
     * reaches the element.
     */
    private final EditText editor;
    /**
     * Element being edited; null whenever the editor is closed.
     */
    private DelegateAnnotation delegate;
    private DrawCallback drawCallback;
    private SelectCallback selectCallback;
    private PageControl pageControl;

    public OverlayView(Context context) {
        super(context);
        editor = new EditText(context);
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editor.setTextColor(AnnotationWidget.themeColor);
        editor.setVisibility(GONE);
        // Wrap-content FrameLayout params, which placeEditor later casts and adjusts.
        addView(editor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setDelegate fills the box before showing it, so when the box was hidden that
                // fill is not written back to the element.
                if (delegate != null && editor.getVisibility() == VISIBLE) {
                    delegate.setText(s.toString());
                    if (pageControl != null) {
                        pageControl.onDrawingChanged();
                    }
                }
            }
        });
        editor.setOnEditorActionListener((v, actionId, event) -> {
            // Hides the keyboard before finishing; returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (pageControl != null) {
                    pageControl.hideKeyboard();
                }
                if (drawCallback != null) {
                    drawCallback.finishDraw();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Opens the editor on the element, in its text size, font and colour, over its bounds.
     */
    public void setDelegate(DelegateAnnotation element) {
        this.delegate = element;
        editor.setText(element.getText() == null ? "" : element.getText());
        // The size is in raw pixels, so the box uses the element's font size unscaled.
        editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, element.getFontSize());
        editor.setTypeface(element.getTypeface());
        // Without a colour of its own, the element gets the colour the box had last.
        if (element.getTextColor() != null) {
            editor.setTextColor(element.getTextColor());
        }
        editor.setVisibility(VISIBLE);
        placeEditor();
        // Focus is requested last, after the box is visible and placed.
        editor.requestFocus();
    }

    public DelegateAnnotation getDelegate() {
        return delegate;
    }

    private void placeEditor() {
        if (delegate == null) {
            return;
        }
        RectF bounds = delegate.getBounds();
        // The cast holds because the constructor added the editor with FrameLayout params.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editor.getLayoutParams();
        // Margins truncate the float bounds to whole pixels; only the top-left follows the
        // element, while the box size stays wrap-content.
        lp.leftMargin = (int) bounds.left;
        lp.topMargin = (int) bounds.top;
        editor.setLayoutParams(lp);
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * Keeps the editor over an element still being written; once the element is saved (it has
     * an id) or ended empty (not selectable, not saved), the editor closes; one ended empty closes its menu too,
     * as onDrawFinished does for a saved one.
     */
    public void update() {
        // An element ended empty tells the page control the drawing changed before the box closes
        // below.
        if (delegate != null && !delegate.isSelectable() && pageControl != null) {
            pageControl.onDrawingChanged();
        }
        // A null, saved (id set) or non-selectable delegate closes the box; only an unsaved,
        // selectable element keeps it open and is followed to its current bounds.
        if (delegate == null || delegate.getUniqueId() != null || !delegate.isSelectable()) {
            hide();
        } else {
            placeEditor();
        }
    }

    public void hide() {
        // With the delegate cleared, the watcher writes nothing even if the box still reports
        // text; the whole layer is hidden as well.
        delegate = null;
        editor.setVisibility(GONE);
        setVisibility(GONE);
    }

    @Override
    public boolean isTouchable(float x, float y) {
        // Claims touches only within the edited element's bounds, so taps elsewhere pass on.
        return delegate != null && delegate.getBounds().contains(x, y);
    }

    @Override
    public void onElementAction(int action, SvgElement element) {
        // An undo of the element under edit closes the box so typing no longer reaches the
        // replayed element.
        hideIfEditing(element);
    }

    /**
     * Changes to several elements leave the editor open.
     */
    @Override
    public void onListAction(int action, List<SvgElement> elements) {
    }

    @Override
    public void onElementEvent(int event, SvgElement element) {
        hideIfEditing(element);
    }

    @Override
    public void onListEvent(int event, List<SvgElement> elements) {
    }

    private void hideIfEditing(SvgElement element) {
        // Matched with equals rather than identity.
        if (delegate != null && delegate.equals(element)) {
            hide();
        }
    }
}
