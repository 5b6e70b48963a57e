/*
 * Groups shared numeric limits as const vals, inlined where used, one ceiling for each kind of
 * count or string length.
 */
package fr.elrerex.integrity.model

/** Limites partagées. */
object RuntimeBounds {
    const val MAX_ARGUMENTS = 512
    const val MAX_PROPERTIES = 64
    const val MAX_MODS = 2_000
    const val MAX_PATHS = 32
    const val MAX_GAME_JARS = 8
    const val MAX_PACKS = 512
    const val MAX_MIXIN_CONFIGS = 2_000
    const val MAX_TARGETS = 50_000
    const val MAX_REFERENCES = 64
    const val MAX_NAME = 512
    const val MAX_STRING = 4_096
}
