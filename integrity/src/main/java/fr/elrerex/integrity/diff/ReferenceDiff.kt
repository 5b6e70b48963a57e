/*
 * Compares two inventory reports and renders the result as short text. diff first records pack
 * identity changes. It then pairs after entries with before entries of identical content, and a
 * path change in such a pair counts as a rename. Leftover after entries are paired by category
 * plus a shared mod id or path as modifications, and the rest count as additions, while unpaired
 * before entries are missing.
 */
package fr.elrerex.integrity.diff

import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport

data class ReferenceDiff(
    val identityChanges: List<String>,
    val added: List<InventoryEntry>,
    val missing: List<InventoryEntry>,
    val modified: List<Pair<InventoryEntry, InventoryEntry>>,
    val renamed: List<Pair<InventoryEntry, InventoryEntry>>,
) {
    val hasNoChanges: Boolean get() = identityChanges.isEmpty() && added.isEmpty() &&
        missing.isEmpty() && modified.isEmpty() && renamed.isEmpty()

    /**
     * Output is the summary first, then the identity lines and the +, -, ~ and > lines, cut at
     * maxLines. With 45 lines and maxLines 40 it shows 40 lines, then "... 5 ligne(s) de plus.".
     * The summary does not count identity changes.
     */
    fun render(maxLines: Int = 40): String {
        if (hasNoChanges) return "Aucune différence."
        val lines = buildList {
            addAll(identityChanges)
            added.forEach { add("+ ${it.path}") }
            missing.forEach { add("- ${it.path}") }
            modified.forEach { add("~ ${it.second.path}${modVersionChange(it.first, it.second)}") }
            renamed.forEach { add("> ${it.first.path} -> ${it.second.path}") }
        }
        val summary = "${added.size} ajout(s), ${missing.size} retrait(s), ${modified.size} modification(s), ${renamed.size} renommage(s)."
        val excess = if (lines.size > maxLines) listOf("... ${lines.size - maxLines} ligne(s) de plus.") else emptyList()
        return (listOf(summary) + lines.take(maxLines) + excess).joinToString("\n")
    }

    private fun modVersionChange(from: InventoryEntry, to: InventoryEntry): String {
        // Returns an empty string when either version is unknown or both match, so only known
        // version changes are shown.
        if (from.modVersion == null || to.modVersion == null || from.modVersion == to.modVersion) return ""
        return " (${from.modVersion} -> ${to.modVersion})"
    }

    companion object {
        fun diff(before: InventoryReport, after: InventoryReport): ReferenceDiff {
            val identityChanges = buildList {
                if (before.pack.id != after.pack.id) add("identifiant du modpack : ${before.pack.id} -> ${after.pack.id}")
                if (before.pack.version != after.pack.version) add("version du modpack : ${before.pack.version} -> ${after.pack.version}")
                if (before.pack.minecraftVersion != after.pack.minecraftVersion) add("Minecraft : ${before.pack.minecraftVersion} -> ${after.pack.minecraftVersion}")
            }
            val remaining = before.entries.toMutableList()
            val unmatchedAfter = mutableListOf<InventoryEntry>()
            val renamed = mutableListOf<Pair<InventoryEntry, InventoryEntry>>()
            after.entries.forEach { item ->
                val index = remaining.indexOfFirst {
                    it.category == item.category && it.kind == item.kind && it.sha256 == item.sha256 && it.size == item.size
                }
                if (index >= 0) {
                    val old = remaining.removeAt(index)
                    if (old.path != item.path) renamed += old to item
                } else unmatchedAfter += item
            }
            val added = mutableListOf<InventoryEntry>()
            val modified = mutableListOf<Pair<InventoryEntry, InventoryEntry>>()
            unmatchedAfter.forEach { item ->
                val index = remaining.indexOfFirst {
                    // && binds tighter than ||, so within the same category either a non-null
                    // equal modId or an equal path is enough.
                    it.category == item.category && (item.modId != null && item.modId == it.modId || item.path == it.path)
                }
                if (index >= 0) modified += remaining.removeAt(index) to item else added += item
            }
            // Whatever is left in remaining had no counterpart in either pass and is reported as
            // missing.
            return ReferenceDiff(identityChanges, added, remaining, modified, renamed)
        }
    }
}
