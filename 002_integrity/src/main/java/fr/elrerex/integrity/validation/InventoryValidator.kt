package fr.elrerex.integrity.validation

import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.LoadedMod
import fr.elrerex.integrity.model.OriginKind
import fr.elrerex.integrity.model.RuntimeReport

object InventoryValidator {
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
        if (runtime.integrityVersion.isBlank() || runtime.integrityVersion.isInvalidText(512) ||
            runtime.loaderVersion.isInvalidText(512)) return true
        if (runtime.minecraftVersion.isBlank() || runtime.minecraftVersion.isInvalidText(512)) return true
        if (runtime.jvmArguments.size > 512 || runtime.jvmArguments.any { it.isInvalidText(4_096) }) return true
        if (runtime.fabricProperties.size > 64 || runtime.fabricProperties.any { (key, value) ->
                !key.startsWith("fabric.") || key.isInvalidText(512) || value.isInvalidText(4_096)
            }) return true
        if (runtime.gameJars.size > 8 || runtime.gameJars.any {
                !sha1Pattern.matches(it.sha1) || it.size < 0 || it.path.isInvalidText(4_096)
            }) return true
        if (modsInvalid(runtime.mods)) return true
        if (runtime.selectedPacks.size > 512 || runtime.selectedPacks.any {
                it.id.isInvalidText(512) || it.source.isInvalidText(512)
            }) return true
        if (runtime.resourcePackDirectory.isInvalidText(4_096) ||
            runtime.references.size > 64
        ) return true
        if (runtime.references.any { !modIdPattern.matches(it.modId) || it.entry.isInvalidText(4_096) }) return true
        if (runtime.mixinConfigs.size > 2_000) return true
        // Targets are capped in total as well as per config, so 2,000 configs cannot each carry an
        // unbounded list.
        if (runtime.mixinConfigs.sumOf { it.targets.size } > 50_000) return true
        if (runtime.mixinConfigs.any { !modIdPattern.matches(it.modId) || it.name.isInvalidText(512) ||
                it.targets.any { target -> target.isInvalidText(512) } }
        ) return true
        if (runtime.integrityJarHmac?.let { !sha256Pattern.matches(it) } == true) return true
        // A missing pre-launch section is valid; only a present one is checked.
        return runtime.preLaunch?.let { modsInvalid(it.mods) } == true
    }

    /** True when the text is longer than [maxCharacters] or contains a control character. */
    private fun String.isInvalidText(maxCharacters: Int): Boolean =
        length > maxCharacters || any { it.isISOControl() }

    private fun modsInvalid(mods: List<LoadedMod>): Boolean {
        if (mods.size > 2_000 || mods.map { it.id }.toSet().size != mods.size) return true
        return mods.any {
            !modIdPattern.matches(it.id) || it.version.isBlank() || it.version.isInvalidText(512) ||
                it.paths.size > 32 || it.paths.any { path -> path.isInvalidText(4_096) } ||
                it.parent?.let(modIdPattern::matches) == false ||
                (it.origin == OriginKind.NESTED) != (it.parent != null) ||
                (it.origin != OriginKind.PATH && it.paths.isNotEmpty())
        }
    }
}
