package com.belrazo.mepwl.invitation

import com.belrazo.binder.ui.base.Presenter

/**
 * The second type argument is Void, so only null can fill it.
 */
interface InvitationPresenter : Presenter<InvitationView, Void> {

    fun cancel()

}
