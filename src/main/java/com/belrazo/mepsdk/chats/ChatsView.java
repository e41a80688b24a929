/*
 * Receives the chats presenter's output: one full item list, search results kept as separate local
 * and remote match lists (shown fresh or appended), an unread count, three message kinds, a
 * progress indicator and a request to open the call screen with extras.
 */
package com.belrazo.mepsdk.chats;

import android.os.Bundle;

import com.belrazo.sdk.meet.model.Meet;

import java.util.List;

/**
 * What the chats presenter shows.
 */
interface ChatsView {

    void showItems(List<BinderItem> items);

    void showSearchResults(List<BinderItem> localMatches, List<BinderItem> remoteMatches);

    void appendSearchResults(List<BinderItem> localMatches, List<BinderItem> remoteMatches);

    void setUnreadCount(int count);

    void showError(String message);

    void showMeetError(String message);

    void showWarning(String message);

    void showProgress();

    void hideProgress();

    void openCallScreen(Meet meet, Bundle extras);
}
