/*
 * Serializable record of a jar's path, SHA-1 string and size.
 */
package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

@Serializable
data class GameJar(
    val path: String,
    val sha1: String,
    val size: Long
)
