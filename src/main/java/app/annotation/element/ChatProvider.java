package app.annotation.element;

import android.graphics.RectF;

/**
 * Base of every annotation element: cloning, the bounds every element reports, and the removed
 * flag an erased element carries until its layer drops it.
 */
public abstract class ChatProvider implements Cloneable {
    private boolean removed;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public abstract RectF getBounds();

    protected void copyBase(SvgElement source) {
        this.removed = source.isRemoved();
    }

    public boolean isRemoved() {
        return removed;
    }
}
