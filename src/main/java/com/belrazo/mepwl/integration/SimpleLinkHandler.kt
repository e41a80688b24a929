package com.belrazo.mepwl.integration

import link.handler.base.LinkHandler
import android.net.Uri

/**
 * The simple handler always returns true for [LinkHandler.canHandle] method call
 */
class SimpleLinkHandler(uri: Uri, private val callback: Callback) : LinkHandler(uri) {

    /**
     * Adds onHandled to the base callback; handleLink always calls it, since canHandle always
     * returns true.
     */
    interface Callback : LinkHandler.Callback {
        fun onHandled()
    }

    /**
     * Just call the [Callback.onHandled] method
     */
    override fun handleLink() {
        callback.onHandled()
    }

    /**
     * Always return true
     */
    override fun canHandle(): Boolean {
        return true
    }
}
