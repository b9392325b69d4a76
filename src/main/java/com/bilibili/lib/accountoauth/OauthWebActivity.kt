/*
 * Makes a WebView the whole content view, lets WebViewHelper set it up with this activity, then
 * loads the authorization address. The session's client id and state are appended URI-encoded, so
 * OAuthManager.startOauth must have filled the session first; client-1 gives
 * ?client_id=client-1&response_type=code&state= followed by the random state.
 */
package com.bilibili.lib.accountoauth

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.bilibili.lib.accountoauth.webview.WebViewHelper

/** The authorization page: one WebView that loads the provider's authorization address. */
class OauthWebActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        WebViewHelper().setupWebView(webView, this)
        webView.loadUrl(
            "$AUTHORIZE_URL?client_id=${Uri.encode(OauthSession.clientId)}" +
                "&response_type=code&state=${Uri.encode(OauthSession.authState)}"
        )
    }

    companion object {
        const val AUTHORIZE_URL = "https://passport.bilibili.com/register/pc_oauth2.html#/"
    }
}
