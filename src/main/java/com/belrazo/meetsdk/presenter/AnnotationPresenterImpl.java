/*
 * Implements AnnotationPresenter as a thin relay: most actions go to the current PresenterView if
 * one is set and are dropped otherwise. Tool, color, stroke width, visibility and selection are
 * kept in fields. Changing any of the first three calls notifyChange, which reports the tool to
 * both the view and the single Annotator listener. Visibility and selection changes go to the
 * listener first and then ask the view to update its selection. After cleanup drops both
 * receivers, calls still change stored state but notify nobody.
 */
package com.belrazo.meetsdk.presenter;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.meetsdk.Annotator;

public class AnnotationPresenterImpl implements AnnotationPresenter {
    private PresenterView view;
    /**
     * Only one listener is held; addListener replaces any earlier one rather than adding to a
     * list.
     */
    private Annotator.AnnotatorListener listener;

    private int color;
    private int thickness;
    private boolean selected;
    private boolean visible;

    /**
     * Starts as None, so getTool has a value before any setTool call.
     */
    private PresenterTool tool = PresenterTool.None;

    /**
     * Sends the current tool to both receivers, even when the change was a color or width. The
     * view gets the PresenterTool, and the listener gets it converted through toAnnotationTool.
     */
    private void notifyChange() {
        if (view != null) {
            view.onToolChanged(this, tool);
        }
        if (listener != null) {
            listener.onToolChanged(this, toAnnotationTool(tool));
        }
    }

    /**
     * Tools with no Annotator counterpart fall back to None. For example, setTool(PresenterTool.Text)
     * stores Text, but the listener is told None.
     */
    private Annotator.AnnotationTool toAnnotationTool(PresenterTool tool) {
        switch (tool) {
            case None:
                return Annotator.AnnotationTool.None;
            case Arrow:
                return Annotator.AnnotationTool.Arrow;
            case Line:
                return Annotator.AnnotationTool.Line;
            case Handwriting:
                return Annotator.AnnotationTool.Handwriting;
            case Eraser:
                return Annotator.AnnotationTool.Eraser;
            case Highlight:
                return Annotator.AnnotationTool.Highlight;
            case RoundRect:
                return Annotator.AnnotationTool.RoundRect;
            case LaserPointer:
                return Annotator.AnnotationTool.LaserPointer;
            case Ellipse:
                return Annotator.AnnotationTool.Ellipse;
            default:
                return Annotator.AnnotationTool.None;
        }
    }

    @Override
    public void clear() {
        if (view != null) {
            view.onClear();
        }
    }

    @Override
    public void cleanup() {
        // Only the two receiver references are released; tool, color, thickness and flags are
        // kept, so a later setView sees the old values.
        view = null;
        listener = null;
    }

    @Override
    public void finish() {
        if (view != null) {
            view.onFinish();
        }
    }

    @Override
    public void finishDrawing() {
        if (view != null) {
            view.onFinishDrawing();
        }
    }

    @Override
    public void refresh() {
        if (view != null) {
            view.onRefresh();
        }
    }

    @Override
    public void selectIds(int[] ids) {
        if (view != null) {
            view.onSelect(ids);
        }
    }

    @Override
    public void setView(PresenterView view) {
        this.view = view;
    }

    @Override
    public void addListener(Annotator.AnnotatorListener listener) {
        this.listener = listener;
    }

    @Override
    public PresenterTool getTool() {
        return tool;
    }

    @Override
    public void setTool(PresenterTool tool) {
        this.tool = tool;
        notifyChange();
    }

    @Override
    public void setTool(Annotator.AnnotationTool tool) {
        // Converts first and then goes through the PresenterTool setter, so each call notifies
        // exactly once.
        setTool(PresenterTool.fromAnnotationTool(tool));
    }

    @Override
    public void setColor(int color) {
        // Color has no callback of its own; notifyChange re-reports the unchanged tool, and
        // receivers must read getColor to learn the new value.
        this.color = color;
        notifyChange();
    }

    @Override
    public void setStrokeWidth(int width) {
        this.thickness = width;
        // Width is stored as thickness and announced the same way as color, through a tool-change
        // notification.
        notifyChange();
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getThickness() {
        return thickness;
    }

    @Override
    public boolean isErasing() {
        return visible;
    }

    @Override
    public boolean isDrawing() {
        return selected;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        // The listener is told before the view, and the view gets only the presenter, not the new
        // value.
        if (listener != null) {
            listener.onErasingChanged(this, visible);
        }
        if (view != null) {
            view.onSelectionChanged(this);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Same order as setVisible: the listener's onDrawingChanged runs first, then the view's
        // onSelectionChanged.
        if (listener != null) {
            listener.onDrawingChanged(this, selected);
        }
        if (view != null) {
            view.onSelectionChanged(this);
        }
    }

    @Override
    public void setText(String barcode) {
        if (view != null) {
            view.onText(barcode);
        }
    }

    @Override
    public void showBubbleTag(BubbleTagData bubbleTagData) {
        if (view != null) {
            view.onBubbleTag(bubbleTagData);
        }
    }
}
