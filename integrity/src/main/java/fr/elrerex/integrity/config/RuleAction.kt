/*
 * Actions a rule can take. ConfigValidation only treats DENY as different when it looks for
 * conflicting rules.
 */
package fr.elrerex.integrity.config

import kotlinx.serialization.Serializable

@Serializable
enum class RuleAction {
    ALLOW,
    DENY,
    IGNORE,
}
