package fr.elrerex.integrity.validation

import fr.elrerex.integrity.config.ComplianceRule
import fr.elrerex.integrity.config.ConfigValidation
import fr.elrerex.integrity.config.DeviationKind
import fr.elrerex.integrity.config.RuleAction
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.ValidationResult
import fr.elrerex.integrity.model.Violation
import java.util.UUID

/** Valide les deux inventaires en appliquant les règles typées et la policy catégorielle. */
class InventoryValidator(
    private val config: ServerConfig,
    private val checker: ServerInfo = ServerInfo.defaultInfo()
) {
    /**
     * Pairs a rule with its path glob compiled once; pattern is null when the rule has no path, so
     * any path matches.
     */
    private class Matcher(val rule: ComplianceRule, val pattern: Regex?) {
        /**
         * Player UUIDs compare case-insensitively against the text form; null modId or playerUuid
         * acts as a wildcard.
         */
        fun appliesTo(entry: InventoryEntry, kind: DeviationKind, player: UUID): Boolean =
            rule.category == entry.category &&
                kind in rule.deviations &&
                (rule.playerUuid == null || rule.playerUuid.equals(player.toString(), true)) &&
                (pattern == null || pattern.matches(entry.path)) &&
                (rule.modId == null || rule.modId == entry.modId)

        // Une règle sans mod ni chemin exact vaut moins ; un joueur ciblé départage à score égal.
        fun specificity(): Int = (if (rule.modId == null && (rule.path == null || rule.path.contains('*'))) (rule.path?.let { path -> 100 + path.count { it != '*' } } ?: 0) else 10_000) * 2 + if (rule.playerUuid != null) 1 else 0
    }

    /**
     * Globs compile once per validator, so rules changed in config later are not seen by this
     * instance.
     */
    private val matchers = config.rules.map { Matcher(it, it.path?.let(::globToRegex)) }

    fun validate(
        serverReport: InventoryReport,
        clientReport: InventoryReport,
        playerUuid: UUID,
        handshakeMac: ByteArray? = null
    ): ValidationResult {
        val invalidReports = ConfigValidation.problems(config).map { "Configuration invalide : ${it.first}." } +
            ReportChecks.findProblems(serverReport, config.maxElements) +
            ReportChecks.findProblems(clientReport, config.maxElements)
        // Any configuration or report problem stops the comparison. Only these messages are
        // returned, with duplicates removed.
        if (invalidReports.isNotEmpty()) return ValidationResult(messages = invalidReports.distinct())

        val messages = mutableListOf<String>()
        if (config.requireSameMinecraft && serverReport.pack.minecraftVersion != clientReport.pack.minecraftVersion) {
            messages += "Minecraft ${serverReport.pack.minecraftVersion} est requis ; le client déclare ${clientReport.pack.minecraftVersion}."
        }
        if (config.requireSameModpack && (serverReport.pack.id != clientReport.pack.id || serverReport.pack.version != clientReport.pack.version)) {
            messages += "Le modpack ${serverReport.pack.id} ${serverReport.pack.version} est requis."
        }
        messages += HandshakeValidator.validate(serverReport, clientReport, config, checker, handshakeMac)
        val left = serverReport.entries.toMutableList()
        val right = clientReport.entries.toMutableList()
        val violations = mutableListOf<Violation>()
        val problems = mutableListOf<String>()
        val exact = right.listIterator()
        while (exact.hasNext()) {
            val actual = exact.next()
            // Path is not part of the identity, so identical content at another path counts as a
            // move. Duplicates pair one at a time, first match first.
            val index = left.indexOfFirst { it.isSameEntry(actual) }
            if (index < 0) continue
            val expected = left.removeAt(index)
            if (expected.path != actual.path) {
                // A move is judged only by rules that name a path. With none, the move is
                // tolerated and neither side is reported.
                listOf(expected to DeviationKind.MISSING, actual to DeviationKind.ADDED).forEach { (entry, deviation) ->
                    val pathMatchers = matchers.filter { it.rule.path != null && it.appliesTo(entry, deviation, playerUuid) }
                    if (pathMatchers.isNotEmpty() && !evaluate(entry, deviation, playerUuid, problems, pathMatchers)) violations += Violation(entry.category, entry.path, deviation)
                }
            }
            // Paired client entries leave the list so the later passes never count them as added
            // or modified.
            exact.remove()
        }
        right.forEach { actual ->
            val sourceIndex = left.indexOfFirst { it.category == actual.category && ((actual.modId != null && actual.modId == it.modId) || actual.path == it.path) }
            // Pairing by mod id or by path makes this a modification. Removing the server entry
            // stops it pairing twice or showing as missing.
            val deviation = if (sourceIndex >= 0) DeviationKind.MODIFIED.also { left.removeAt(sourceIndex) } else DeviationKind.ADDED
            if (!evaluate(actual, deviation, playerUuid, problems)) violations += Violation(actual.category, actual.path, deviation)
        }
        // Server entries still unpaired after both passes are missing on the client.
        left.forEach { expected ->
            if (!evaluate(expected, DeviationKind.MISSING, playerUuid, problems)) violations += Violation(expected.category, expected.path, DeviationKind.MISSING)
        }
        return ValidationResult(violations, messages + problems.distinct())
    }

    /**
     * Path is deliberately left out; content, size, kind and mod identity must all match.
     */
    private fun InventoryEntry.isSameEntry(other: InventoryEntry): Boolean = category == other.category && kind == other.kind && sha256 == other.sha256 && size == other.size && modId == other.modId && modVersion == other.modVersion

    /** Évalue précisément la règle la mieux spécifiée ; les conflits au même niveau sont rejetés. */
    private fun evaluate(
        entry: InventoryEntry,
        kind: DeviationKind,
        player: UUID,
        problems: MutableList<String>,
        applicableMatchers: List<Matcher> = matchers
    ): Boolean {
        val applicable = applicableMatchers.filter { it.appliesTo(entry, kind, player) }
        // With no matching rule, the category policy decides. getValue throws if the category has
        // no policy.
        if (applicable.isEmpty()) return config.policies.getValue(entry.category).allows(kind)
        val bestScore = applicable.maxOf(Matcher::specificity)
        val bestRules = applicable.filter { it.specificity() == bestScore }
        val effects = bestRules.map { it.rule.action != RuleAction.DENY }.toSet()
        // Allow and deny at the same top score are a conflict. It is refused and a message is
        // recorded.
        if (effects.size != 1) {
            problems += "Règles contradictoires pour ${entry.path}."
            return false
        }
        return effects.single()
    }

    /** Convertit un motif glob en expression régulière bornée, `*` restant dans un segment. */
    private fun globToRegex(glob: String): Regex {
        val builder = StringBuilder("^")
        var index = 0
        while (index < glob.length) {
            when {
                glob.startsWith("**/", index) -> {
                    builder.append("(?:.*/)?")
                    index += 3
                }
                glob.startsWith("**", index) -> {
                    builder.append(".*")
                    index += 2
                }
                glob[index] == '*' -> {
                    // A single star never crosses a '/', unlike "**".
                    builder.append("[^/]*")
                    index++
                }
                else -> {
                    // Every other character is escaped, so '.' and '?' stay literal.
                    builder.append(Regex.escape(glob[index].toString()))
                    index++
                }
            }
        }
        return Regex(builder.append('$').toString())
    }
}
