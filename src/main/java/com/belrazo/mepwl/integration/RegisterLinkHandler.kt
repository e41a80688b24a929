/*
 * Handles a "register" link that carries a member token. handle() shows progress and runs
 * RegisterTokenTask, which refreshes the group and only then fetches the member by token. The
 * member lookup decides the outcome: registration for an unlinked user, and finishing or reopening
 * the uri for a linked one. Every completion path hides the progress first.
 */
package com.belrazo.mepwl.integration

import app.link.base.ChatProvider
import android.net.Uri
import android.text.TextUtils
import com.belrazo.binder.model.entity.OrgEntity
import com.belrazo.binder.model.entity.OrgUser
import com.belrazo.binder.model.interactor.OrgMemberInteractor
import com.belrazo.binder.model.interactor.ResultCallback
import com.belrazo.core.GroupManager
import com.belrazo.core.CoreSdk
import com.belrazo.mepsdk.MEPClient
import com.belrazo.mepsdk.util.ActionTask

/**
 * Handles links with the "register" action and a member token
 */
class RegisterLinkHandler(uri: Uri, private val callback: Callback) : ChatProvider(uri) {

    /**
     * Base callback for link handlers here; GroupLinkHandler.Callback extends it.
     */
    interface Callback : ChatProvider.Callback {
        override fun onInvalidLink()
        fun onRegisterWithMember(token: String, rm: OrgUser, rmId: String?)
        fun onRegisterWithEmail(email: String?, mobile: String?, rmId: String?)
        fun onOpenUri(uri: Uri)
    }

    /**
     * Does not call isValid() itself, so the token is null here if the caller skipped validation
     * and the link has no token.
     */
    override fun handle() {
        val token = uri.getQueryParameter("token")
        val core = CoreSdk.getInstance()
        val groupManager = core.groupManager

        callback.showProgress()
        RegisterTokenTask(token, groupManager).execute()
    }

    /**
     * Valid only for action "register" with a non-empty token; for example, action=register with
     * no token is rejected.
     */
    override fun isValid(): Boolean {
        /* Only allow REGISTER action type */
        if ("register" != uri.getQueryParameter("action")) {
            return false
        }

        /* Token is required for register link */
        return !TextUtils.isEmpty(uri.getQueryParameter("token"))
    }

    inner class RegisterTokenTask(private val token: String?,
                                  private val groupManager: GroupManager) : ActionTask() {

        override fun onExecute() {
            groupManager.refreshGroup(RegisterCallback())
        }

        private fun lookupMember() {
            OrgMemberInteractor().fetchById(token, MemberLookupCallback())
        }

        inner class RegisterCallback : ResultCallback<OrgEntity> {
            /**
             * The refreshed group response is ignored; the refresh only has to finish before the
             * member lookup runs.
             */
            override fun onCompleted(response: OrgEntity) {
                lookupMember()
            }

            /**
             * A refresh failure reports onError(), while a lookup failure below reports
             * onInvalidLink().
             */
            override fun onError(errorCode: Int, errorMsg: String) {
                callback.hideProgress()
                callback.onError()
            }
        }

        inner class MemberLookupCallback : ResultCallback<OrgUser?> {
            override fun onCompleted(member: OrgUser?) {
                callback.hideProgress()
                // A missing or disabled member makes the link invalid before the linked state is
                // checked.
                if (member == null || member.isDisabled) {
                    callback.onInvalidLink()
                    return
                }

                when (MEPClient.isLinked()) {
                /* Un-register user */
                    false -> if (member.isActive)
                        // No "rm" parameter is involved here, so rmId is null; an inactive member
                        // registers with email and phone instead.
                        callback.onRegisterWithMember(token!!, member, null)
                    else
                        callback.onRegisterWithEmail(member.email, member.phoneNumber, null)
                /* Registered user */
                    else -> {

                        // A linked user who opens their own register link just finishes; a link
                        // for someone else is handed back through onOpenUri.
                        when (member.isMyself) {
                            true -> callback.onFinish()
                            else -> callback.onOpenUri(uri)
                        }
                    }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                callback.hideProgress()
                callback.onInvalidLink()
            }
        }
    }
}
