/*
 * Carries the same authorization settings as JSON fields, with the callbacks as UTSCallback values
 * that startBiliAuthByJs wraps into lambdas.
 */
package uts.sdk.modules.xbBilibiliOauth

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class AuthOptionsJSONObject(
) : UTSJSONObject() {
    lateinit var clientId: String

    lateinit var packageName: String

    var universalLink: String? = null

    lateinit var success: UTSCallback
    
    lateinit var fail: UTSCallback
    
}
