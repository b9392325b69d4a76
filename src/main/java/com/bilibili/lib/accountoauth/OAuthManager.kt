/*
 * Copies the client id, package name and callback into the shared OauthSession with a fresh random
 * state, then starts the authorization page for a result under REQUEST_CODE. The page delivers a
 * code through the session itself, so onActivityResult only reports a close without RESULT_OK, and
 * finish clears the session for the next start.
 */
package com.bilibili.lib.accountoauth

import android.app.Activity
import android.content.Intent
import java.util.UUID

/** Starts the authorization page from the host's activity and reports its outcome. */
class OAuthManager(
    private val activity: Activity,
    private val clientId: String,
    private val packageName: String
) {

    interface IOauthCallback {
        fun onGetCode(code: String?, msg: String?)
    }

    private var callback: IOauthCallback? = null

    /**
     * Set it before startOauth, which copies it into the session at that moment.
     */
    fun setOAuthCallback(callback: IOauthCallback) {
        this.callback = callback
    }

    fun startOauth() {
        OauthSession.clientId = clientId
        OauthSession.packageName = packageName
        OauthSession.callback = callback
        OauthSession.authState = UUID.randomUUID().toString()
        activity.startActivityForResult(Intent(activity, OauthWebActivity::class.java), REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With RESULT_OK the page has already delivered the code through OauthSession.postResult.
        if (requestCode == REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            OauthSession.callback?.onGetCode(null, "user cancelled the authorization")
        }
    }

    fun finish() {
        OauthSession.reset()
    }

    companion object {
        const val REQUEST_CODE = 0x0B11
    }
}
