package com.belrazo.binder.ui.annotation.pageview.history;

import java.util.List;

import app.annotation.element.SvgElement;

/**
 * A page layer that the change history replays changes on. Change codes: 0 add, 1 remove,
 * 2 update, 3 hide, 4 show. onElementAction reverts a change of one element and onElementEvent
 * applies it again; for a change of several elements onListEvent reverts and onListAction applies.
 */
public interface LayerListener {
    void onElementAction(int action, SvgElement element);

    void onListAction(int action, List<SvgElement> elements);

    void onElementEvent(int event, SvgElement element);

    void onListEvent(int event, List<SvgElement> elements);
}
