package fr.elrerex.integrity.server

import fr.elrerex.integrity.config.IntegrityStores
import fr.elrerex.integrity.model.HistoryEntry
import fr.elrerex.integrity.model.PlayerHistory
import fr.elrerex.storify.utils.AtomicFiles
import org.slf4j.LoggerFactory
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class PlayerHistoryStore(private val directory: Path) {
    @Synchronized
    fun append(
        uuid: UUID,
        name: String?,
        entry: HistoryEntry,
    ): PlayerHistory {
        // Reading and writing both happen under this store's lock, so concurrent appends cannot
        // lose entries.
        val previous = load(uuid)
        // A null name keeps the previous one; only the newest 50 entries survive, so 50 stored
        // plus one drops the oldest.
        val updated =
            PlayerHistory(
                player = uuid.toString(),
                name = name ?: previous?.name,
                entries = (previous?.entries.orEmpty() + entry).takeLast(MAX_ENTRIES),
            )
        Files.createDirectories(directory)
        // The directory is created first, then the whole history is rewritten through AtomicFiles.
        AtomicFiles.write(resolveFile(uuid)) { write(updated, it) }
        return updated
    }

    @Synchronized
    fun load(uuid: UUID): PlayerHistory? {
        val file = resolveFile(uuid)
        if (!Files.isRegularFile(file)) {
            return null
        }
        return try {
            IntegrityStores.json.decodeFromString<PlayerHistory>(Files.readString(file, StandardCharsets.UTF_8))
        } catch (exception: Exception) {
            // Un fichier illisible est ignore : l'historique repart de zero.
            LOGGER.warn("Unreadable control history {}; it starts over", file, exception)
            // Any read or parse failure returns null, so the next append replaces the file with a
            // fresh history.
            null
        }
    }

    private fun resolveFile(uuid: UUID): Path = directory.resolve("$uuid.json")

    private fun write(history: PlayerHistory, path: Path) {
        Files.writeString(
            path,
            IntegrityStores.json.encodeToString(history) + "\n",
            StandardCharsets.UTF_8,
        )
    }

    companion object {
        const val DIRECTORY_NAME = "config/integrity/history"

        const val MAX_ENTRIES = 50

        private val LOGGER = LoggerFactory.getLogger("integrity")
    }
}
