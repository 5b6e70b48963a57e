/*
 * Holds an integrity check's outcome as structured violations plus free-text problems, and builds
 * a short French report for the player, listing problems first.
 */
package fr.elrerex.integrity.model

import fr.elrerex.integrity.config.DeviationKind

data class ValidationResult(
    val violations: List<Violation> = emptyList(),
    val problems: List<String> = emptyList()
) {
    val accepted: Boolean
        get() = violations.isEmpty() && problems.isEmpty()

    fun playerMessage(): String {
        val visibleProblems = problems.take(3)
        val visibleViolations = violations.take(5).map {
            // The when has no else branch, so each DeviationKind needs its own label here.
            val reason = when (it.kind) {
                DeviationKind.MISSING -> "élément manquant"
                DeviationKind.ADDED -> "ajout non autorisé"
                DeviationKind.MODIFIED -> "contenu modifié"
            }
            "${it.path} : $reason"
        }
        val visible = visibleProblems + visibleViolations
        // The hint appears only when items were cut: 4 problems and 2 violations show 3 plus 2 of
        // 6.
        val suffix = if (problems.size + violations.size > visible.size) {
            "\nConsulte l'administrateur pour le détail."
        } else ""
        return "Integrity : installation non conforme.\n${visible.joinToString("\n")}$suffix"
    }
}
