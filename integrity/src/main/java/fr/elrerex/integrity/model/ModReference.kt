package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/**
 * Points at a bundled mod: which mod (by ID) and which entry to use.
 *
 * @property modId ID of the referenced mod.
 * @property entry the specific entry of that mod.
 */
@Serializable
data class ModReference(
    val modId: String,
    val entry: String,
)
