package com.belrazo.mxcb;

/**
 * A co-browse tool; its name is what selectTool hands to the page.
 */
public final class CbTool {
    private final String name;

    public CbTool(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
