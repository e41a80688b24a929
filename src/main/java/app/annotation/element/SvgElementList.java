package app.annotation.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements of one page in drawing order, and whether a drawing gesture is in progress on it.
 */
public class SvgElementList {
    private final List<SvgElement> elements = new ArrayList<>();
    private boolean drawing;

    public List<SvgElement> getElements() {
        return elements;
    }

    public void addElement(SvgElement element) {
        elements.add(element);
    }

    public boolean isDrawing() {
        return drawing;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }
}
