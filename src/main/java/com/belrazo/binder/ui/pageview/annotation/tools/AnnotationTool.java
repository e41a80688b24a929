package com.belrazo.binder.ui.pageview.annotation.tools;

/**
 * A tool of the annotation toolbar: its id (the ordinal of its AnnotationType) and whether it is
 * shown.
 */
public class AnnotationTool {
    private final int id;
    private final boolean active;

    public AnnotationTool(int id, boolean active) {
        this.id = id;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "AnnotationTool{id=" + id + ", active=" + active + "}";
    }
}
