// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads this plugin; no registry
// serves it. Only what the plugin uses.
package io.dcloud.uts

/** Marks an option the host's JSON must carry. */
annotation class JsonNotNull
