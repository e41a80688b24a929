package com.belrazo.binder.ui.emoji;

/**
 * The emoji picker's report to its host fragment.
 */
public interface EmojiListener {
    /**
     * Told which emoji the user picked.
     */
    interface EmojiSelectionListener {
        void insertEmoji(Emojicon emojicon);
    }
}
