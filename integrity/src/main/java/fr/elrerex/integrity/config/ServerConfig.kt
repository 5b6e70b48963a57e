/*
 * Holds the server's integrity settings as a kotlinx.serialization data class, with a default for
 * every field. Two helpers derive values from these settings: the set of categories to scan, and a
 * bounded recheck jitter.
 */
package fr.elrerex.integrity.config

import fr.elrerex.integrity.model.Category
import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val referenceInstance: String = "integrity/reference-client/modpack",
    var activeReference: String = "",
    val requireSameMinecraft: Boolean = true,
    val requireSameModpack: Boolean = true,
    val enforceSingleplayer: Boolean = false,
    val allowDevelopmentClients: Boolean = false,
    val timeoutSeconds: Int = 120,
    val recheckIntervalSeconds: Int = 300,
    val recheckJitterSeconds: Int = 60,
    val maxElements: Int = 10_000,
    val maxScanBytes: Long = 64L * 1024L * 1024L * 1024L,
    val rejectedLaunchOptions: List<String> = DEFAULT_REJECTED_LAUNCH_OPTIONS,
    val policies: Map<Category, CategoryPolicy> = Category.entries.associateWith { CategoryPolicy() },
    val rules: List<ComplianceRule> = emptyList()
) {
    // A category is scanned unless its policy ignores it and no rule names it. policies needs an
    // entry for every category, because getValue throws on a missing key.
    fun scannedCategories(): Set<Category> = Category.entries
        .filter { category -> !policies.getValue(category).ignore || rules.any { it.category == category } }
        .toSet()

    // Jitter is capped at half the interval. With the defaults, min(60, 300/2) gives 60. With an
    // interval of 90, it gives 45. Integer division rounds down, so an interval of 1 gives 0.
    fun effectiveJitterSeconds(): Int = minOf(recheckJitterSeconds, recheckIntervalSeconds / 2)

    companion object {
        val DEFAULT_REJECTED_LAUNCH_OPTIONS = listOf(
            "-javaagent:",
            "-agentlib:",
            "-agentpath:",
            "-Xbootclasspath",
            "-Xrunjdwp",
            "-Xdebug"
        )
    }
}
