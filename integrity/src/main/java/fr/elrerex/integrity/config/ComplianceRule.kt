package fr.elrerex.integrity.config

import fr.elrerex.integrity.model.Category
import kotlinx.serialization.Serializable

/**
 * Règle de conformité.
 *
 * - [category] + [action] : action appliquée à une catégorie, éventuellement limitée à un
 *   joueur via [playerUuid].
 * - [deviations] + [path] / [modId] : filtre sur le scope d'un écart.
 */
@Serializable
data class ComplianceRule(
    val category: Category,
    val path: String? = null,
    val modId: String? = null,
    val playerUuid: String? = null,
    val action: RuleAction = RuleAction.ALLOW,
    val deviations: Set<DeviationKind> = DeviationKind.entries.toSet(),
)
