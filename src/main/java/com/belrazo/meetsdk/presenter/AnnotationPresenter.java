/*
 * Declares the contract between an annotation presenter and the view that draws its annotations,
 * on top of the Annotator interface. Callers drive the presenter through clear, finish, refresh,
 * selection, tool and text calls, and the presenter relays each request to the one PresenterView
 * set with setView. PresenterTool is a wider tool set than Annotator.AnnotationTool, and
 * fromAnnotationTool maps the narrower enum into it.
 */
package com.belrazo.meetsdk.presenter;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.meetsdk.Annotator;

public interface AnnotationPresenter extends Annotator {
    /**
     * Callbacks the presenter raises toward the UI, one per presenter action; onSelectionChanged
     * and onToolChanged pass the presenter itself, and the view reads the current tool, color and
     * thickness from it.
     */
    interface PresenterView {
        void onSelectionChanged(AnnotationPresenter presenter);
        void onFinishDrawing();
        void onFinish();
        void onClear();
        void onToolChanged(AnnotationPresenter presenter, PresenterTool tool);
        void onRefresh();
        void onSelect(int[] ids);
        void onText(String barcode);
        void onBubbleTag(BubbleTagData data);
    }

    void setView(PresenterView view);

    void clear();
    void cleanup();

    void finish();
    void finishDrawing();

    void refresh();

    void selectIds(int[] ids);

    void showBubbleTag(BubbleTagData bubbleTagData);

    PresenterTool getTool();
    void setTool(PresenterTool tool);

    int getColor();

    int getThickness();

    void setVisible(boolean visible);
    void setSelected(boolean selected);
    void setText(String barcode);

    enum PresenterTool {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer,
        Select,
        Write,
        FilledRect,
        FilledEllipse,
        Text,
        Image,
        Signature,
        VoiceTag,
        TextTag,
        AudioBubble,
        Cut,
        UserPointer,
        ;

        /**
         * Maps each of the nine AnnotationTool values listed here to the PresenterTool of the same
         * name. Any other value falls into the empty default and returns None, because ret starts
         * as None. A null tool throws from the switch.
         */
        static PresenterTool fromAnnotationTool(AnnotationTool tool) {
            PresenterTool ret = None;
            switch (tool) {
                case None:
                    ret = None;
                    break;
                case Arrow:
                    ret = Arrow;
                    break;
                case Line:
                    ret = Line;
                    break;
                case Handwriting:
                    ret = Handwriting;
                    break;
                case Eraser:
                    ret = Eraser;
                    break;
                case Highlight:
                    ret = Highlight;
                    break;
                case RoundRect:
                    ret = RoundRect;
                    break;
                case LaserPointer:
                    ret = LaserPointer;
                    break;
                case Ellipse:
                    ret = Ellipse;
                    break;
                default:
            }
            return ret;
        }
    }
}
