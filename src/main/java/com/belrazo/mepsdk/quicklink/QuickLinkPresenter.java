/*
 * Presenter contract for the quick link screen: initialize receives a binder id string, createLink
 * posts a link into a binder folder, and deleteLink acts on a chat id.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;

public interface QuickLinkPresenter extends Presenter<QuickLinkView, String> {

    void deleteLink(String chatId);

    void createLink(UserBinder binder, BinderFolder folder,
                    String title,
                    String desc,
                    long startTime,
                    long endTime,
                    String url,
                    String label);
}
