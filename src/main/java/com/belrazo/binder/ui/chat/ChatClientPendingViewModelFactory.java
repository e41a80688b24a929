/*
 * Gives ViewModelProvider a way to build ChatClientPendingViewModel with a given conversation's
 * data source, which a no-argument constructor cannot supply.
 */
package com.belrazo.binder.ui.chat;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

/**
 * Makes the pending-client model for one conversation's data source.
 */
public class ChatClientPendingViewModelFactory implements ViewModelProvider.Factory {
    private final ChatClientPendingViewModel.DataSource dataSource;

    public ChatClientPendingViewModelFactory(ChatClientPendingViewModel.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is ignored; every request yields a ChatClientPendingViewModel over this
        // factory's data source, cast unchecked to T.
        return (T) new ChatClientPendingViewModel(dataSource);
    }
}
