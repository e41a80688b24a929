package com.belrazo.binder.config;

import android.os.Bundle;

/**
 * The host's handler for opening a board or the location picker of a board in its own UI.
 */
public interface LocalBoards {
    void openBoard(String boardId, Bundle extras);

    void openLocation(String boardId, Bundle extras);
}
