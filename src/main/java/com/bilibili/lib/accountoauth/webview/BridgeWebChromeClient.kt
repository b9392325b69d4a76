/*
 * Copies each title the WebView reports, null included, onto the given activity, so the page's
 * title becomes the activity's.
 */
package com.bilibili.lib.accountoauth.webview

import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Shows the page's title as the activity's title. */
class BridgeWebChromeClient(private val activity: Activity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView?, title: String?) {
        activity.title = title
    }
}
