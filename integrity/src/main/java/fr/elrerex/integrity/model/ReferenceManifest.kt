package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/** Manifeste de référence associé à un rapport d'inventaire. */
@Serializable
data class ReferenceManifest(
    val id: String,
    val generatedAt: String,
    val report: InventoryReport,
    val schemaVersion: Int = 1,
)
