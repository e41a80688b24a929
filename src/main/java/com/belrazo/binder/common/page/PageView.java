package com.belrazo.binder.common.page;

/**
 * The view a PageFragment shows its page in: the annotation view of a page, or the view of a
 * shared screen.
 */
public interface PageView {
    /**
     * Shows or hides the page's position comments.
     */
    void setPositionCommentEnable(boolean enable);
}
