/*
 * Kinds of file difference a rule can match: added, missing or modified.
 */
package fr.elrerex.integrity.config

import kotlinx.serialization.Serializable

@Serializable
enum class DeviationKind {
    ADDED,
    MISSING,
    MODIFIED,
}
