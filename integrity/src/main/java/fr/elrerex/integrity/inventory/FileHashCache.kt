/*
 * Remembers per-file hash results keyed by path, size, modification time and file key, so a
 * changed file misses rather than returning a stale hash. Synchronized methods let threads share
 * one instance.
 */
package fr.elrerex.integrity.inventory

import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

class FileHashCache(private val maxEntries: Int = 4096) {
    data class Value(val sha256: String, val modId: String?, val modVersion: String?)

    // Access-ordered map that drops the least recently used entry once maxEntries is exceeded.
    private val entries = object : LinkedHashMap<Key, Value>(64, 0.75f, true) {
        /**
         * This runs after each put, and access order means get refreshes an entry too, so with the
         * default limit the 4097th key evicts the least recently used one.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, Value>): Boolean = size > maxEntries
    }

    @Synchronized fun get(path: Path, attributes: BasicFileAttributes): Value? = entries[Key.of(path, attributes)]
    @Synchronized fun put(path: Path, attributes: BasicFileAttributes, value: Value) { entries[Key.of(path, attributes)] = value }
    @Synchronized fun size(): Int = entries.size

    private data class Key(val path: String, val fileKey: String?, val size: Long, val modifiedMillis: Long) {
        companion object {
            /**
             * A null fileKey leaves matching to path, size and millisecond modification time.
             */
            fun of(path: Path, attributes: BasicFileAttributes): Key = Key(path.toString(), attributes.fileKey()?.toString(), attributes.size(), attributes.lastModifiedTime().toMillis())
        }
    }
}
