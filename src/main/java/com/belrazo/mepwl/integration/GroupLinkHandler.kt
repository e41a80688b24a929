/*
 * Routes a group link whose "action" query parameter is "connect" or "signup" to registration,
 * reopening, finishing or joining a group, and reports each outcome through Callback. handle()
 * checks the required parameters first. A signup link then looks up a member by its "token", and
 * both kinds look up the member named by "rm". handleLinkWithMember drops a missing or external
 * member, then picks the signup or connect branch. Each branch checks MEPClient.isLinked(): an
 * unlinked user is sent to registration, and a linked one gets the uri reopened, the flow
 * finished, or joinGroup, which passes GroupJoinHandler events on to Callback.
 */
package com.belrazo.mepwl.integration

import app.link.base.ChatProvider
import android.net.Uri
import com.belrazo.binder.model.entity.OrgUser
import com.belrazo.binder.model.entity.UserRelation
import com.belrazo.binder.model.interactor.ItemInteractor
import com.belrazo.binder.model.interactor.SessionManager
import com.belrazo.binder.model.interactor.OrgMemberInteractor
import com.belrazo.binder.model.interactor.ResultCallback
import com.belrazo.isdk.util.StringUtils
import com.belrazo.mepsdk.MEPClient
import com.belrazo.mepsdk.util.GroupJoinHandler
import com.belrazo.util.Log

/**
 * Handles group links with the "connect" or "signup" action
 */
class GroupLinkHandler(uri: Uri, private val callback: Callback) : ChatProvider(uri) {

    /**
     * Adds relation and chat events to the registration callbacks, so a caller also receives
     * onRegisterWithMember, onRegisterWithEmail and onOpenUri.
     */
    interface Callback : RegisterLinkHandler.Callback {
        fun onRelationUpdated(relation: UserRelation)
        fun onRelationRemoved(relation: UserRelation)
        fun onChatCreated(binderId: String)
    }

    companion object {
        private val TAG = GroupLinkHandler::class.java.simpleName

        /**
         * True only when the action parameter equals "signup" exactly; a missing parameter gives
         * null and so false.
         */
        fun isSignupLink(uri: Uri): Boolean {
            return "signup" == uri.getQueryParameter("action")
        }
    }

    private fun joinGroup(rmId: String) {

        // Each join event is passed to one Callback method; the error code is dropped and only
        // onError() is reported, and a self-invite ends the flow with onFinish().
        GroupJoinHandler.joinGroup(rmId, object : GroupJoinHandler.JoinCallback {

            override fun onContactFound(contact: UserRelation) {
                callback.onRelationUpdated(contact)
            }

            override fun onChatCreated(contact: UserRelation) {
                callback.onRelationRemoved(contact)
            }

            override fun openBinder(binderId: String) {
                callback.onChatCreated(binderId)
            }

            override fun onError(errorCode: Int) {
                callback.onError()
            }

            override fun onSelfInvite() {
                callback.onFinish()
            }

            override fun showProgress() {
                callback.showProgress()
            }

            override fun hideProgress() {
                callback.hideProgress()
            }
        })
    }

    private fun handleConnectAction(rm: OrgUser?) {

        val rmId = uri.getQueryParameter("rm")
        val email = uri.getQueryParameter("email")

        when (MEPClient.isLinked()) {
            false -> {
                /* Un-register user */
                callback.onRegisterWithEmail(email, null, rmId)
                return
            }
            else -> { /* Registered user */
                val currentUser = SessionManager.getInstance().currentUser
                when (email == currentUser.email) {
                    false -> { // Session user is different with link user
                        callback.onOpenUri(uri)
                        return
                    }
                    else -> {
                        if (rm == null || rm.isMyself) {
                            callback.onFinish()
                            return
                        }
                        // rmId is non-null here because this method is reached only after
                        // isValid() has required a non-empty "rm".
                        joinGroup(rmId!!)
                        return
                    }
                }
            }
        }
    }

