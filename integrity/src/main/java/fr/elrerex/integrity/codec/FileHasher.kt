/*
 * Computes a hex-encoded HMAC-SHA256 of a file's contents under a caller-supplied key. computeHmac
 * takes its bytes from readFileCached, which keeps the most recently read file in a one-entry
 * cache shared under the object's lock.
 */
package fr.elrerex.integrity.codec

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object FileHasher {
    /**
     * Pairs the file contents with the stamp that was current when they were read.
     */
    private class CachedFile(val stamp: Stamp, val bytes: ByteArray)

    private data class Stamp(val path: String, val size: Long, val modifiedMillis: Long)

    private var cachedFile: CachedFile? = null

    fun computeHmac(path: Path, key: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return HexFormat.of().formatHex(mac.doFinal(readFileCached(path)))
    }

    // Reuses the last read contents while path, size and modification time are unchanged
    @Synchronized
    private fun readFileCached(path: Path): ByteArray {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
        val stamp = Stamp(
            path.toAbsolutePath().normalize().toString(),
            attributes.size(),
            attributes.lastModifiedTime().toMillis(),
        )
        // On a stamp mismatch, the file is read again and the new contents replace the single
        // cached entry.
        cachedFile?.takeIf { it.stamp == stamp }?.let { return it.bytes }
        return Files.readAllBytes(path).also { cachedFile = CachedFile(stamp, it) }
    }
}
