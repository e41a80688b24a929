/*
 * Sends a local broadcast with the jump-to-binder action, carrying a board's user binder as a
 * parcelled UserBinderVO under "UserBinderVO", so that a registered receiver can open that
 * conversation. A null board, or a board without a user binder, sends nothing.
 */
package com.belrazo.binder.ui.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

/**
 * Opens a binder object: asks the home screen (by the jump-to-binder broadcast) to open the
 * conversation of the board.
 */
public final class BinderObjectUtils {
    private BinderObjectUtils() {
    }

    public static void openBinderObject(Board board) {
        UserBinder userBinder = board == null ? null : board.getUserBoard();
        if (userBinder == null) {
            return;
        }
        Intent intent = new Intent(IntentActions.INTENT_JUMP_TO_BINDER);
        intent.putExtra("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(userBinder)));
        // Uses the application context, so the call does not need an activity.
        LocalBroadcastManager.getInstance(BinderAppManager.getAppContext()).sendBroadcast(intent);
    }
}
