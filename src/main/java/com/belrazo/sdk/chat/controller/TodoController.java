package com.belrazo.sdk.chat.controller;

/**
 * The host app's hooks into the to-do detail screen.
 */
public interface TodoController {
    /**
     * Told when the to-do detail is closed.
     */
    interface TodoDetailActionListener {
        void onClose();
    }
}
