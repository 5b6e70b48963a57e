/*
 * Serializable holder for a list of LoadedMod entries; a missing mods field decodes as an empty
 * list.
 */
package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

@Serializable
data class PreLaunchSnapshot(
    val mods: List<LoadedMod> = emptyList()
)
