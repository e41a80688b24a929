/*
 * Holds one recorded change and replays it on its layer. undo hands the before state to the
 * layer's revert method and redo hands the after state to its apply method, using the single
 * element when set and the lists otherwise.
 */
package com.belrazo.binder.ui.annotation.pageview.history;

import java.util.List;

import app.annotation.element.SvgElement;

/**
 * One change in the history of a page: the layer it happened on, its code (0 add, 1 remove,
 * 2 update, 3 hide, 4 show) and the element (or elements) before and after it.
 */
public class ElementChangeEvent {
    final LayerListener layer;
    final int type;
    final SvgElement before;
    final SvgElement after;
    final List<SvgElement> beforeList;
    final List<SvgElement> afterList;

    public ElementChangeEvent(LayerListener layer, int type, SvgElement before, SvgElement after) {
        this.layer = layer;
        this.type = type;
        this.before = before;
        this.after = after;
        this.beforeList = null;
        this.afterList = null;
    }

    public ElementChangeEvent(LayerListener layer, int type, List<SvgElement> before, List<SvgElement> after) {
        this.layer = layer;
        this.type = type;
        this.before = null;
        this.after = null;
        this.beforeList = before;
        this.afterList = after;
    }

    /**
     * Renames only the single before and after elements and leaves list contents as they are;
     * oldId must not be null.
     */
    void replaceId(String oldId, String newId) {
        for (SvgElement element : new SvgElement[]{before, after}) {
            if (element != null && oldId.equals(element.getUniqueId())) {
                element.setUniqueId(newId);
            }
        }
    }

    /**
     * Each constructor fills only one pair, so at most one branch runs; when that pair's value is
     * null, nothing happens.
     */
    void undo() {
        if (before != null) {
            layer.onElementAction(type, before);
        } else if (beforeList != null) {
            layer.onListEvent(type, beforeList);
        }
    }

    void redo() {
        if (after != null) {
            layer.onElementEvent(type, after);
        } else if (afterList != null) {
            layer.onListAction(type, afterList);
        }
    }
}
