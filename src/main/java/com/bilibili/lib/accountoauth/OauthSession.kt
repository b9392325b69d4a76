/*
 * Keeps the OAuth flow's shared state in one process-wide object: client id, returned auth code,
 * state, target package name and callback, plus a one-entry cache of a package's
 * signing-certificate MD5. The web bridge writes authCode into it and reads packageName and the
 * signature from it. postResult hands a result string to the main thread. reset clears the
 * callback, client id and state but leaves authCode and packageName as they were.
 */
package com.bilibili.lib.accountoauth

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bilibili.lib.accountoauth.util.crypto.Md5Hasher

/** 只需存储必要的的数据 */
object OauthSession {
    var clientId: String = ""
    var authCode: String = ""
    var authState: String = ""
    var packageName: String = ""
    var callback: OAuthManager.IOauthCallback? = null

    /**
     * These two fields form a single cached pair: signatureMd5 is valid only for
     * signaturePackageName, and both are written only after a hash succeeds.
     */
    private var signatureMd5: String? = null
    private var signaturePackageName: String? = null

    @JvmStatic
    fun getSignatureMd5(activity: Activity?, packageName: String): String? {
        // A hash, once computed, is returned for the same package name without another package
        // lookup; failures leave it unchanged, so the next call tries again.
        if (packageName == signaturePackageName) signatureMd5?.let { return it }
        if (activity == null) return null
        return try {
            val signatures =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val packageInfo =
                        activity.packageManager.getPackageInfo(
                            packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES
                        )
                    packageInfo.signingInfo.run {
                        if (hasMultipleSigners()) {
                            apkContentsSigners
                        } else {
                            signingCertificateHistory
                        }
                    }
                } else {
                    val packageInfo =
                        activity.packageManager.getPackageInfo(
                            packageName,
                            PackageManager.GET_SIGNATURES
                        )
                    @Suppress("DEPRECATION") packageInfo.signatures
                }
            signatureMd5 =
                if (!signatures.isNullOrEmpty()) {
                    // Only the first certificate is hashed, so for a package reporting several,
                    // the result follows the order the platform returns them in.
                    Md5Hasher.md5(signatures[0].toByteArray()).also {
                        Log.d("oauth", "signatures apk md5 = $it")
                        Log.i("oauth", "signatures apk = ${it.isNotBlank()}")
                    }
                } else {
                    // This leaves the function before the cache is written, so an empty or null
                    // list gives null and the next call tries again.
                    return null
                }
            signaturePackageName = packageName
            signatureMd5
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("oauth", "signatures apk error ${e.message}")
            e.printStackTrace()
            null
        }
    }

    fun postResult(result: String?) {
        // Posting to the main looper lets callers on the JavaScript bridge thread deliver the
        // result on the UI thread.
        Handler(Looper.getMainLooper()).post(PostResultRunnable(result))
    }

    fun reset() {
        callback = null
        clientId = ""
        authState = ""
    }
}
