/*
 * Configures a WebView for an in-app page: setupWebView installs the bridge WebView and Chrome
 * clients and applies zoom, JavaScript, storage and no-cache settings. It then rebuilds the user
 * agent from the device build, the locale and the status bar height. After that it removes several
 * stock JavaScript interfaces, registers a JsBridgeDispatcher under "biliInject" and turns on
 * cookies, so the bridge and cookies are in place only once setup ends.
 */
package com.bilibili.lib.accountoauth.webview

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import java.util.Locale
import java.util.Random

// class WebViewHelper：处理 WebView 的所有设置
// 作用：加 UA、配置设置、启用 cookie、添加 JS Bridge
class WebViewHelper {
    private val logTag = "JsBridgeConfigHelper"
    /**
     * Fallback user agent, built once per instance from the device release, model and build ID,
     * and used only when the WebView reports an empty agent.
     */
    private val defaultUserAgent = String.format(
        "Mozilla/5.0 (Linux; Android %s; %s Build/%s) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Mobile Safari/537.36",
        Build.VERSION.RELEASE,
        Build.MODEL,
        Build.ID
    )

    // 格式化 Locale 语言标签
    private fun formatLocale(locale: Locale?): String {
        // A null locale yields an empty string, so the s_locale field in the user agent is then
        // blank.
        if (locale == null) {
            return ""
        } else {
            val language = locale.language
            val script = locale.script
            val region = locale.country
            // With a script, zh, Hans and CN give "zh-Hans_CN"; without one, en and US give
            // "en_US".
            return if (!TextUtils.isEmpty(script)) {
                "$language-${script}_$region"
            } else {
                "${language}_${region}"
            }
        }
    }

    // 开启 Cookie
    private fun enableCookies(webView: WebView?) {
        if (webView == null) {
            return
        }
        // Cookie failures are logged and swallowed, so setupWebView still finishes.
        try {
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance()
                .setAcceptThirdPartyCookies(webView, true)
        } catch (e: Exception) {
            Log.e(logTag, "CookieManager: ${e.message}")
        }
    }

    // 配置 WebView
    fun setupWebView(webView: WebView?, activity: Activity) {
        // A null WebView makes the whole call a no-op.
        webView?.also { view ->  // 如果 webView 不为空，执行块内代码
            view.setWebViewClient(BridgeWebViewClient())
            view.setWebChromeClient(BridgeWebChromeClient(activity))
            view.settings.apply {
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                useWideViewPort = true
                loadWithOverviewMode = true
                javaScriptEnabled = true
                allowFileAccess = false
                domStorageEnabled = true
                // forceDark exists only from Android Q.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    forceDark = WebSettings.FORCE_DARK_OFF
                }
                cacheMode = WebSettings.LOAD_NO_CACHE
                databaseEnabled = true
                // Database files go under the app files directory, in a subfolder named after the
                // package.
                databasePath = "${view.context.filesDir.path}/${activity.applicationContext.packageName}/databases/"
            }
            val currentUserAgent = view.settings.userAgentString
            // Appends " Mobile" when the stock agent lacks that word, and keeps the agent
            // unchanged when it already has it.
            val userAgentWithMobile = if (TextUtils.isEmpty(currentUserAgent)) defaultUserAgent else if (!currentUserAgent.contains("Mobile")) "$currentUserAgent Mobile" else currentUserAgent
            val density = activity.applicationContext.resources.displayMetrics.density
            // 状态栏高度（px 转 dp），找不到资源时为 0
            val statusBarHeightDp = activity.applicationContext.resources.getIdentifier("status_bar_height", "dimen", "android")
                .let { resId ->
                    if (resId > 0) (Resources.getSystem().getDimensionPixelSize(resId) / density + 0.5f).toInt() else 0
                }
            // sessionID is four random bytes written as eight lowercase hex digits, new on each
            // call, and every "QQ" is stripped from the mobile agent part.
            val finalUserAgent = currentUserAgent + userAgentWithMobile.replace("QQ", "") + " os/android model/${Build.MODEL} build/8080310 osVer/${Build.VERSION.RELEASE} sdkInt/${Build.VERSION.SDK_INT} network/1 mobi_app/UNKNOWN channel/master Buvid/UNKNOWN sessionID/${ByteArray(4).also { Random().nextBytes(it) }.joinToString("") { "%02x".format(it) }} innerVer/8080310 c_locale/${Resources.getSystem().configuration.locale} s_locale/${formatLocale(Locale.getDefault())} disable_rcmd/1 themeId/1 sh/$statusBarHeightDp"
            view.settings.userAgentString = finalUserAgent
            view.removeJavascriptInterface("searchBoxJavaBridge_")
            view.removeJavascriptInterface("accessibility")
            view.removeJavascriptInterface("accessibilityTraversal")

            val jsBridgeDispatcher = JsBridgeDispatcher(view, activity)
            view.apply {
                // Removing first keeps a single registration when setupWebView runs again on the
                // same view.
                removeJavascriptInterface("biliInject")
                addJavascriptInterface(jsBridgeDispatcher, "biliInject")
            }
            enableCookies(view)
        }
    }
}
