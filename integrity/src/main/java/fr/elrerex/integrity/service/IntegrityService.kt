package fr.elrerex.integrity.service

import fr.elrerex.integrity.cache.InventoryScanner
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.diff.ReferenceDiff
import fr.elrerex.integrity.expectations.ServerExpectations
import fr.elrerex.integrity.inventory.FileHashCache
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.PackIdentity
import fr.elrerex.integrity.model.ValidationResult
import fr.elrerex.integrity.validation.InventoryValidator
import java.nio.file.Path
import java.util.UUID

/**
 * Entry point that only wires configuration into the scanner, validator and diff; each call builds
 * a fresh scanner or validator, so nothing is kept between calls except through the cache passed
 * in.
 */
object IntegrityService {
    /**
     * Scan limits come from config.maxElements and config.maxScanBytes; by default every category
     * is scanned and no hash cache is used.
     */
    fun scan(
        path: Path,
        identity: PackIdentity,
        config: ServerConfig = ServerConfig(),
        categories: Set<Category> = Category.entries.toSet(),
        cache: FileHashCache? = null,
        onProgress: ((Int, Int) -> Unit)? = null
    ): InventoryReport = InventoryScanner(
        maxEntries = config.maxElements,
        maxBytes = config.maxScanBytes,
        cache = cache
    ).scan(path, identity, categories, onProgress)

    /**
     * The validator is built per call from config and serverInfo; hmacKey defaults to null.
     */
    fun validate(
        reference: InventoryReport,
        client: InventoryReport,
        config: ServerConfig,
        playerUuid: UUID,
        serverInfo: ServerExpectations = ServerExpectations.defaultCached,
        hmacKey: ByteArray? = null
    ): ValidationResult = InventoryValidator(config, serverInfo).validate(reference, client, playerUuid, hmacKey)

    fun diff(before: InventoryReport, after: InventoryReport): ReferenceDiff = ReferenceDiff.diff(before, after)
}
