/*
 * Adds cancellation to the shared presenter contract for the invitation view.
 */
package com.belrazo.mepwl.invitation

import com.belrazo.binder.core.mvp.Presenter

interface InvitationPresenter : Presenter<InvitationView, Void> {

    fun cancel()

}
