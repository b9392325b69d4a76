/*
 * Starts one authorization request. It builds an OAuthManager on the current activity, registers
 * an OAuthCallback, forwards activity results to the manager, and only then calls startOauth.
 * startBiliAuthByJs turns the JSON options into AuthOptions and hands them to startBiliAuth.
 */
package uts.sdk.modules.xbBilibiliOauth

import android.content.Intent

import com.bilibili.lib.accountoauth.OAuthManager

import io.dcloud.uts.UTSAndroid

fun startBiliAuth(ops: AuthOptions) {
  val manager = OAuthManager(
    UTSAndroid.uniActivity!!,
    ops.clientId,
    ops.packageName
  )
  manager.setOAuthCallback(OAuthCallback(ops, manager))
  // This listener is registered before startOauth so that the returned result reaches the manager.
  // OAuthCallback removes it in onGetCode.
  UTSAndroid.onAppActivityResult { requestCode: Number, resultCode: Number, data: Intent? ->
    manager.onActivityResult(
      requestCode.toInt(),
      resultCode.toInt(),
      data
    )
  }
  manager.startOauth()
}

fun startBiliAuthByJs(ops: AuthOptionsJSONObject) {
  startBiliAuth(
    AuthOptions(
      ops.clientId,
      ops.packageName,
      ops.universalLink,
      success = { code: String, message: String ->
        ops.success.invoke(code, message)
      },
      fail = { message: String ->
        ops.fail.invoke(message)
      }
    )
  )
}
