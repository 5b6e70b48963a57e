/*
 * Compares two inventory reports and renders the differences as French text. compare first notes
 * changes to the pack's id, version and Minecraft version. It then pairs new entries with old ones
 * in two passes over a shrinking list of old entries, so each old entry is used at most once.
 * Entries left unpaired become missing or added. describe prints a count summary, then one line
 * per change, capped at maxLines.
 */
package fr.elrerex.integrity.reference

import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport

data class ReferenceDiff(
    val identityChanges: List<String>,
    val added: List<InventoryEntry>,
    val missing: List<InventoryEntry>,
    val modified: List<Pair<InventoryEntry, InventoryEntry>>,
    val renamed: List<Pair<InventoryEntry, InventoryEntry>>
) {
    /**
     * True only when all five lists are empty; describe returns early on it.
     */
    val unchanged: Boolean
        get() = identityChanges.isEmpty() && added.isEmpty() && missing.isEmpty() && modified.isEmpty() && renamed.isEmpty()

    fun describe(maxLines: Int = 40): String {
        if (unchanged) return "Aucune différence."
        val lines = buildList {
            addAll(identityChanges)
            added.forEach { add("+ ${it.path}") }
            missing.forEach { add("- ${it.path}") }
            modified.forEach { (old, new) -> add("~ ${new.path}${versionChange(old, new)}") }
            renamed.forEach { (old, new) -> add("> ${old.path} -> ${new.path}") }
        }
        val summary = "${added.size} ajout(s), ${missing.size} retrait(s), ${modified.size} modification(s), ${renamed.size} renommage(s)."
        // With 45 change lines and maxLines 40, the first 40 are kept and "... 5 ligne(s) de
        // plus." is appended; the summary line is not counted against the cap.
        val bounded = lines.take(maxLines).let { if (lines.size > maxLines) it + "... ${lines.size - maxLines} ligne(s) de plus." else it }
        return (listOf(summary) + bounded).joinToString("\n")
    }

    /**
     * Yields a suffix only when both versions are known and differ; a null on either side gives an
     * empty string.
     */
    private fun versionChange(old: InventoryEntry, new: InventoryEntry): String =
        if (old.modVersion != null && new.modVersion != null && old.modVersion != new.modVersion) " (${old.modVersion} -> ${new.modVersion})" else ""

    companion object {
        fun compare(oldReport: InventoryReport, newReport: InventoryReport): ReferenceDiff {
            val identityChanges = mutableListOf<String>()
            if (oldReport.pack.id != newReport.pack.id) identityChanges.add("identifiant du modpack : ${oldReport.pack.id} -> ${newReport.pack.id}")
            if (oldReport.pack.version != newReport.pack.version) identityChanges.add("version du modpack : ${oldReport.pack.version} -> ${newReport.pack.version}")
            if (oldReport.pack.minecraftVersion != newReport.pack.minecraftVersion) identityChanges.add("Minecraft : ${oldReport.pack.minecraftVersion} -> ${newReport.pack.minecraftVersion}")

            // First pass: identical content matches; a differing path counts as a rename.
            val remainingOld = oldReport.entries.toMutableList()
            val candidateNew = mutableListOf<InventoryEntry>()
            val renamed = mutableListOf<Pair<InventoryEntry, InventoryEntry>>()
            for (newEntry in newReport.entries) {
                // The first matching old entry wins, so duplicate contents are paired in list
                // order.
                val sameContentIndex = remainingOld.indexOfFirst {
                    it.category == newEntry.category && it.kind == newEntry.kind && it.sha256 == newEntry.sha256 && it.size == newEntry.size
                }
                if (sameContentIndex >= 0) {
                    val oldEntry = remainingOld.removeAt(sameContentIndex)
                    if (oldEntry.path != newEntry.path) renamed.add(oldEntry to newEntry)
                } else {
                    candidateNew.add(newEntry)
                }
            }

            // Second pass: same mod id or same path means modified, otherwise added.
            val added = mutableListOf<InventoryEntry>()
            val modified = mutableListOf<Pair<InventoryEntry, InventoryEntry>>()
            for (newEntry in candidateNew) {
                val candidateIndex = remainingOld.indexOfFirst {
                    // Since && binds tighter than ||, a mod id match needs a non-null id, while a
                    // path match alone is enough; the category must match in both cases.
                    it.category == newEntry.category && (it.modId == newEntry.modId && newEntry.modId != null || it.path == newEntry.path)
                }
                if (candidateIndex >= 0) modified.add(remainingOld.removeAt(candidateIndex) to newEntry) else added.add(newEntry)
            }
            // Old entries left unpaired after both passes are reported as missing.
            return ReferenceDiff(identityChanges, added, remainingOld, modified, renamed)
        }
    }
}
