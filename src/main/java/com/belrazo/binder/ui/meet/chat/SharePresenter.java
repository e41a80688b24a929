/*
 * Contract between the chat fragment and its controller: the fragment asks whether input is
 * allowed and hands over text, single files or binder pages to send or share.
 */
package com.belrazo.binder.ui.meet.chat;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.vo.FileInfo;

import java.util.List;

/**
 * Defines the chat view's controller interface.
 */
public interface SharePresenter extends Presenter<ShareView, String> {
    boolean isInputEnabled();

    void sendText(String message);

    void shareFile(String binderId, PageResource file, BinderFile meetFile);

    void sendFiles(String binderId, List<Page> pages, boolean participantChat);

    void sendFile(FileInfo uri);
}
