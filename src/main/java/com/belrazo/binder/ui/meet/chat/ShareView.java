/*
 * Lists the display callbacks the share presenter drives: the participant list, the host-online
 * flag, progress, errors and the finished share link.
 */
package com.belrazo.binder.ui.meet.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.meetsdk.RosterEntry;

import java.util.List;

public interface ShareView extends BaseView {
    void setHostOnline(boolean online);

    void updateParticipants(List<RosterEntry> list);

    void showError(int code, String message);

    /**
     * Receives the built link, the display file name and the source file, which may be null.
     */
    void showShareLink(String link, String file, BinderFile binderFile);

    void addParticipants(List<RosterEntry> list);

    void removeParticipants(List<RosterEntry> list);

    void setListItems(List<RosterEntry> listItems);
}
