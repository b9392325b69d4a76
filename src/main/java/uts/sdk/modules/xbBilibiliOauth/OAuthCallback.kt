/*
 * Receives the manager's result. It passes a non-empty code to success and otherwise passes the
 * message to fail. In both cases it then removes the activity-result listener and finishes the
 * manager.
 */
package uts.sdk.modules.xbBilibiliOauth

import com.bilibili.lib.accountoauth.OAuthManager

import io.dcloud.uts.UTSAndroid

class OAuthCallback(ops: AuthOptions, manager: OAuthManager) : IOAuthCallback(),
OAuthManager.IOauthCallback {
	init {
		super.success = ops.success
		super.fail = ops.fail
		super.manager = manager
	}


  override fun onGetCode(code: String?, msg: String?) {
    val message: String = msg ?: ""
    // A null or empty code counts as a failure. A null msg becomes an empty string, so neither
    // callback gets null.
    if (code != null && code != "") {
      super.success.invoke(code, message)
    } else {
      super.fail.invoke(message)
    }
    UTSAndroid.offAppActivityResult()
    super.manager.finish()
  }
}
