// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads this plugin; no registry
// serves it. Only what the plugin uses.
package io.dcloud.uts

/** A JS-side function handed to the plugin. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?)
}
