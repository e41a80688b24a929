package com.belrazo.mepsdk.internal.landing;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Landing View
 */

public interface LandingView extends BaseView {

    /**
     * Called after the conversation created.
     * @param conversation The created conversation.
     */
    void onConversationCreated(UserBinder conversation);
}
