/*
 * Serializable marker telling a file element apart from a directory element.
 */
package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

@Serializable
enum class ElementKind {
    FILE,
    DIRECTORY
}
