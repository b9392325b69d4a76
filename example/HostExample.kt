// The example: it plays the uni-app host on Robolectric (Android's host here), with the runtime
// stand-in in stubs/, and plays the authorization page's part through the WebView's biliInject
// object, as the page's script would. Run by the README's example command; not part of the tests.
package example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.bilibili.lib.accountoauth.OauthWebActivity
import com.bilibili.lib.accountoauth.webview.JsBridgeDispatcher
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import uts.sdk.modules.xbBilibiliOauth.AuthOptionsJSONObject
import uts.sdk.modules.xbBilibiliOauth.startBiliAuthByJs

/**
 * Runs under Robolectric only for an Android environment; it prints each step instead of
 * asserting.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    /** The host app's activity: it hands its results to the uni-app runtime. */
    class HostActivity : Activity() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Passes the page's result to the listener registered through
            // UTSAndroid.onAppActivityResult, as the uni-app host does.
            UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Wraps a formatter as a JS-side callback; the plugin's arguments arrive as one array and the
     * formatted line is printed.
     */
    private fun printing(format: (Array<out Any?>) -> String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) = println(format(args))
    }

    @Test
    fun run() {
        val hostPackage = System.getProperty("example.packageName", "com.example.host")
        // A missing example.code becomes empty, which picks the back-press path below.
        val code = System.getProperty("example.code").orEmpty()
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The host app's package is installed with a signing certificate, as Android would have it.
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        // The certificate is the UTF-8 bytes of this text; getContainerInfo below answers their
        // MD5 for this package.
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("certificate of $hostPackage".toByteArray())))
        shadowOf(host.packageManager).installPackage(PackageInfo().also {
            it.packageName = hostPackage
            it.signingInfo = signingInfo
        })
        // Must be set before startBiliAuthByJs, since the page is started from this activity and
        // read back from its shadow.
        UTSAndroid.uniActivity = host

        startBiliAuthByJs(AuthOptionsJSONObject().apply {
            clientId = System.getProperty("example.clientId", "example-client")
            packageName = hostPackage
            success = printing { "success: code=${it[0]} message=${it[1]}" }
            fail = printing { "fail: ${it[0]}" }
        })

        val started = shadowOf(host).nextStartedActivityForResult
        // Robolectric records the start without launching it, so the page is built by hand from
        // the same intent.
        val page = Robolectric.buildActivity(OauthWebActivity::class.java, started.intent).setup().get()
        val webView = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("page loads: ${shadowOf(webView).lastLoadedUrl}")
        // What the page's script would call; postMessage gives null on success and an error JSON
        // otherwise.
        val bridge = shadowOf(webView).getJavascriptInterface("biliInject") as JsBridgeDispatcher
        // Replies are posted to the main looper, so it is idled before the WebView's last
        // evaluated script is read.
        val call = { method: String, data: JSONObject ->
            bridge.postMessage(JSONObject().put("method", method).put("data", data).toString())
                ?.let { println("postMessage returned: $it") }
            shadowOf(Looper.getMainLooper()).idle()
            println("page receives: ${shadowOf(webView).lastEvaluatedJavascript}")
        }

        call("global.getContainerInfo", JSONObject().put("callbackId", "1"))
        if (code.isEmpty()) {
            println("no code given: the user presses back")
            // Finishing without RESULT_OK makes the host's result below end in fail with the
            // cancel message.
            page.onBackPressed()
        } else {
            call("auth.authorizeCode", JSONObject().put("code", code).put("callbackId", "2"))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Hands the page's result to the host as Android would; after RESULT_OK nothing more is
        // printed.
        shadowOf(host).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }
}
