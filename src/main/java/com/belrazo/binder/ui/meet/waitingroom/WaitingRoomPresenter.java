/*
 * Declares the waiting room's presenter actions: leaving, and joining by session code,
 * anonymously, with a display name, or with an already-known board.
 */
package com.belrazo.binder.ui.meet.waitingroom;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;

public interface WaitingRoomPresenter extends Presenter<WaitingRoomView, Board> {

    void leaveWaitingRoom();

    void joinAnonymously(String sessionCode);

    void joinWithName(String name, String sessionCode);

    void joinWithBinderObject(String sessionCode, Board binderObject, String name);

    void joinWithSessionCode(String sessionCode);
}
