// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads this plugin; no registry
// serves it. Only what the plugin uses, and the one member through which the host activity hands
// on its results.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent

object UTSAndroid {
    /** The host's current activity, set by the host. */
    var uniActivity: Activity? = null

    private var activityResultListener: ((requestCode: Number, resultCode: Number, data: Intent?) -> Unit)? = null

    fun onAppActivityResult(listener: (requestCode: Number, resultCode: Number, data: Intent?) -> Unit) {
        activityResultListener = listener
    }

    fun offAppActivityResult() {
        activityResultListener = null
    }

    /** Called by the host activity from its onActivityResult. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListener?.invoke(requestCode, resultCode, data)
    }
}
