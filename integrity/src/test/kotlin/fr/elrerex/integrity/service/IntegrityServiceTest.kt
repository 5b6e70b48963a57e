package fr.elrerex.integrity.service

import fr.elrerex.integrity.GAME
import fr.elrerex.integrity.PACK
import fr.elrerex.integrity.config.DeviationKind
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.expectations.ServerExpectations
import fr.elrerex.integrity.modJar
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.Violation
import fr.elrerex.integrity.runtime
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Drives the IntegrityService facade over a real directory. A scan becomes the reference, a report
 * carrying runtime() is validated against it, then a file is added and a scan limited to MODS is
 * validated and diffed, each showing exactly the added file.
 */
class IntegrityServiceTest {
    @Test
    fun `scan, validate and diff an installation`(@TempDir dir: Path) {
        modJar(dir.resolve("mods/extra.jar"), "extra", "1.0")
        val reference = IntegrityService.scan(dir, PACK)
        // The expected client jar SHA-1 and Integrity version match the defaults of runtime().
        val info = ServerExpectations(GAME, "1".repeat(40), "2.0.0")
        // The reference validated against itself plus a runtime report is accepted.
        assertTrue(IntegrityService.validate(reference, reference.copy(runtime = runtime()), ServerConfig(), UUID.randomUUID(), info).accepted)
        Files.writeString(dir.resolve("mods/new.txt"), "x")
        val changed = IntegrityService.scan(dir, PACK, categories = setOf(Category.MODS))
        val result = IntegrityService.validate(reference, changed.copy(runtime = runtime()), ServerConfig(), UUID.randomUUID(), info)
        // The only violation is the added file, in category MODS, of kind ADDED.
        assertEquals(listOf(Violation(Category.MODS, "mods/new.txt", DeviationKind.ADDED)), result.violations)
        assertEquals(listOf("mods/new.txt"), IntegrityService.diff(reference, changed).added.map { it.path })
    }
}
