/*
 * Keeps reference manifests as one JSON file per identifier, in a directory resolved against root.
 * create scans the .minecraft folder of a reference instance into a report, wraps it in a
 * timestamped manifest and passes it to save, which validates it, checks its size and writes it.
 * load reverses this: it bounds the file size before reading and revalidates the decoded content.
 * Every path goes through checkedPath, and neither create nor save replaces an existing file.
 */
package fr.elrerex.integrity.diff

import fr.elrerex.integrity.config.ConfigValidation
import fr.elrerex.integrity.config.IntegrityStores
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.model.ReferenceManifest
import fr.elrerex.integrity.service.IntegrityService
import fr.elrerex.integrity.validation.InventoryValidator
import fr.elrerex.storify.utils.AtomicFiles
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

class ReferenceStore(
    private val root: Path,
    referenceDir: String = REFERENCES_DIR,
) {
    private val referenceDir: Path = root.resolve(referenceDir)

    @Synchronized
    fun create(id: String, config: ServerConfig): ReferenceManifest {
        // This check runs before scanning, so a taken identifier fails without the cost of a scan;
        // save repeats the check.
        checkedPath(id).also { if (Files.exists(it)) throw IllegalArgumentException("Reference already exists; use a new identifier: $id") }
        // A relative referenceInstance is taken against root, so "ref" becomes root/ref, and
        // normalize removes any dot segments.
        val instance = Path.of(config.referenceInstance).let { if (it.isAbsolute) it else root.resolve(it) }.normalize()
        val minecraft = instance.resolve(".minecraft")
        require(Files.isDirectory(minecraft)) { "Reference instance must contain .minecraft: $instance" }
        val pack = IntegrityStores.pack(minecraft, false)
        val report = IntegrityService.scan(minecraft, pack, config)
        val manifest = ReferenceManifest(
            id = id,
            generatedAt = Instant.now().toString(),
            report = report,
        )
        return save(manifest, config.maxElements)
    }

    /**
     * Synchronized like create, so on one store the exists check and the write of one call cannot
     * interleave with another call.
     */
    @Synchronized
    fun save(manifest: ReferenceManifest, maxElements: Int = 10_000): ReferenceManifest {
        val path = checkedPath(manifest.id)
        if (Files.exists(path)) {
            throw IllegalArgumentException("Reference already exists; use a new identifier: ${manifest.id}")
        }
        val validSchema = manifest.schemaVersion == 1
        // The && short-circuits, so the validator runs only when the schema version is 1.
        val validReport = validSchema && InventoryValidator.findProblems(manifest.report, maxElements).isEmpty()
        require(validSchema && validReport) { "Invalid reference inventory" }
        val encoded = IntegrityStores.json.encodeToString(ReferenceManifest.serializer(), manifest) + "\n"
        // The limit counts UTF-8 bytes, including the trailing newline, not characters: 4 MiB is
        // 4,194,304 bytes.
        require(encoded.toByteArray(StandardCharsets.UTF_8).size <= MAX_SIZE_BYTES) {
            "Reference manifest is too large"
        }
        // Encoding and every check happen before this point, so a rejected manifest leaves nothing
        // on disk.
        Files.createDirectories(referenceDir)
        AtomicFiles.write(path) { target -> Files.writeString(target, encoded, StandardCharsets.UTF_8) }
        return manifest
    }

    fun load(id: String, maxElements: Int): ReferenceManifest {
        val path = checkedPath(id)
        require(Files.isRegularFile(path)) { "Reference not found: $id" }
        // The size is checked before reading, so an oversized file is rejected without being
        // loaded into memory.
        require(Files.size(path) <= MAX_SIZE_BYTES) { "Reference manifest is too large" }
        val manifest = IntegrityStores.json.decodeFromString(
            ReferenceManifest.serializer(),
            Files.readString(path, StandardCharsets.UTF_8),
        )
        // The stored id must match the file name, so a manifest renamed or copied under another
        // identifier is rejected.
        val valid = manifest.id == id &&
            manifest.schemaVersion == 1 &&
            InventoryValidator.findProblems(manifest.report, maxElements).isEmpty()
        require(valid) { "Invalid reference manifest" }
        return manifest
    }

    fun listIds(): List<String> {
        // A missing directory means no reference has been saved yet.
        if (!Files.isDirectory(referenceDir)) return emptyList()
        Files.list(referenceDir).use { entries ->
            return entries.filter { it.fileName.toString().endsWith(".json") }
                .map { it.fileName.toString().removeSuffix(".json") }
                .sorted()
                .toList()
        }
    }

    fun pathOf(id: String): Path = checkedPath(id)

    private fun checkedPath(id: String): Path {
        // The identifier is checked before it becomes part of a path.
        require(ConfigValidation.validReferenceId(id)) { "Invalid reference identifier: $id" }
        return referenceDir.resolve("$id.json")
    }

    companion object {
        const val REFERENCES_DIR = "config/integrity/references"
        const val EXPORT_DIR = "config/integrity/export"

        private const val MAX_SIZE_BYTES = 4L * 1024L * 1024L
    }
}
