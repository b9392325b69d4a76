/*
 * Drives the authorization flow end to end under Robolectric: each test starts a session through
 * startBiliAuth or startBiliAuthByJs, builds the started page by hand, speaks to it through the
 * WebView's biliInject object as the page's script would, and hands the page's result back to the
 * host activity. The host forwards that result to UTSAndroid, so the cancel path runs as in the
 * app. Success and fail calls are recorded as strings, and replies to the page are read from the
 * WebView's last evaluated script after idling the main looper, since both are posted.
 */
package uts.sdk.modules.xbBilibiliOauth

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.bilibili.lib.accountoauth.OAuthManager
import com.bilibili.lib.accountoauth.OauthSession
import com.bilibili.lib.accountoauth.OauthWebActivity
import com.bilibili.lib.accountoauth.webview.BridgeWebViewClient
import com.bilibili.lib.accountoauth.webview.JsBridgeDispatcher
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class OAuthFlowTest {

    /** The uni-app host's activity: it hands its results to the runtime, as the host does. */
    class HostActivity : Activity() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
        }
    }

    private val hostPackage = "com.example.host"
    /**
     * Each test gets a fresh instance, so this list holds only that test's success and fail calls,
     * in order.
     */
    private val results = mutableListOf<String>()
    private lateinit var host: HostActivity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // start() needs this set, since the page is started from the host activity.
        UTSAndroid.uniActivity = host
    }

    /**
     * Every session uses client id client-1; the container-info test passes other packages.
     */
    private fun start(packageName: String = hostPackage) = startBiliAuth(
        AuthOptions(
            "client-1",
            packageName,
            success = { code, message -> results += "success $code $message" },
            fail = { message -> results += "fail $message" }
        )
    )

    /** Opens the page that the host started, as Android would. */
    private fun openPage(): OauthWebActivity {
        // Peeks rather than pops, so closePage can still take the same intent and hand it to
        // receiveResult.
        val started = shadowOf(host).peekNextStartedActivityForResult()
        return Robolectric.buildActivity(OauthWebActivity::class.java, started.intent).setup().get()
    }

    /** Lets the page finish, then hands its result to the host activity, as Android does. */
    private fun closePage(page: Activity) {
        // The page's finish and any delivery are posted, so the looper runs first.
        idle()
        assertTrue(page.isFinishing)
        val started = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun webView(page: Activity) =
        page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** The page's script calls this object. */
    private fun bridge(page: Activity) =
        shadowOf(webView(page)).getJavascriptInterface("biliInject") as JsBridgeDispatcher

    /** The last callback script that the page received. */
    private fun lastScript(page: Activity): String? {
        idle()
        return shadowOf(webView(page)).lastEvaluatedJavascript
    }

    /**
     * Keeps only the arguments of the callback call, e.g. "cb1","OK"; null if the page has
     * received no script.
     */
    private fun callback(page: Activity) =
        lastScript(page)?.substringAfter("biliCallbackReceived(")?.substringBefore(");}catch")

    /**
     * A null data leaves the key out: message("a.b", "{}") gives {"method":"a.b","data":{}}, while
     * message("x", null) gives {"method":"x"}.
     */
    private fun message(method: String, data: String?) =
        """{"method":"$method"${if (data == null) "" else ""","data":$data"""}}"""

    @Test
    fun `startBiliAuth - authorizeCode delivers the code to success, closes the page and resets the session`() {
        start()
        val page = openPage()
        // postMessage returns null when the message was handled without error.
        assertNull(bridge(page).postMessage(message("auth.authorizeCode", """{"code":"abc","callbackId":"cb1"}""")))
        assertEquals(""""cb1","OK"""", callback(page))
        // The callback script runs once: it is not loaded again as the page's address.
        assertTrue(shadowOf(webView(page)).lastLoadedUrl.startsWith(OauthWebActivity.AUTHORIZE_URL))
        // Success comes from the page itself before it closes, with the page's message.
        assertEquals(listOf("success abc oauth success by web"), results)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        closePage(page)
        // Closing with RESULT_OK adds no second callback.
        assertEquals(1, results.size)
        // The session is emptied by the time the page's result is handled.
        assertNull(OauthSession.callback)
        assertEquals("", OauthSession.clientId)
        assertEquals("", OauthSession.authState)
    }

    @Test
    fun `startBiliAuthByJs hands the code to the JS success callback`() {
        val record = { name: String ->
            object : UTSCallback() {
                override fun invoke(vararg args: Any?) {
                    // Joins the name and the arguments with spaces, so the strings match those of
                    // start().
                    results += listOf(name, *args).joinToString(" ")
                }
            }
        }
        startBiliAuthByJs(AuthOptionsJSONObject().apply {
            clientId = "client-1"
            packageName = hostPackage
            success = record("success")
            fail = record("fail")
        })
        val page = openPage()
        bridge(page).postMessage(message("auth.authorizeCode", """{"code":"abc","callbackId":"cb1"}"""))
        closePage(page)
        assertEquals(listOf("success abc oauth success by web"), results)
    }

    @Test
    fun `closing the page without a code calls fail, by back key or by closeBrowser`() {
        start()
        val page = openPage()
        // Back finishes the page without RESULT_OK, so its result reaches fail.
        page.onBackPressed()
        closePage(page)
        assertNull(OauthSession.callback)
        // A second start after the reset begins a fresh session.
        start()
        val closing = openPage()
        bridge(closing).postMessage(message("global.closeBrowser", """{"callbackId":"cb2"}"""))
        // closeBrowser's answer carries only the callback id.
        assertEquals(""""cb2"""", callback(closing))
        closePage(closing)
        assertEquals(List(2) { "fail user cancelled the authorization" }, results)
    }

    @Test
    fun `a result for another request code, or an empty code, is no success`() {
        start()
        // A result for another request code is ignored even when cancelled.
        UTSAndroid.dispatchActivityResult(OAuthManager.REQUEST_CODE + 1, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<String>(), results)
        bridge(openPage()).postMessage(message("auth.authorizeCode", """{"code":"","callbackId":"cb1"}"""))
        // An empty code still ends in fail, with the page's message, once the posted delivery
        // runs.
        idle()
        assertEquals(listOf("fail oauth success by web"), results)
    }

    @Test
    fun `the page sets up its WebView and loads the authorization address`() {
        start()
        // The manifest declares the page.
        assertNotNull(host.packageManager.resolveActivity(shadowOf(host).peekNextStartedActivityForResult().intent, 0))
        val page = openPage()
        val webView = webView(page)
        assertTrue(webView.settings.javaScriptEnabled)
        // The user agent must contain Mobile, then " os/android ", a sessionID of eight hex digits
        // and sh/ with digits.
        assertTrue(webView.settings.userAgentString.matches(Regex(".*Mobile.* os/android .* sessionID/[0-9a-f]{8} .* sh/\\d+")))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(webView).webViewClient is BridgeWebViewClient)
        // Calls the chrome client directly, as the WebView would when the page's title arrives.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Authorize")
        assertEquals("Authorize", page.title)
        // The state is read from the session, which still holds it while the page is open.
        assertEquals(
            OauthWebActivity.AUTHORIZE_URL + "?client_id=client-1&response_type=code&state=" + OauthSession.authState,
            shadowOf(webView).lastLoadedUrl
        )
    }

    @Test
    fun `getContainerInfo answers the platform, the package and the MD5 of its signing certificate`() {
        // The certificates' bytes are "abc" and, for the second package, "abd".
        val install = { packageName: String, certificate: String ->
            val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
            shadowOf(signingInfo).setSignatures(arrayOf(Signature(certificate)))
            shadowOf(host.packageManager).installPackage(PackageInfo().also {
                it.packageName = packageName
                it.signingInfo = signingInfo
            })
        }
        install(hostPackage, "616263")
        install("com.example.other", "616264")
        // Runs a whole session for the package and closes it by back, so the next call starts from
        // a reset session.
        val containerInfo = { packageName: String ->
            start(packageName)
            val page = openPage()
            bridge(page).postMessage(message("global.getContainerInfo", """{"callbackId":"cb3"}"""))
            callback(page).also { page.onBackPressed(); closePage(page) }
        }
        // The signature is the lowercase hex MD5 of the certificate's bytes.
        assertEquals(
            """"cb3",{"platform":"android","package":"$hostPackage","signature":"900150983cd24fb0d6963f7d28e17f72"}""",
            containerInfo(hostPackage)
        )
        // A later session for another package gets that package's hash.
        assertEquals(
            """"cb3",{"platform":"android","package":"com.example.other","signature":"4911e516e5aa21d327512e0c8b197616"}""",
            containerInfo("com.example.other")
        )
    }

    @Test
    fun `getAllSupport lists the five methods, import and any other method are acknowledged`() {
        start()
        val page = openPage()
        val answers = listOf("global.getAllSupport", "global.import", "share.open", "a.b.c").map {
            bridge(page).postMessage(message(it, """{"callbackId":"50%"}"""))
            callback(page)
        }
        // getAllSupport lists five methods, import answers its own text, and unknown methods such
        // as share.open or a.b.c get OK.
        assertEquals(
            listOf(
                """"50\u0025",["global.import","global.getAllSupport","auth.authorizeCode","global.closeBrowser","global.getContainerInfo"]""",
                """"50\u0025","import namespace success"""",
                """"50\u0025","OK"""",
                """"50\u0025","OK""""
            ),
            answers
        )
    }

    @Test
    fun `bridge errors come back from postMessage, and through the callback when its id is known`() {
        start()
        val page = openPage()
        val error = { msg: String -> """{"error_code":404,"error_msg":"$msg"}""" }
        // Errors come back as a JSON object with error_code 404 and the message.
        assertEquals(error("Invalid input format, args is empty"), bridge(page).postMessage(""))
        assertEquals(
            error("Invalid method format, methodName is empty or not contains ."),
            bridge(page).postMessage(message("authorizeCode", """{"callbackId":"c"}"""))
        )
        assertEquals(error("No value for data"), bridge(page).postMessage(message("auth.authorizeCode", null)))
        assertEquals(error("No value for callbackId"), bridge(page).postMessage(message("a.b", "{}")))
        // None of the errors so far reached the page, since none had a readable callback id.
        assertNull(lastScript(page))
        assertEquals(
            error("No value for code"),
            bridge(page).postMessage(message("x.authorizeCode", """{"callbackId":"c"}"""))
        )
        // Once the callback id is read, the error also reaches the page, after "ok".
        assertEquals(""""c","ok",${error("No value for code")}""", callback(page))
        assertEquals(
            error("Invalid method format: auth."),
            bridge(page).postMessage(message("auth.", """{"callbackId":"c"}"""))
        )
        // Calling invokeNative with null data throws instead of returning an error.
        assertThrows(Exception::class.java) { bridge(page).invokeNative("auth", null, "c") }
        // No error reaches success or fail.
        assertEquals(emptyList<String>(), results)
    }
}
