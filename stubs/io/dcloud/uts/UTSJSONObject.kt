// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads this plugin; no registry
// serves it. Only what the plugin uses.
package io.dcloud.uts

/** Base of the option objects that come from the JS side. */
open class UTSJSONObject
