package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/**
 * Metadata about the modpack: its ID, version, and Minecraft target.
 */
@Serializable
data class PackIdentity(
    val id: String = "",
    val version: String = "",
    val minecraftVersion: String = "",
)
