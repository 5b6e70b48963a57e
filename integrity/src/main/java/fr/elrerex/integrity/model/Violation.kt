/*
 * Records one integrity deviation: its category, affected path and deviation kind.
 */
package fr.elrerex.integrity.model

import fr.elrerex.integrity.config.DeviationKind

data class Violation(val category: Category, val path: String, val kind: DeviationKind)
