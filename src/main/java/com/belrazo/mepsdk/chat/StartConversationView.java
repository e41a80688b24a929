/*
 * Callbacks the start-conversation presenter uses to show errors or a fetched binder.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

public interface StartConversationView extends BaseView {
    public void showErrorDialog();
    public void showBinder(UserBinder binder);
}
