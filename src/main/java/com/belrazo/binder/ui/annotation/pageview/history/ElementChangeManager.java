/*
 * Keeps two LIFO stacks of ElementChangeEvent in one process-wide instance. push records a new
 * change and empties the redo stack. undo and redo move an event between the stacks and replay it
 * with replaying set, so changes the layer makes while replaying are not recorded. After each
 * change to the stacks, the page control is told whether undo and redo are now possible.
 */
package com.belrazo.binder.ui.annotation.pageview.history;

import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The undo and redo history of the page being annotated. The layers push each change they make;
 * while batching they push one event for several changes themselves, and while suppressChanges is
 * set nothing is recorded. The page control hears whether undo and redo are possible.
 */
public class ElementChangeManager {
    private static final String TAG = "ElementChangeManager";
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static ElementChangeManager instance;

    public boolean batching;
    public boolean suppressChanges;
    private final Deque<ElementChangeEvent> undoStack = new ArrayDeque<>();
    private final Deque<ElementChangeEvent> redoStack = new ArrayDeque<>();
    private PageControl pageControl;
    private boolean replaying;

    public static synchronized ElementChangeManager getInstance() {
        if (instance == null) {
            instance = new ElementChangeManager();
        }
        return instance;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
        // Called at once so the new control's buttons match the current stacks.
        notifyState();
    }

    public void push(ElementChangeEvent event) {
        // Also ignores changes the layers make while undo or redo replays an event, which would
        // otherwise empty the redo stack mid-replay.
        if (suppressChanges || replaying) {
            return;
        }
        // ArrayDeque refuses null, so a null event throws here.
        undoStack.push(event);
        // A new change makes the undone ones unreachable, so the redo history is dropped.
        redoStack.clear();
        notifyState();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        ElementChangeEvent event = undoStack.pop();
        Log.d(TAG, "undo {}", event.type);
        replaying = true;
        try {
            event.undo();
        } finally {
            replaying = false;
        }
        redoStack.push(event);
        notifyState();
    }

    public void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        ElementChangeEvent event = redoStack.pop();
        Log.d(TAG, "redo {}", event.type);
        replaying = true;
        try {
            event.redo();
        } finally {
            replaying = false;
        }
        undoStack.push(event);
        notifyState();
    }

    /**
     * An element saved under a new id keeps its history.
     */
    public void replaceId(String oldId, String newId) {
        if (oldId == null || newId == null) {
            return;
        }
        // Both stacks are scanned so that done and undone events alike follow the new id.
        for (ElementChangeEvent event : undoStack) {
            event.replaceId(oldId, newId);
        }
        for (ElementChangeEvent event : redoStack) {
            event.replaceId(oldId, newId);
        }
    }

    public void reset() {
        undoStack.clear();
        redoStack.clear();
        // Both flags are cleared too, so recording resumes after a reset.
        batching = false;
        suppressChanges = false;
        notifyState();
    }

    private void notifyState() {
        if (pageControl != null) {
            pageControl.setUndoEnabled(canUndo());
            pageControl.setRedoEnabled(canRedo());
        }
    }
}
