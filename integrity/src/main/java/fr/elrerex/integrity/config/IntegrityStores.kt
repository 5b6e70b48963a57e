/*
 * Opens the persisted configuration stores through the storage library's StoreFactory. server
 * returns an open store for the JSON5 server configuration, checked by ConfigValidation. pack
 * reads integrity-modpack.json into a PackIdentity checked by PackIdentityValidator, closes the
 * store through use and returns only the data. Both paths take their StoreConfig from options.
 */
package fr.elrerex.integrity.config

import fr.elrerex.integrity.model.PackIdentity
import fr.elrerex.storify.Json5Format
import fr.elrerex.storify.JsonFormat
import fr.elrerex.storify.core.BaseStore
import fr.elrerex.storify.core.StoreConfig
import fr.elrerex.storify.core.StoreFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

object IntegrityStores {

    const val DEFAULT_PACK_ID = "mon-modpack"

    /**
     * Unknown keys are rejected rather than ignored, and default values are written out in full.
     */
    val json = Json {
        encodeDefaults = true
        prettyPrint = true
        ignoreUnknownKeys = false
    }

    fun server(path: Path): BaseStore<ServerConfig> =
        StoreFactory.openFromConstructor(
            type = ServerConfig::class,
            serializer = ServerConfig.serializer(),
            filePath = path.toString(),
            format = Json5Format(),
            options = options(),
            validator = ConfigValidation,
        )

    /**
     * When expected is true, the store is seeded from the bundled defaults/modpack.json resource.
     * When it is false, the file must already exist in the given directory.
     */
    fun pack(path: Path, expected: Boolean): PackIdentity {
        val file = path.resolve("integrity-modpack.json")
        // When expected is false and the file is absent, this throws IllegalArgumentException
        // before any store is opened.
        require(expected || Files.isRegularFile(file)) { "Missing integrity-modpack.json in $path" }
        return if (expected) {
            StoreFactory.openFromResource(
                type = PackIdentity::class,
                serializer = PackIdentity.serializer(),
                filePath = file.toString(),
                resourcePath = "defaults/modpack.json",
                format = JsonFormat(json),
                options = options(resetToDefaults = true),
                validator = PackIdentityValidator,
            ).use { it.data }
        } else {
            StoreFactory.openFromConstructor(
                type = PackIdentity::class,
                serializer = PackIdentity.serializer(),
                filePath = file.toString(),
                format = JsonFormat(json),
                options = options(resetToDefaults = true, requireExisting = false),
                validator = PackIdentityValidator,
            ).use { it.data }
        }
    }

    /**
     * Writes are not done in safe-write mode, and backups go under "integrity". By default the
     * file is not reset to defaults when created, and writing requires an existing file.
     */
    private fun options(resetToDefaults: Boolean = false, requireExisting: Boolean = true) =
        StoreConfig(
            autoCreate = true,
            safeWrite = false,
            resetToDefaultsOnCreate = resetToDefaults,
            readOnly = false,
            requireExistingFileForWrite = requireExisting,
            backupDirectory = "integrity",
        )
}
