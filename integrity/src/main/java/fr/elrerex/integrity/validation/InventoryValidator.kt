package fr.elrerex.integrity.validation

import fr.elrerex.integrity.config.ComplianceRule
import fr.elrerex.integrity.config.ConfigValidation
import fr.elrerex.integrity.config.DeviationKind
import fr.elrerex.integrity.config.RuleAction
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.expectations.ServerExpectations
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.LoadedMod
import fr.elrerex.integrity.model.OriginKind
import fr.elrerex.integrity.model.RuntimeBounds.MAX_ARGUMENTS
import fr.elrerex.integrity.model.RuntimeBounds.MAX_GAME_JARS
import fr.elrerex.integrity.model.RuntimeBounds.MAX_MIXIN_CONFIGS
import fr.elrerex.integrity.model.RuntimeBounds.MAX_MODS
import fr.elrerex.integrity.model.RuntimeBounds.MAX_NAME
import fr.elrerex.integrity.model.RuntimeBounds.MAX_PACKS
import fr.elrerex.integrity.model.RuntimeBounds.MAX_PATHS
import fr.elrerex.integrity.model.RuntimeBounds.MAX_PROPERTIES
import fr.elrerex.integrity.model.RuntimeBounds.MAX_REFERENCES
import fr.elrerex.integrity.model.RuntimeBounds.MAX_STRING
import fr.elrerex.integrity.model.RuntimeBounds.MAX_TARGETS
import fr.elrerex.integrity.model.RuntimeReport
import fr.elrerex.integrity.model.ValidationResult
import fr.elrerex.integrity.model.Violation
import java.util.UUID

