package fr.elrerex.integrity.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Rapport d'inventaire : le pack inventorié, ses entrées, ou une erreur.
 */
@Serializable
data class InventoryReport(
    val pack: PackIdentity,
    val entries: List<InventoryEntry> = emptyList(),
    /** Non nul uniquement si l'inventaire a échoué. */
    val error: String? = null,
    /** Version du schéma. */
    val schemaVersion: Int = 1,
    /**
     * État du runtime capturé avec l'inventaire. Absent si la capture n'a pas eu lieu ;
     * dans ce cas il n'est pas encodé.
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val runtime: RuntimeReport? = null,
)
