/*
 * Takes JSON messages from page JavaScript through postMessage, sends each to a native handler by
 * method name, and answers by running a callback call in the WebView. postMessage parses {method,
 * data} and takes callbackId from data. invokeNative answers the two global namespace queries
 * itself and passes the text after the first dot to dispatch, which picks the authorize, close or
 * container-info handler. Every reply goes through sendCallback, which builds a javascript: call
 * to window.biliInject.biliCallbackReceived and posts it to the main thread. Each entry point
 * first stops if the hosting activity is destroyed; postMessage and sendCallback also stop when no
 * activity was given.
 */
package com.bilibili.lib.accountoauth.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import com.bilibili.lib.accountoauth.OauthSession
import com.bilibili.lib.accountoauth.OauthWebActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * With the no-argument constructor, webView and activity stay null, so postMessage and
 * sendCallback return at once and do nothing.
 */
class JsBridgeDispatcher() {

    private val tag = "JsBridgeDispatcher"

    private var webView: WebView? = null
    private var activity: Activity? = null

    constructor(webView: WebView?, activity: Activity?) : this() {
        this.webView = webView
        this.activity = activity
    }

    private val errorCodeKey = "error_code"
    private val errorMsgKey = "error_msg"

    /**
     * Used as error_code in every error JSON that postMessage builds.
     */
    private val errorCode = 404

    // 支持的方法
    private val importMethod = "global.import"
    private val getAllSupportMethod = "global.getAllSupport"
    private val authorizeCodeMethod = "authorizeCode"
    private val closeBrowserMethod = "closeBrowser"
    private val getContainerInfoMethod = "getContainerInfo"
    /**
     * This list is only reported to JavaScript through global.getAllSupport. dispatch matches the
     * bare name after the dot, so "global.authorizeCode" reaches the same handler as
     * "auth.authorizeCode".
     */
    private fun getSupportedMethods(): Array<String> {
        return arrayOf(
            importMethod,
            getAllSupportMethod,
            "auth.$authorizeCodeMethod",
            "global.$closeBrowserMethod",
            "global.$getContainerInfoMethod"
        )
    }

    private fun getSignature(packageName: String): String? {
        return OauthSession.getSignatureMd5(this.activity, packageName)
    }

