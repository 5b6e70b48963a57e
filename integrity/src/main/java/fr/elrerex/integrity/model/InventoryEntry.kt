/*
 * Holds one serializable inventory record that ties a categorized path to its hash and size.
 */
package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from serialized input; kind then becomes FILE and the mod fields
 * null.
 */
@Serializable
data class InventoryEntry(
    val category: Category,
    val path: String,
    val sha256: String,
    val size: Long,
    val kind: ElementKind = ElementKind.FILE,
    val modId: String? = null,
    val modVersion: String? = null,
)
