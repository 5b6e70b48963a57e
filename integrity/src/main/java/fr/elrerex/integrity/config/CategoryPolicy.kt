package fr.elrerex.integrity.config

import kotlinx.serialization.Serializable

/**
 * Per-category policy. Setting a flag to `true` relaxes that category.
 * [ignore] is a master switch that overrides the other flags and permits
 * every deviation kind.
 */
@Serializable
data class CategoryPolicy(
    val ignore: Boolean = false,
    val allowAdded: Boolean = false,
    val allowMissing: Boolean = false,
    val allowModified: Boolean = false,
) {
    /** True when a deviation of [kind] is permitted under this category. */
    fun allows(kind: DeviationKind): Boolean =
        ignore || when (kind) {
            // No else branch, so this when must cover every DeviationKind; adding a kind stops
            // compiling until it is mapped here. Defaults deny everything.
            DeviationKind.ADDED -> allowAdded
            DeviationKind.MISSING -> allowMissing
            DeviationKind.MODIFIED -> allowModified
        }
}
