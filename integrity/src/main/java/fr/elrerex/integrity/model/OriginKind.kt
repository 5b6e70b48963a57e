package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/**
 * Where a bundled mod originally came from.
 */
@Serializable
enum class OriginKind {
    /**
     * Origin kind for a mod loaded from a path.
     */
    PATH,

    /**
     * Origin kind for a mod nested inside another.
     */
    NESTED,

    /**
     * Source unknown or not recognized.
     */
    UNKNOWN,
}
