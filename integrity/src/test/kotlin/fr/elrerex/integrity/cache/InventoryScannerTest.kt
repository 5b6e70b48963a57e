package fr.elrerex.integrity.cache

import fr.elrerex.integrity.PACK
import fr.elrerex.integrity.inventory.FileHashCache
import fr.elrerex.integrity.model.ElementKind
import fr.elrerex.integrity.modJar
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.io.TempDir

/**
 * Runs InventoryScanner over a temporary directory. It checks which entries a scan yields, the
 * refusals for too many elements, too many bytes and symbolic links, and how a shared
 * FileHashCache lets unchanged files skip re-reading, so they do not count against the byte limit.
 */
class InventoryScannerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates parent directories, then writes the text; the default is 10 bytes.
     */
    private fun write(path: String, text: String = "0123456789") =
        Files.createDirectories(dir.resolve(path).parent).let { Files.writeString(dir.resolve(path), text) }

    private fun refusal(scanner: InventoryScanner) = assertFailsWith<IllegalArgumentException> { scanner.scan(dir, PACK) }.message

    @Test
    fun `files, directories and Fabric metadata are inventoried`() {
        modJar(dir.resolve("mods/extra.jar"), "extra", "1.0")
        write("shaderpacks/s/a.txt", "a")
        write("shaderpacks/s/b/c.txt", "c")
        // The jar's fabric.mod.json gives the mod id and version. The folder shaderpacks/s becomes
        // one DIRECTORY entry without metadata, listed after the mods entry.
        val first = InventoryScanner().scan(dir, PACK)
        assertEquals(
            listOf(Triple("mods/extra.jar", "extra", "1.0"), Triple("shaderpacks/s", null, null)),
            first.entries.map { Triple(it.path, it.modId, it.modVersion) },
        )
        assertEquals(listOf(ElementKind.FILE, ElementKind.DIRECTORY), first.entries.map { it.kind })
        // A directory's size is the total of its files, here 1 byte for a.txt and 1 for c.txt.
        assertEquals(2, first.entries[1].size)
        write("shaderpacks/s/a.txt", "b")
        // Changing one file inside the directory changes the directory's hash.
        assertNotEquals(first.entries[1].sha256, InventoryScanner().scan(dir, PACK).entries[1].sha256)
    }

    @Test
    fun `limits and symbolic links`() {
        write("mods/a.txt")
        write("mods/b.txt")
        // Two 10-byte files exceed both one element and 15 bytes.
        assertEquals("Inventory element limit exceeded", refusal(InventoryScanner(maxEntries = 1)))
        assertEquals("Inventory byte limit exceeded", refusal(InventoryScanner(maxBytes = 15)))
        Files.createSymbolicLink(dir.resolve("mods/link"), dir.resolve("mods/a.txt"))
        // The link is refused even though it points to a file inside the tree.
        assertEquals("Unsupported filesystem entry: link", refusal(InventoryScanner()))
    }

    @Test
    fun `an unchanged file is served from the cache`() {
        write("mods/a.txt")
        val cache = FileHashCache()
        val first = InventoryScanner(cache = cache).scan(dir, PACK)
        // The unchanged file is served from the cache, so a 1-byte limit does not trip and the
        // report is identical.
        assertEquals(first, InventoryScanner(maxBytes = 1, cache = cache).scan(dir, PACK))
        write("mods/a.txt", "changed")
        // The changed file must be read again, and its 7 bytes exceed the limit.
        assertEquals("Inventory byte limit exceeded", refusal(InventoryScanner(maxBytes = 1, cache = cache)))
    }
}
