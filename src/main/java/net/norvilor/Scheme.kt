/*
 * Maps scheme names to default ports, matching http, https, ws and wss case-insensitively.
 */
package net.norvilor

public data class Scheme(
    public val protocolName: String,
    public val defaultPort: Int,
) {
    public companion object {
        @JvmField public val HTTPS: Scheme = Scheme("https", 443)
        @JvmField public val HTTP: Scheme = Scheme("http", 80)

        private val BY_NAME: Map<String, Scheme> =
            listOf(HTTP, HTTPS, Scheme("ws", 80), Scheme("wss", 443)).associateBy { it.protocolName }

        public fun fromScheme(scheme: String): Scheme {
            // An unknown name keeps its original spelling and gets port -1, so "FTP" yields
            // Scheme("FTP", -1).
            return BY_NAME[scheme.lowercase()] ?: Scheme(scheme, -1)
        }
    }
}
