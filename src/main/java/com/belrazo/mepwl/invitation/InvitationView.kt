/*
 * Lists the display callbacks the invitation screen offers its presenter: plain and resource
 * errors, messages, loading, and showing a user, contact or invitee with its token.
 */
package com.belrazo.mepwl.invitation

import com.belrazo.binder.core.mvp.BaseView
import com.belrazo.binder.model.entity.OrgUser
import com.belrazo.binder.model.entity.UserRelation

interface InvitationView : BaseView {
    fun showMessage(message: String)
    override fun showError(message: String)
    fun showErrorRes(resId: Int)
    fun showLoading()
    fun showUser(user: UserRelation)
    fun showInvitee(member: OrgUser, token: String)
    fun showContact(contact: UserRelation)
}
