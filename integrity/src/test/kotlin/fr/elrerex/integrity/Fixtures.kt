/*
 * Shared test builders. PACK pins the pack identity to GAME. entry() derives an inventory entry's
 * category from its path prefix and fills its hash with one repeated character. runtime()
 * describes a client that loaded the mod extra from mods/extra.jar. Tests pair it with
 * entry("mods/extra.jar", modId = "extra") so that the loaded mod and the inventory agree.
 */
package fr.elrerex.integrity

import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.ElementKind
import fr.elrerex.integrity.model.GameJar
import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.LoadedMod
import fr.elrerex.integrity.model.OriginKind
import fr.elrerex.integrity.model.PackIdentity
import fr.elrerex.integrity.model.PreLaunchSnapshot
import fr.elrerex.integrity.model.RuntimeReport

const val GAME = "1.21.11"
val PACK = PackIdentity("pack", "1", GAME)

/**
 * Sixty-four copies of one character give a string as long as a hex SHA-256 digest, and a
 * different character gives a different hash.
 */
fun hash(c: Char) = c.toString().repeat(64)

/**
 * The category is the first one whose directory plus a slash prefixes the path, and first throws
 * when none does. The mod version is "1.0" only when a mod id is given.
 */
fun entry(path: String, c: Char = 'a', modId: String? = null, kind: ElementKind = ElementKind.FILE) = InventoryEntry(
    Category.entries.first { path.startsWith(it.directory + "/") }, path, hash(c), 10, kind, modId, modId?.let { "1.0" },
)

fun report(vararg entries: InventoryEntry, runtime: RuntimeReport? = null) = InventoryReport(PACK, entries.toList(), runtime = runtime)

/** A production client's runtime that loaded the mod `extra` from mods/extra.jar. */
fun runtime(gameSha1: String = "1".repeat(40)): RuntimeReport {
    // The pre-launch snapshot holds the same list, so the launch-time mod list and the current mod
    // list match.
    val mods = listOf(LoadedMod("extra", "1.0", OriginKind.PATH, listOf("mods/extra.jar")), LoadedMod("java", "25", OriginKind.UNKNOWN))
    return RuntimeReport(
        "2.0.0", 2, "0.18.4", GAME, false, listOf("-Xmx2G"), emptyMap(), listOf(GameJar("game.jar", gameSha1, 1)), mods,
        emptyList(), "resourcepacks", PreLaunchSnapshot(mods), emptyList(), emptyList(), null,
    )
}

/**
 * Writes a jar that holds only a fabric.mod.json with schema version 1 and the given id and
 * version, creating parent directories first.
 */
fun modJar(path: java.nio.file.Path, id: String, version: String) {
    java.nio.file.Files.createDirectories(path.parent)
    java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(path)).use {
        it.putNextEntry(java.util.zip.ZipEntry("fabric.mod.json"))
        it.write("""{"schemaVersion":1,"id":"$id","version":"$version"}""".toByteArray())
    }
}
