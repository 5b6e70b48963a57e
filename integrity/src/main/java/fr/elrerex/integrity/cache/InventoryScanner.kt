/*
 * Builds an inventory report of a game directory. For each selected category folder it lists the
 * direct children and hashes each one with SHA-256: a file is hashed directly, and a directory is
 * hashed as a canonical digest of its whole tree. Jars in the mods category also yield their
 * Fabric id and version. scan resets the counters and the attribute map it shares with every
 * helper, collects candidates, builds entries, then re-reads every recorded path so that any
 * change during the run aborts the report. It is synchronized because this state lives on the
 * instance.
 */
package fr.elrerex.integrity.cache

import fr.elrerex.integrity.inventory.FileHashCache
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.ElementKind
import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.PackIdentity
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipFile
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * maxEntries caps the top-level candidates across all categories. maxBytes, 64 GiB by default,
 * caps the total bytes read per scan, including file contents inside directory entries.
 */
class InventoryScanner(
    private val maxEntries: Int = 10_000,
    private val maxBytes: Long = 64L * 1024L * 1024L * 1024L,
    private val cache: FileHashCache? = null,
) {
    /**
     * Holds the first attributes read for each path in this scan, in read order, so the final
     * check compares against the earliest snapshot.
     */
    private val attributesByPath = LinkedHashMap<Path, BasicFileAttributes>()
    private var entryCount = 0
    private var bytesRead = 0L

    @Synchronized
    fun scan(
        root: Path,
        identity: PackIdentity,
        categories: Set<Category> = Category.entries.toSet(),
        onProgress: ((processed: Int, total: Int) -> Unit)? = null,
    ): InventoryReport {
        entryCount = 0
        bytesRead = 0
        attributesByPath.clear()

        if (!root.isDirectory()) throw IllegalArgumentException("Client game directory is missing")
        // The root is resolved once so that relativize yields clean paths, while everything
        // beneath it is read without following links.
        val realRoot = root.toRealPath()
        val candidates = mutableListOf<Pair<Category, Path>>()
        fun add(category: Category, path: Path) {
            // The limit is on the candidate count, so with the default the 10,001st child found
            // across categories throws.
            if (candidates.size >= maxEntries) throw IllegalArgumentException("Inventory element limit exceeded")
            candidates += category to path
        }
        // Iterating the enum rather than the given set keeps the category order fixed.
        Category.entries.filter { it in categories }.forEach { category ->
            val directory = realRoot.resolve(category.directory)
            // A missing category folder is skipped. A symlink still exists under NOFOLLOW_LINKS
            // and is then rejected by readAttributesChecked.
            if (!directory.exists(LinkOption.NOFOLLOW_LINKS)) return@forEach
            val attributes = readAttributesChecked(directory)
            if (!attributes.isDirectory) throw IllegalArgumentException("Category is not a directory: ${category.directory}")
            // The listing is not recursive and is sorted, so entries and progress callbacks come
            // in a stable order.
            Files.list(directory).use { entries ->
                entries.sorted().forEach { add(category, it) }
            }
        }
        onProgress?.invoke(0, candidates.size)
        val entries = mutableListOf<InventoryEntry>()
        candidates.forEachIndexed { index, (category, path) ->
            entries += createEntry(realRoot, category, path)
            onProgress?.invoke(index + 1, candidates.size)
        }
        // Every entry seen during the scan must still match its recorded attributes.
        attributesByPath.forEach { (path, before) ->
            val after = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            // require throws IllegalArgumentException, naming the first changed path with its old
            // and new size and modification time.
            require(before.isUnchanged(after)) {
                "Installation changed while scanning: ${realRoot.relativize(path)} " +
                    "(size ${before.size()} -> ${after.size()}, modified ${before.lastModifiedTime()} -> ${after.lastModifiedTime()})"
            }
        }
        return InventoryReport(identity, entries.sortedWith(compareBy({ it.category.ordinal }, { it.path })))
    }

    private fun createEntry(root: Path, category: Category, path: Path): InventoryEntry {
        val attributes = readAttributesChecked(path)
        // Separators are normalized to '/' so that reported paths match on every platform.
        val relative = root.relativize(path).toString().replace('\\', '/')
        if (attributes.isDirectory) {
            val digest = MessageDigest.getInstance("SHA-256")
            val beforeBytes = bytesRead
            hashTree(path, digest)
            // A directory's size is the number of content bytes read while hashing its tree, not
            // its on-disk footprint.
            return InventoryEntry(category, relative, HexFormat.of().formatHex(digest.digest()), bytesRead - beforeBytes, ElementKind.DIRECTORY)
        }
        // A cache hit skips reading, so neither bytesRead nor the file counter grows, and the size
        // comes from the attributes.
        cache?.get(path, attributes)?.let {
            return InventoryEntry(category, relative, it.sha256, attributes.size(), ElementKind.FILE, it.modId, it.modVersion)
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val beforeBytes = bytesRead
        hashFile(path, digest)
        // Only jars in MODS are opened, and a jar without fabric.mod.json yields null id and
        // version.
        val metadata = if (category == Category.MODS && path.fileName.toString().endsWith(".jar"))
            readFabricMetadata(path) else null
        val hash = HexFormat.of().formatHex(digest.digest())
        cache?.put(path, attributes, FileHashCache.Value(hash, metadata?.first, metadata?.second))
        return InventoryEntry(category, relative, hash, bytesRead - beforeBytes, ElementKind.FILE, metadata?.first, metadata?.second)
    }

    private fun readAttributesChecked(path: Path): BasicFileAttributes {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(
            !attributes.isSymbolicLink &&
                !attributes.isOther &&
                (attributes.isDirectory || attributes.isRegularFile),
        ) { "Unsupported filesystem entry: ${path.fileName}" }
        // putIfAbsent keeps the first snapshot when a path is read again, for example by hashFile
        // after createEntry.
        attributesByPath.putIfAbsent(path, attributes)
        return attributes
    }

    // Hashes the tree as a sequence of (kind, path length, path, [size, content]) records in sorted path order.
    private fun hashTree(root: Path, digest: MessageDigest) {
        // The domain prefix keeps a directory digest from matching the digest of any plain byte
        // stream.
        digest.update("integrity-directory-v1".toByteArray(StandardCharsets.UTF_8))
        Files.walk(root).use { stream ->
            stream.filter { it != root }
                .sorted(PathComparator(root))
                .forEach { path ->
                    val attributes = readAttributesChecked(path)
                    val relative = root.relativize(path).toString().replace('\\', '/').toByteArray(StandardCharsets.UTF_8)
                    // Each record starts with a kind byte, 1 for a directory and 2 for a file.
                    digest.update((if (attributes.isDirectory) 1 else 2).toByte())
                    // A 4-byte big-endian length prefix keeps path boundaries unambiguous, so
                    // "a/b" is written as 00 00 00 03 followed by its three bytes.
                    digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(relative.size).array())
                    digest.update(relative)
                    if (attributes.isRegularFile) {
                        // The file size goes in as 8 bytes before the content, separating one
                        // file's bytes from the next record.
                        digest.update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(attributes.size()).array())
                        hashFile(path, digest)
                    }
                }
        }
    }

    private fun hashFile(path: Path, digest: MessageDigest) {
        val before = readAttributesChecked(path)
        require(before.isRegularFile) { "File expected" }
        // This counter covers every hashed file, including those nested in directories. It is
        // separate from maxEntries, so the 200,001st file throws.
        if (++entryCount > 200_000) throw IllegalArgumentException("Inventory file limit exceeded")
        Files.newByteChannel(path, setOf<OpenOption>(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)).use { channel ->
            val buffer = ByteBuffer.allocate(64 * 1024)
            while (true) {
                // Cancellation is checked once per 64 KiB read, so an interrupted thread stops
                // mid-file.
                if (Thread.currentThread().isInterrupted) throw InterruptedException("Inventory cancelled")
                val count = channel.read(buffer)
                if (count < 0) break
                // addExact turns an overflow into an ArithmeticException instead of a wrapped
                // total.
                bytesRead = Math.addExact(bytesRead, count.toLong())
                if (bytesRead > maxBytes) throw IllegalArgumentException("Inventory byte limit exceeded")
                // flip exposes only the bytes just read to the digest, and clear readies the
                // buffer for the next read.
                buffer.flip()
                digest.update(buffer)
                buffer.clear()
            }
        }
        val after = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(before.isUnchanged(after)) { "File changed while hashing" }
    }

    private fun readFabricMetadata(path: Path): Pair<String, String>? = ZipFile(path.toFile()).use { zip ->
        val entry = zip.getEntry("fabric.mod.json") ?: return null
        val documentBytes = zip.getInputStream(entry).use { input ->
            input.readNBytes(1_048_577)
        }
        require(documentBytes.size <= 1_048_576) { "Mod metadata is too large" }
        val document = Json.parseToJsonElement(documentBytes.toString(StandardCharsets.UTF_8)).jsonObject
        // error throws IllegalStateException, and a missing field rejects the jar instead of
        // yielding null.
        val id = document["id"]?.jsonPrimitive?.content ?: error("Missing Fabric mod id")
        val version = document["version"]?.jsonPrimitive?.content ?: error("Missing Fabric mod version")
        // The id must start with a lowercase letter and be 2 to 64 characters long, and the
        // version must be 1 to 128 characters and not blank.
        require(id.matches(Regex("[a-z][a-z0-9_-]{1,63}")) && version.isNotBlank() && version.length <= 128) {
            "Invalid Fabric mod metadata"
        }
        id to version
    }

    /**
     * Size is ignored for directories because a directory's reported size can vary with its
     * contents.
     */
    private fun BasicFileAttributes.isUnchanged(after: BasicFileAttributes): Boolean =
        fileKey() == after.fileKey()
            && (isDirectory || size() == after.size())
            && lastModifiedTime() == after.lastModifiedTime()
            && isDirectory == after.isDirectory
            && isRegularFile == after.isRegularFile
            && !after.isSymbolicLink
            && !after.isOther

    /**
     * Compares normalized relative strings, so "a-b" sorts before "a/b" because '-' is below '/'.
     */
    private class PathComparator(private val root: Path) : Comparator<Path> {
        override fun compare(left: Path, right: Path): Int = compareValues(
            root.relativize(left).toString().replace('\\', '/'),
            root.relativize(right).toString().replace('\\', '/'),
        )
    }
}
