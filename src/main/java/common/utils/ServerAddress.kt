package common.utils

import java.net.URI

/**
 * The app's servers are named by fixed addresses. The setting "focus.server.<host>" (a system
 * property) points a host at another server, such as a local stand-in for runs and tests.
 */
object ServerAddress {
    @JvmStatic
    fun of(url: String): String {
        val uri = URI(url)
        // Without the property the URL is returned as given.
        val server = System.getProperty("focus.server.${uri.host}") ?: return url
        // Trailing slashes of the override are dropped before the raw path is added; query and
        // fragment are not kept.
        return server.trimEnd('/') + uri.rawPath
    }
}
