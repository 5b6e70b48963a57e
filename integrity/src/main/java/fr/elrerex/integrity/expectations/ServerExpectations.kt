/*
 * Loads the server's expected game version, client SHA-1 and integrity version from a bundled
 * properties resource. The lazy cached instance parses that resource on first use. A missing
 * resource yields EMPTY, and blank or malformed values become null instead of raising errors.
 */
package fr.elrerex.integrity.expectations

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.Locale
import java.util.Properties

data class ServerExpectations(
    val minecraftVersion: String?,
    val clientSha1: String?,
    val integrityVersion: String?,
    val integrityJar: Path? = null,
) {
    companion object {
        const val PROPERTIES_RESOURCE = "/integrity-game.properties"
        /**
         * A SHA-1 hex digest is 40 hex characters. Input is lowercased before matching, so an
         * uppercase digest still passes.
         */
        private val SHA1_PATTERN = Regex("[a-f0-9]{40}")

        val EMPTY: ServerExpectations = ServerExpectations(null, null, null)

        // Attentes lues une seule fois depuis la ressource embarquee.
        val defaultCached: ServerExpectations by lazy {
            read(ServerExpectations::class.java.getResourceAsStream(PROPERTIES_RESOURCE))
        }

        fun read(stream: InputStream?): ServerExpectations {
            if (stream == null) {
                return EMPTY
            }
            // use closes the stream even when loading throws, and any parse error propagates to
            // the caller.
            return stream.use {
                val properties = Properties()
                properties.load(InputStreamReader(it, StandardCharsets.UTF_8))
                ServerExpectations(
                    minecraftVersion = properties.readProperty("minecraft"),
                    clientSha1 = properties
                        .readProperty("clientSha1")
                        ?.lowercase(Locale.ROOT)
                        ?.takeIf { SHA1_PATTERN.matches(it) },
                    integrityVersion = properties.readProperty("integrity"),
                )
            }
        }

        private fun Properties.readProperty(key: String): String? {
            val raw = getProperty(key) ?: return null
            val value = raw.trim()
            // Whitespace-only values, and values such as "${minecraft}", count as absent.
            return value.takeIf { it.isNotEmpty() && !it.startsWith("\${") }
        }
    }
}
