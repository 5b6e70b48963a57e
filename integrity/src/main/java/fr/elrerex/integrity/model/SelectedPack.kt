package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/** Pack sélectionné et sa source. */
@Serializable
data class SelectedPack(val id: String, val source: String)
