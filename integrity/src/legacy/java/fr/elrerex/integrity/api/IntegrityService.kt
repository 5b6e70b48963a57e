/*
 * Gives stateless entry points for integrity checks: scanning a directory into an InventoryReport,
 * validating a current report against a reference, and diffing two reports. Each call builds its
 * worker anew, so only a caller-supplied FileHashCache carries over between scans.
 */
package fr.elrerex.integrity.api

import fr.elrerex.integrity.validation.ValidationComparer
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.inventory.FileHashCache
import fr.elrerex.integrity.inventory.InventoryScanner
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.PackIdentity
import fr.elrerex.integrity.model.ValidationResult
import fr.elrerex.integrity.reference.ReferenceDiff
import java.nio.file.Path
import java.util.UUID

object IntegrityService {
    /**
     * Limits come from config.maxElements and config.maxScanBytes; omitted arguments mean every
     * Category and no cache.
     */
    fun scan(
        path: Path,
        identity: PackIdentity,
        config: ServerConfig = ServerConfig(),
        categories: Set<Category> = Category.entries.toSet(),
        cache: FileHashCache? = null,
        progress: ((Int, Int) -> Unit)? = null,
    ): InventoryReport = InventoryScanner(config.maxElements, config.maxScanBytes, cache)
        .scan(path, identity, categories, progress)

    fun compare(reference: InventoryReport, current: InventoryReport, config: ServerConfig, sessionId: UUID): ValidationResult =
        ValidationComparer(config).compare(reference, current, sessionId)

    /**
     * Unlike compare, this needs no config or session id.
     */
    fun diff(reference: InventoryReport, current: InventoryReport): ReferenceDiff = ReferenceDiff.compare(reference, current)
}
