package com.belrazo.mepwl.integration

import app.link.base.ChatProvider
import android.net.Uri

/**
 * The simple handler always returns true for [LinkHandler.canHandle] method call
 */
class SimpleLinkHandler(uri: Uri, private val callback: Callback) : ChatProvider(uri) {

    /**
     * Adds onHandled to the base callback; handleLink always calls it, since canHandle always
     * returns true.
     */
    interface Callback : ChatProvider.Callback {
        fun onHandled()
    }

    /**
     * Just call the [Callback.onHandled] method
     */
    override fun handle() {
        callback.onHandled()
    }

    /**
     * Always return true
     */
    override fun isValid(): Boolean {
        return true
    }
}
