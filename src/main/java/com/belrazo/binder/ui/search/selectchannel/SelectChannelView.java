/*
 * View contract for the select-channel presenter, used to deliver the loaded channels.
 */
package com.belrazo.binder.ui.search.selectchannel;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;

public interface SelectChannelView extends BaseView {
    void showChannels(Collection<UserBinder> channels);
}
