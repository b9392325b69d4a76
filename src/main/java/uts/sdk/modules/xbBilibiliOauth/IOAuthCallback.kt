/*
 * Holds the success and fail callbacks and the manager, which OAuthCallback fills in when it is
 * constructed.
 */
package uts.sdk.modules.xbBilibiliOauth

import com.bilibili.lib.accountoauth.OAuthManager

open class IOAuthCallback {
  open lateinit var success: (code: String, message: String) -> Unit
  open lateinit var fail: (message: String) -> Unit
  open lateinit var manager: OAuthManager
}
