package fr.elrerex.integrity.diff

import fr.elrerex.integrity.config.IntegrityStores
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.entry
import fr.elrerex.integrity.model.HistoryEntry
import fr.elrerex.integrity.model.ReferenceManifest
import fr.elrerex.integrity.report
import fr.elrerex.integrity.server.PlayerHistoryStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Checks the file-backed stores. The server config store writes defaults for a missing file, reads
 * JSON5, and refuses invalid values, naming the path and the fields. The reference store refuses
 * duplicate or malformed ids and files whose id differs from their name. The player history store
 * is capped at 50 entries and starts over after a corrupt file. A further test checks how
 * ReferenceDiff pairs entries and truncates its rendering.
 */
class StoresTest {
    @TempDir
    lateinit var dir: Path

    private fun refusal(block: () -> Unit) = assertFailsWith<IllegalArgumentException>(block = block).message

    @Test
    fun `the server config store`() {
        val path = dir.resolve("config/integrity/server.json5")
        // A missing file gives the default config and is created with every key written out.
        IntegrityStores.server(path).use { assertEquals(ServerConfig(), it.data) }
        assertTrue(Files.readString(path).contains("\"referenceInstance\""))
        // A comment and a trailing comma are accepted.
        Files.writeString(path, "{\n  // délai en secondes\n  \"timeoutSeconds\": 30,\n}\n")
        IntegrityStores.server(path).use { assertEquals(ServerConfig(timeoutSeconds = 30), it.data) }
        Files.writeString(path, """{ "timeoutSeconds": 1, "maxElements": 0 }""")
        val message = refusal { IntegrityStores.server(path) }!!
        assertTrue(path.toString() in message && "timeoutSeconds" in message && "maxElements" in message, message)
    }

    @Test
    fun `reference ids are new, valid and match their file`() {
        val store = ReferenceStore(dir)
        val manifest = ReferenceManifest("base", "now", report(entry("mods/a.jar")))
        store.save(manifest)
        // A saved reference cannot be overwritten.
        assertEquals("Reference already exists; use a new identifier: base", refusal { store.save(manifest) })
        // An id holding a path is refused before any file is read.
        assertEquals("Invalid reference identifier: ../x", refusal { store.load("../x", 10) })
        Files.copy(store.pathOf("base"), store.pathOf("copy"))
        // The copy still declares id base inside a file named copy, so it is refused.
        assertEquals("Invalid reference manifest", refusal { store.load("copy", 10) })
        // The listing comes from file names, so the invalid copy still appears.
        assertEquals(listOf("base", "copy"), store.listIds())
        assertEquals(manifest, store.load("base", 10))
        // A bound of 0 rejects this one-entry manifest, while 10 accepts it.
        assertEquals("Invalid reference manifest", refusal { store.load("base", 0) })
    }

    @Test
    fun `a player history keeps its 50 newest entries and starts over after an unreadable file`() {
        val store = PlayerHistoryStore(dir)
        val uuid = UUID.randomUUID()
        fun entry(at: Int) = HistoryEntry("$at", true, "conforme", "base", null, null, null, emptyList())
        // 51 appends number the entries 0 to 50. The oldest is dropped, leaving 1 as the first
        // entry and 50 as the last, with 50 entries in all.
        repeat(51) { store.append(uuid, "bob", entry(it)) }
        val history = store.load(uuid)!!
        assertEquals(listOf("bob", "1", "50", "50"), listOf(history.name, history.entries.first().at, history.entries.last().at, "${history.entries.size}"))
        Files.writeString(dir.resolve("$uuid.json"), "{")
        // An unreadable file loads as null rather than failing.
        assertNull(store.load(uuid))
        // The append after the corrupt file starts a new history with one entry, and a null name
        // is accepted.
        assertEquals(1, store.append(uuid, null, entry(0)).entries.size)
    }

    @Test
    fun `a diff tells renames from modifications and caps its lines`() {
        // Same hash under a new path (a to a2) is a rename. Same mod id with a new hash (b to b-2)
        // and same path with a new hash (f) are modifications. c has no counterpart, and e is new.
        val before = report(entry("mods/a.jar", 'a'), entry("mods/b.jar", 'b', "bb"), entry("mods/c.jar", 'c'), entry("mods/f.jar", 'f'))
        val after = report(entry("mods/a2.jar", 'a'), entry("mods/b-2.jar", 'd', "bb"), entry("mods/e.jar", 'e'), entry("mods/f.jar", '0'))
        val diff = ReferenceDiff.diff(before, after)
        assertEquals(listOf("mods/a.jar" to "mods/a2.jar"), diff.renamed.map { it.first.path to it.second.path })
        assertEquals(listOf("mods/b.jar" to "mods/b-2.jar", "mods/f.jar" to "mods/f.jar"), diff.modified.map { it.first.path to it.second.path })
        assertEquals(listOf("mods/e.jar"), diff.added.map { it.path })
        assertEquals(listOf("mods/c.jar"), diff.missing.map { it.path })
        assertEquals(
            listOf("1 ajout(s), 1 retrait(s), 2 modification(s), 1 renommage(s).", "+ mods/e.jar", "- mods/c.jar", "... 3 ligne(s) de plus."),
            diff.render(2).lines(),
        )
        assertEquals("Aucune différence.", ReferenceDiff.diff(before, before).render())
    }
}
