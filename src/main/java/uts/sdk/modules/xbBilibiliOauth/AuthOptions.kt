/*
 * Holds the client id, package name, optional universal link and the success and fail callbacks
 * for one authorization request.
 */
package uts.sdk.modules.xbBilibiliOauth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AuthOptions(
    @JsonNotNull
    var clientId: String,
    @JsonNotNull
    var packageName: String,
    var universalLink: String? = null,
    var success: (code: String, message: String) -> Unit,
    var fail: (message: String) -> Unit
) : UTSObject()
