package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/**
 * A mixin config belonging to a mod, with the mixin class targets it declares.
 *
 * @property modId owning mod id.
 * @property name the mixin config name.
 * @property targets mixin target classes.
 */
@Serializable
data class MixinConfigReport(
    val modId: String,
    val name: String,
    val targets: List<String> = emptyList(),
)
