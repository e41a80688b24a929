/*
 * Groups child elements under one svg g tag: moving, scaling, path rebuilding and drawing are
 * passed to each child in list order, and the group's box is the union of its children's boxes.
 * The children list is created on the first addChild, so each method that reads it checks it for
 * null first. toBubbleElement hands the same child objects to a new AudioBubbleElement.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of elements (an svg g tag) that moves, scales and draws as one. Its label is the
 * group's svg id.
 */
public class TagElement extends SvgElement {

    @Override
    public AnnotationType getType() {
        return AnnotationType.None;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgGroup;
    }

    public void addChild(SvgElement child) {
        if (getChildren() == null) {
            setChildren(new ArrayList<SvgElement>());
        }
        child.setParent(this);
        getChildren().add(child);
    }

    /**
     * The first child of the given class, or null.
     */
    public SvgElement findChild(Class<?> type) {
        if (getChildren() != null) {
            for (SvgElement child : getChildren()) {
                // isInstance also matches subclasses, so asking for PointsElement.class can return
                // a HighlightElement.
                if (type.isInstance(child)) {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public RectF getBounds() {
        RectF bounds = new RectF();
        if (getChildren() != null) {
            for (SvgElement child : getChildren()) {
                RectF b = child.getBounds();
                if (!b.isEmpty()) {
                    // The first non-empty box seeds the result, so the empty starting RectF at the
                    // origin never widens it; children with empty boxes are skipped, and a group
                    // with none returns an empty RectF.
                    if (bounds.isEmpty()) {
                        bounds.set(b);
                    } else {
                        bounds.union(b);
                    }
                }
            }
        }
        return bounds;
    }

    @Override
    public void translateBy(float dx, float dy) {
        if (getChildren() != null) {
            for (SvgElement child : getChildren()) {
                child.translateBy(dx, dy);
            }
        }
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        if (getChildren() != null) {
            for (SvgElement child : getChildren()) {
                child.setScale(scale);
            }
        }
    }

    @Override
    public void updatePath() {
        if (getChildren() != null) {
            for (SvgElement child : getChildren()) {
                child.updatePath();
            }
        }
    }

    @Override
    public void drawShape(Canvas c) {
        // A hidden group draws none of its children, whatever their own visibility.
        if (!isVisible() || getChildren() == null) {
            return;
        }
        for (SvgElement child : getChildren()) {
            child.drawShape(c);
        }
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // Hit testing uses the bounding box, so a point in a gap between children still counts as
        // inside.
        return getBounds().contains(x, y);
    }

    /**
     * This group as an audio or text bubble.
     */
    public AudioBubbleElement toBubbleElement() {
        AudioBubbleElement bubble = new AudioBubbleElement();
        bubble.setLabel(getLabel());
        bubble.setUniqueId(getUniqueId());
        bubble.setAttributes(getAttributes());
        if (getChildren() != null) {
            // Iterates over a snapshot of the children; the child objects themselves are shared
            // with the bubble, not copied.
            for (SvgElement child : new ArrayList<>(getChildren())) {
                bubble.addChild(child);
            }
        }
        return bubble;
    }

    @Override
    public String getTextContent() {
        StringBuilder sb = new StringBuilder("<g");
        if (getLabel() != null) {
            // The label is escaped before going into the id attribute and the group writes no
            // style of its own, e.g. label a with one line gives <g id="a"><line .../></g>.
            sb.append(" id=\"").append(DelegateAnnotation.escape(getLabel())).append('"');
        }
        sb.append('>');
        List<SvgElement> children = getChildren();
        if (children != null) {
            for (SvgElement child : children) {
                sb.append(child.getTextContent());
            }
        }
        sb.append("</g>");
        return sb.toString();
    }
}
