/*
 * Presenter for the invite screen, bound to InviteView and taking no init data.
 */
package com.belrazo.mepsdk.invitation;

import com.belrazo.binder.core.mvp.Presenter;

public interface InvitePresenter extends Presenter<InviteView, Void> {
}