    private fun evaluateJs(javascript: String, resultCallback: ValueCallback<String>?) {
        var javascript = javascript
        // 没有javascript前缀时补上
        if (!javascript.startsWith("javascript")) {
            javascript = "javascript:$javascript"
        }

        try {
            // evaluateJavascript exists from KitKat on; older WebViews run the script by loading
            // it as a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView?.evaluateJavascript(javascript, resultCallback)
            } else {
                webView?.loadUrl(javascript)
            }
        } catch (e: Exception) {
            Log.e("JsBridgeContextV2", "evaluateJavascript error", e)
        }
    }

    private fun handleAuthorizeCode(jsonObject: JSONObject?, callbackId: String?) {
        // web容器是否已销毁
        val _activity = activity
        if (_activity != null && _activity.isDestroyed) {
            Log.e(tag, "web container has been destroyed")
            return
        }
        Log.i(tag, "authorizeCode: $jsonObject")
        jsonObject?.apply {
            // getString throws when "code" is missing. The exception travels up through dispatch
            // and invokeNative to postMessage, which turns it into an error reply.
            val code = jsonObject.getString("code")
            OauthSession.authCode = code
            OauthSession.postResult("oauth success by web")

            try {
                activity?.let {
                    if (it is OauthWebActivity) {
                        it.setResult(Activity.RESULT_OK)
                        Log.d(tag, "OauthWebActivity RESULT_OK")
                    }
                } ?: return
            } catch (e: Exception) {
                e.printStackTrace()
            }

            callbackId?.apply { sendCallback(this, "OK") }
            // Both the callback script and finish are posted to the same main looper, so the
            // callback is queued before the activity closes.
            Handler(Looper.getMainLooper()).post { this@JsBridgeDispatcher.activity?.finish() }
        }
    }

    private fun handleCloseBrowser(jsonObject: JSONObject?, callbackId: String?) {
        // web容器是否已销毁
        val _activity = activity
        if (_activity != null && _activity.isDestroyed) {
            Log.e(tag, "web container has been destroyed")
            return
        }

        Log.i(tag, "closeBrowser: $jsonObject")
        // closeBrowser sends the callbackId alone, with no result argument.
        if (!TextUtils.isEmpty(callbackId)) {
            sendCallback(callbackId)
        }

        Handler(Looper.getMainLooper()).post { activity?.finish() }
    }

    private fun handleGetContainerInfo(jsonObject: JSONObject?, callbackId: String?) {
        // web容器是否已销毁
        val _activity = activity
        if (_activity != null && _activity.isDestroyed) {
            Log.e(tag, "web container has been destroyed")
            return
        }

        Log.i(tag, "getContainerInfo: $jsonObject")
        if (!TextUtils.isEmpty(callbackId)) {
            val containerInfo = JSONObject()
            containerInfo.put("platform", "android")
            val packageName = OauthSession.packageName
            containerInfo.put("package", packageName)
            // The signature is null when the package can't be read. org.json's put removes the key
            // for a null value, so the reply then has no "signature" field.
            containerInfo.put("signature", getSignature(packageName))
            sendCallback(callbackId, containerInfo)
        }
    }

    /** 调用分发 */
    private fun dispatch(method: String, jsonObject: JSONObject?, callbackId: String?) {
        // web容器是否已销毁
        val _activity = activity
        if (_activity != null && _activity.isDestroyed) {
            Log.e(tag, "web container has been destroyed")
            return
        }

        when (method) {
            authorizeCodeMethod -> {
                handleAuthorizeCode(jsonObject, callbackId)
            }
            closeBrowserMethod -> {
                handleCloseBrowser(jsonObject, callbackId)
            }
            getContainerInfoMethod -> {
                handleGetContainerInfo(jsonObject, callbackId)
            }
            else -> {
                // An unrecognised method name is answered with "OK" rather than with an error.
                if (callbackId != null) {
                    sendCallback(callbackId, "OK")
                }
            }
        }
    }

    // 比如：auth.authorizeCode 执行命名空间为auth下的authorizeCode方法
    fun invokeNative(fullMethodName: String, jsonObject: JSONObject?, callbackId: String?) {
        Log.i(tag, "invokeNative: $fullMethodName")

        // web容器是否已销毁
        val _activity = activity
        if (_activity != null && _activity.isDestroyed) {
            Log.e(tag, "web container has been destroyed")
            return
        }

        val dotIndex = fullMethodName.indexOf(".")
        // For example, "auth" and "auth." throw, while "auth.authorizeCode" gives methodName
        // "authorizeCode". "a.b.c" gives "b.c", which matches no handler.
        if (dotIndex == -1 || dotIndex == fullMethodName.length - 1) {
            throw Exception("Invalid method format: $fullMethodName")
        }

        val methodName = fullMethodName.substring(dotIndex + 1)

        // The two global methods are compared by their full name and handled here, before
        // dispatch.
        if (fullMethodName == importMethod) {
            // This is sent even without a callbackId: null arguments are skipped, so the call then
            // carries only the message.
            sendCallback(callbackId, "import namespace success")
            return
        }

        if (fullMethodName == getAllSupportMethod) {
            if (!TextUtils.isEmpty(callbackId)) {
                val allMethods = getSupportedMethods()
                val jsonArray = JSONArray(allMethods.toList())
                sendCallback(callbackId, jsonArray)
            }
            return
        }

        dispatch(methodName, jsonObject, callbackId)
    }

    fun sendCallback(vararg args: Any?) {
        val _activity = activity
        if (_activity == null || _activity.isDestroyed) {
            return
        }

        // 将参数接收地方  可能是JSONObject 也可能是String
        val argsBuilder = StringBuilder()
        // 二、js侧命名执行空间是biliCallbackReceived
        argsBuilder.append("javascript:try{window.biliInject.biliCallbackReceived(")

        // Null arguments are dropped. JSON objects and arrays go in as literals, and everything
        // else is quoted as a JSON string; sendCallback("7", "OK") yields
        // biliCallbackReceived("7","OK").
        for (arg in args) {
            if (arg != null) {
                when {
                    arg is JSONObject || arg is JSONArray -> {
                        argsBuilder.append(toJsLiteral(arg.toString()))
                    }
                    else -> {
                        argsBuilder.append(toJsLiteral(JSONObject.quote(arg.toString())))
                    }
                }
                argsBuilder.append(',')
            }
        }
        // 删除末尾多余的 ',' 逗号
        argsBuilder.deleteCharAt(argsBuilder.length - 1)

        val js =
            argsBuilder
                // 一、js侧命名执行空间是biliInject，此处与js侧保持一致
                .append(");")
                .append("}catch(error){")
                .append("console.error('")
                .append("biliInject")
                .append(":'+error.message);}")
                .toString()

        // WebView calls must happen on the UI thread, while this method is reached from the bridge
        // thread.
        Handler(Looper.getMainLooper()).post {
            evaluateJs(js, null)
        }
    }

    // JSON 文本中 % 与行分隔符只会出现在字符串内，转成 \u 形式以免被 javascript: URL 解码或被旧内核视为换行
    private fun toJsLiteral(json: String): String {
        return json
            .replace("%", "\\u0025")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    fun postMessage(args: String?): String? {
        // web容器是否已销毁
        val _activity = activity
        if (_activity == null || _activity.isDestroyed) {
            Log.e(tag, "web container has been destroyed")
            return null
        }

        var callbackId: String? = null
        var errorJson: JSONObject? = null
        try {
            if (TextUtils.isEmpty(args)) {
                throw Exception("Invalid input format, args is empty")
            }
            // The JSONObject constructor, getString and getJSONObject all throw on malformed or
            // incomplete input, and the catch below handles every such case.
            val jsonObject = JSONObject(args)
            val methodName = jsonObject.getString("method")
            if (TextUtils.isEmpty(methodName) || !methodName.contains(".")) {
                throw Exception("Invalid method format, methodName is empty or not contains .")
            }
            val data = jsonObject.getJSONObject("data")
            // callbackId is read before invokeNative, so an error thrown later can still be
            // reported to that callback; if the lookup itself throws, the error is only returned.
            callbackId = data?.getString("callbackId")

            // 第一步：去json的method中找到执行函数
            invokeNative(methodName, data, callbackId)
        } catch (e: Exception) {
            errorJson = JSONObject()
            errorJson.put(errorCodeKey, errorCode)
            errorJson.put(errorMsgKey, e.message)
            Log.e(tag, e.message, e)
        }
        // 如果js侧需要传递callbackId 统一接收
        if (!callbackId.isNullOrEmpty()) {
            // An error reaches JavaScript twice: through the callback as ("ok", errorJson) and as
            // the return value.
            if (errorJson != null) {
                sendCallback(callbackId, "ok", errorJson)
            }
        }
        // On success this returns null, and replies come only from the handlers.
        return errorJson?.toString()
    }
}