    /**
     * rm is the member found by the token and self the member found by the "rm" parameter; an
     * unlinked user registers with the token when rm is active, otherwise with rm's email and
     * phone.
     */
    private fun handleSignupAction(rm: OrgUser, self: OrgUser) {

        val rmId = uri.getQueryParameter("rm")
        val token = uri.getQueryParameter("token")

        when (MEPClient.isLinked()) {
            false ->
                /* Un-register user */
                if (rm.isActive)
                    callback.onRegisterWithMember(token!!, rm, rmId)
                else
                    callback.onRegisterWithEmail(rm.email, rm.phoneNumber, rmId)
            else -> { /* Registered user */

                // A linked user whose token member is someone else gets the uri reopened; if it is
                // the user, the flow finishes when the rm member is also the user, and joins that
                // group otherwise.
                if (!rm.isMyself) {
                    callback.onOpenUri(uri)
                    return
                } else when (self.isMyself) {
                    true -> callback.onFinish()
                    else -> joinGroup(rmId!!)
                }
            }
        }
    }

    private fun handleSignupToken() {
        val token = uri.getQueryParameter("token")
        callback.showProgress()
        // The fetch is asynchronous; the progress shown above is hidden in both completion paths
        // before any further callback.
        OrgMemberInteractor().fetchById(token, object : ResultCallback<OrgUser?> {
            override fun onCompleted(rm: OrgUser?) {
                callback.hideProgress()
                // A disabled or missing token member makes the link invalid; otherwise the member
                // is passed on, so handleLinkWithMember takes the signup branch.
                if (rm == null || rm.isDisabled) {
                    callback.onInvalidLink()
                    return
                }

                handleLinkWithMember(rm)
                return
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                callback.hideProgress()
                callback.onInvalidLink()
            }
        })
    }

    private fun handleLinkWithMember(rm: OrgUser?) {
        callback.showProgress()
        val rmId = uri.getQueryParameter("rm")

        // Captured before the fetch so the callback knows whether it came from the signup path
        // (token member present) or the connect path (null).
        val rmFlag = rm != null
        val interactor: ItemInteractor = OrgMemberInteractor()
        interactor.fetchById(rmId!!, object : ResultCallback<OrgUser?> {

            override fun onCompleted(member: OrgUser?) {
                callback.hideProgress()
                if (member == null) {
                    callback.onInvalidLink()
                    return
                }

                if (member.isExternal) {
                    Log.d(TAG, "handleLink failed, client link/QR code is NOT supported!")
                    callback.onInvalidLink()
                    return
                }

                when(rmFlag) {
                    true -> handleSignupAction(rm!!, member)
                    else -> handleConnectAction(member)
                }
            }

            // Any lookup failure is reported as an invalid link rather than through onError().
            override fun onError(errorCode: Int, errorMsg: String) {
                Log.i(TAG, "handleLink failed, retrieve group member error[code={}, msg={}]",
                        errorCode, errorMsg)
                callback.hideProgress()
                callback.onInvalidLink()
            }
        })
    }

    override fun isValid(): Boolean {
        val action = uri.getQueryParameter("action")
        val rmId = uri.getQueryParameter("rm")
        // A missing action is null and falls to else, so the link is invalid; for example
        // action=connect&rm=5 with no email also fails.
        when (action) {
            "connect" -> {
                val email = uri.getQueryParameter("email")
                return !StringUtils.isEmpty(rmId) && !StringUtils.isEmpty(email)
            }

            "signup" -> {
                val token = uri.getQueryParameter("token")
                return !StringUtils.isEmpty(rmId) && !StringUtils.isEmpty(token)
        }
            else -> return false
        }
    }

    /**
     * Validation runs first, so every later !! on "rm", or on "token" in the signup path, sees a
     * non-empty value.
     */
    override fun handle() {
        if (!isValid()) {
            callback.onInvalidLink()
            return
        }

        /* Registration with member token */
        if (isSignupLink(uri)) {
            handleSignupToken()
        } else
            handleLinkWithMember(null)
    }
}
