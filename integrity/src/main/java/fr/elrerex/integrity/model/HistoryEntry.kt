package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/** Un contrôle noté dans l'historique d'un joueur. */
@Serializable
data class HistoryEntry(
    val at: String,
    val accepted: Boolean,
    val summary: String,
    val referenceId: String,
    val integrityVersion: String?,
    val loaderVersion: String?,
    val minecraftVersion: String?,
    val channels: List<String>,
)
