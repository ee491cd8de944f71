package documents

import java.net.URI

/**
 * Helpers for normalizing URL host strings when building cookie domains or similar.
 */
object UrlHostParser {
    /**
     * Extracts the host from a URL string, then strips a leading `www.` if present.
     * Returns an empty string if the URL has no host.
     */
    fun extractHost(url: String): String {
        val host: String? = URI(url).host

        return when {
            host == null -> ""
            host.startsWith("www.") -> host.substring(4)
            else -> host
        }
    }
}
