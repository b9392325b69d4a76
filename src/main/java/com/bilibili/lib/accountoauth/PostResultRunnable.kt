/*
 * Reads the session's code and callback only when run, so after a reset it delivers nothing.
 */
package com.bilibili.lib.accountoauth

/** Delivers the session's code, with the result message, to the session's callback. */
class PostResultRunnable(private val result: String?) : Runnable {
    override fun run() {
        OauthSession.callback?.onGetCode(OauthSession.authCode, result)
    }
}
