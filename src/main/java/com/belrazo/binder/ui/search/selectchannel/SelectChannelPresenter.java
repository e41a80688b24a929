package com.belrazo.binder.ui.search.selectchannel;

import com.belrazo.binder.core.mvp.Presenter;

/**
 * Presenter of the conversation picker: loads the user's conversations into its SelectChannelView.
 */
public interface SelectChannelPresenter extends Presenter<SelectChannelView, Void> {
}