/** Valide les deux inventaires en appliquant les règles typées et la policy catégorielle. */
class InventoryValidator(
    private val config: ServerConfig,
    private val expectations: ServerExpectations = ServerExpectations.defaultCached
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
        hmacKey: ByteArray? = null
    ): ValidationResult {
        val invalidReports = ConfigValidation.problems(config).map { "Configuration invalide : ${it.first}." } +
            findProblems(serverReport, config.maxElements) +
            findProblems(clientReport, config.maxElements)
        // Any configuration or report problem stops the comparison. Only these messages are
        // returned, with duplicates removed.
        if (invalidReports.isNotEmpty()) return ValidationResult(problems = invalidReports.distinct())

        val messages = mutableListOf<String>()
        if (config.requireSameMinecraft && serverReport.pack.minecraftVersion != clientReport.pack.minecraftVersion) {
            messages += "Minecraft ${serverReport.pack.minecraftVersion} est requis ; le client déclare ${clientReport.pack.minecraftVersion}."
        }
        if (config.requireSameModpack && (serverReport.pack.id != clientReport.pack.id || serverReport.pack.version != clientReport.pack.version)) {
            messages += "Le modpack ${serverReport.pack.id} ${serverReport.pack.version} est requis."
        }
        messages += HandshakeValidator.validate(serverReport, clientReport, config, expectations, hmacKey)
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

    companion object {
        private val sha256Pattern = Regex("[a-f0-9]{64}")
        private val sha1Pattern = Regex("[a-f0-9]{40}")
        private val modIdPattern = Regex("[a-z][a-z0-9_-]{1,63}")

        /** Returns one message per problem found in the report; an empty list means the report is well-formed. */
        fun findProblems(report: InventoryReport, maxEntries: Int): List<String> {
            val problems = mutableListOf<String>()
            // Every check runs even after a failure, so the caller receives all problems at once.
            if (report.schemaVersion != 1) problems += "Format d'inventaire incompatible."
            if (report.error != null) {
                problems += "Le client n'a pas pu terminer la vérification ; son journal latest.log donne la cause."
            }
            val pack = report.pack
            if (listOf(pack.id, pack.version, pack.minecraftVersion).any { it.isBlank() || it.isInvalidText(128) }) {
                problems += "Identité du modpack invalide."
            }
            if (report.entries.size > maxEntries) problems += "L'inventaire dépasse la limite d'éléments."
            // Two entries with the same path make the size of the path set smaller than the entry
            // count.
            if (report.entries.map { it.path }.toSet().size != report.entries.size) {
                problems += "L'inventaire contient des chemins en double."
            }
            // Entries without a mod id are skipped, so any number of plain files may coexist while
            // each mod id must appear once.
            if (report.entries.mapNotNull { it.modId }.toSet().size != report.entries.mapNotNull { it.modId }.size) {
                problems += "L'inventaire contient des identifiants de mods en double."
            }
            if (report.entries.any { !entryValid(it) }) problems += "L'inventaire contient un élément invalide."
            report.runtime?.let { runtime ->
                if (runtimeReportInvalid(runtime)) problems += "Le relevé d'exécution est invalide."
            }
            return problems
        }

        private fun entryValid(entry: InventoryEntry): Boolean {
            val path = entry.path
            if (path.length > 512 || !path.startsWith("${entry.category.directory}/")) return false
            // Splitting on '/' exposes empty, "." and ".." segments, so "mods//a.jar", "mods/./a.jar"
            // and "mods/../x" are all rejected; the prefix check alone would let them escape the
            // category directory.
            if (path.split('/').any { it.isEmpty() || it == ".." || it == "." }) return false
            // Backslashes and colons are refused so a path cannot switch separator style or name a
            // drive.
            if (path.any { it.isISOControl() || it == '\\' || it == ':' }) return false
            if (!sha256Pattern.matches(entry.sha256) || entry.size < 0) return false
            // A mod id is accepted only on entries in the mods category, and must be lowercase, start
            // with a letter and be 2 to 64 characters long.
            if (entry.modId?.let { !modIdPattern.matches(it) || entry.category != Category.MODS } == true) return false
            if (entry.modVersion?.let { it.isBlank() || it.isInvalidText(128) } == true) return false
            // A mod id and a mod version are either both present or both absent.
            return (entry.modId == null) == (entry.modVersion == null)
        }

        private fun runtimeReportInvalid(runtime: RuntimeReport): Boolean {
            if (runtime.integrityVersion.isBlank() || runtime.integrityVersion.isInvalidText(MAX_NAME) ||
                runtime.loaderVersion.isInvalidText(MAX_NAME)) return true
            if (runtime.minecraftVersion.isBlank() || runtime.minecraftVersion.isInvalidText(MAX_NAME)) return true
            if (runtime.jvmArguments.size > MAX_ARGUMENTS || runtime.jvmArguments.any { it.isInvalidText(MAX_STRING) }) return true
            if (runtime.fabricProperties.size > MAX_PROPERTIES || runtime.fabricProperties.any { (key, value) ->
                    !key.startsWith("fabric.") || key.isInvalidText(MAX_NAME) || value.isInvalidText(MAX_STRING)
                }) return true
            if (runtime.gameJars.size > MAX_GAME_JARS || runtime.gameJars.any {
                    !sha1Pattern.matches(it.sha1) || it.size < 0 || it.path.isInvalidText(MAX_STRING)
                }) return true
            if (modsInvalid(runtime.mods)) return true
            if (runtime.selectedPacks.size > MAX_PACKS || runtime.selectedPacks.any {
                    it.id.isInvalidText(MAX_NAME) || it.source.isInvalidText(MAX_NAME)
                }) return true
            if (runtime.resourcePackDirectory.isInvalidText(MAX_STRING) ||
                runtime.references.size > MAX_REFERENCES
            ) return true
            if (runtime.references.any { !modIdPattern.matches(it.modId) || it.entry.isInvalidText(MAX_STRING) }) return true
            if (runtime.mixinConfigs.size > MAX_MIXIN_CONFIGS) return true
            // Targets are capped in total as well as per config, so 2,000 configs cannot each carry an
            // unbounded list.
            if (runtime.mixinConfigs.sumOf { it.targets.size } > MAX_TARGETS) return true
            if (runtime.mixinConfigs.any { !modIdPattern.matches(it.modId) || it.name.isInvalidText(MAX_NAME) ||
                    it.targets.any { target -> target.isInvalidText(MAX_NAME) } }
            ) return true
            if (runtime.integrityJarHmac?.let { !sha256Pattern.matches(it) } == true) return true
            // A missing pre-launch section is valid; only a present one is checked.
            return runtime.preLaunch?.let { modsInvalid(it.mods) } == true
        }

        /** True when the text is longer than [maxCharacters] or contains a control character. */
        private fun String.isInvalidText(maxCharacters: Int): Boolean =
            length > maxCharacters || any { it.isISOControl() }

        private fun modsInvalid(mods: List<LoadedMod>): Boolean {
            if (mods.size > MAX_MODS || mods.map { it.id }.toSet().size != mods.size) return true
            return mods.any {
                !modIdPattern.matches(it.id) || it.version.isBlank() || it.version.isInvalidText(MAX_NAME) ||
                    it.paths.size > MAX_PATHS || it.paths.any { path -> path.isInvalidText(MAX_STRING) } ||
                    it.parent?.let(modIdPattern::matches) == false ||
                    (it.origin == OriginKind.NESTED) != (it.parent != null) ||
                    (it.origin != OriginKind.PATH && it.paths.isNotEmpty())
            }
        }
    }
}
