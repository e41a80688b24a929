package com.radaee.pdf;

/**
 * Stand-in for the Radaee PDF engine's Document (a licensed native engine, not served by any
 * registry). With no licensed engine (Global.Init always fails) no document opens: Open answers
 * the engine's "access denied" code.
 */
public class Document {
    /** The engine's code for a document it may not open. */
    private static final int ERR_ACCESS_DENIED = -10;

    /** 0 when opened; an error code otherwise. */
    public int Open(String path, String password) {
        return ERR_ACCESS_DENIED;
    }

    /** Releases the document; nothing is held when none opened. */
    public void Close() {
    }
}
