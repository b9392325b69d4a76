package com.bilibili.lib.accountoauth.webview

import android.webkit.WebViewClient

/** Keeps the page's links inside its WebView. */
class BridgeWebViewClient : WebViewClient()
