package com.belrazo.meetsdk;

/**
 * The annotation tool state of shared content: the current tool, colour, stroke and whether the
 * user is drawing or erasing. Changes are reported to an AnnotatorListener.
 */
public interface Annotator {

    enum AnnotationTool {
        None, Arrow, Line, Handwriting, Eraser, Highlight, RoundRect, LaserPointer, Ellipse
    }

    interface AnnotatorListener {
        void onToolChanged(Annotator annotator, AnnotationTool tool);

        void onDrawingChanged(Annotator annotator, boolean isDrawing);

        void onErasingChanged(Annotator annotator, boolean isErasing);
    }

    void addListener(AnnotatorListener listener);

    void setTool(AnnotationTool tool);

    void setColor(int color);

    void setStrokeWidth(int width);

    boolean isDrawing();

    boolean isErasing();
}
