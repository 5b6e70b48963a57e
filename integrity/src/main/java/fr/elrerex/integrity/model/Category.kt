/*
 * Lists the three content categories, each serialized under the same name as the directory it
 * holds.
 */
package fr.elrerex.integrity.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Category(val directory: String) {
    @SerialName("mods") MODS("mods"),
    @SerialName("resourcepacks") RESOURCEPACKS("resourcepacks"),
    @SerialName("shaderpacks") SHADERPACKS("shaderpacks")
}
