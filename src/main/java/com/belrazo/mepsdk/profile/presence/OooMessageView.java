package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * A message editor: closes once the message is saved.
 */
public interface OooMessageView extends BaseView {
    void close();
}
