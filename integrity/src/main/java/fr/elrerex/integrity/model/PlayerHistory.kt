/*
 * Serializable record of HistoryEntry items keyed by a player string; when absent from the input,
 * name decodes as null, entries as empty and schemaVersion as 1.
 */
package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerHistory(
    val player: String,
    val name: String? = null,
    val entries: List<HistoryEntry> = emptyList(),
    val schemaVersion: Int = 1
)
