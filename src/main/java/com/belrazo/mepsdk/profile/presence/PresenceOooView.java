/*
 * Callbacks the out-of-office presenter uses to close, refresh messages or report errors.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.mepsdk.profile.PresenceView;

public interface PresenceOooView extends PresenceView {

    void close();

    void updateMessages();

    void showError(int errorCode);
}
