/*
 * Remembers each file's SHA-256, mod id and version, keyed by path, file key, size and
 * modification time, so a changed file misses the cache. get and set rebuild the key from fresh
 * attributes, and entries are evicted least-recently-used.
 */
package fr.elrerex.integrity.cache

import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * Cache LRU des résultats d'analyse par fichier.
 *
 * Clé composite : (chemin, clé système du fichier, taille, dernière modification).
 */
internal class FileHashCache(private val maxEntries: Int = 4096) {

    internal data class Value(val sha256: String, val modId: String?, val modVersion: String?)

    private data class Key(
        val path: String,
        val fileKey: String?,
        val size: Long,
        val modifiedMillis: Long,
    ) {
        companion object {
            fun from(path: Path, attrs: BasicFileAttributes): Key {
                val fileKey = attrs.fileKey()
                return Key(
                    path = path.toString(),
                    fileKey = fileKey?.toString(),
                    size = attrs.size(),
                    modifiedMillis = attrs.lastModifiedTime().toMillis(),
                )
            }
        }
    }

    // Ordre d'accès : l'entrée la moins récemment utilisée est évincée au-delà de maxEntries.
    private val entries = object : LinkedHashMap<Key, Value>(64, 0.75f, true) {
        // Runs after each insert: with maxEntries 4096, adding a 4097th key drops the one least
        // recently read or written.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, Value>): Boolean = size > maxEntries
    }

    /**
     * Reads need the lock too, because in access order each get moves the entry to the tail.
     */
    @Synchronized
    fun get(path: Path, attrs: BasicFileAttributes): Value? = entries[Key.from(path, attrs)]

    @Synchronized
    operator fun set(path: Path, attrs: BasicFileAttributes, value: Value) {
        entries[Key.from(path, attrs)] = value
    }

    @Synchronized
    fun size(): Int = entries.size
}
