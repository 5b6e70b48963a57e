package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/**
 * A mod that is loaded, with its origin and the jar paths it came from.
 *
 * @property id mod id.
 * @property version resolved version.
 * @property origin loader kind.
 * @property paths physical jar paths.
 * @property parent id of the mod that nested this one, or null for a top-level mod.
 */
@Serializable
data class LoadedMod(
    val id: String,
    val version: String,
    val origin: OriginKind,
    val paths: List<String> = emptyList(),
    val parent: String? = null,
)
