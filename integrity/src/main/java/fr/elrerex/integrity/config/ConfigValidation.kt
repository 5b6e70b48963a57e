/*
 * Checks a ServerConfig against range, format and consistency rules and gathers every failure as a
 * field-name and message pair, without stopping at the first one. problems builds the whole list
 * and can be called on its own; validate replays each pair into the storage library's validation
 * context as a failed check. Rule paths go through safePattern, and each rule is compared with the
 * earlier rules that share its selector.
 */
package fr.elrerex.integrity.config

import fr.elrerex.integrity.model.Category
import fr.elrerex.storify.validation.ValidationContext
import fr.elrerex.storify.validation.Validator
import java.util.UUID

object ConfigValidation : Validator<ServerConfig> {

    /**
     * Allows 1 to 64 characters, with the first one alphanumeric; for example "pack-1.2" matches
     * and "-pack" does not. validReferenceId reuses it.
     */
    private val referenceId = Regex("[a-zA-Z0-9][a-zA-Z0-9._-]{0,63}")

    override fun validate(data: ServerConfig, context: ValidationContext) {
        problems(data).forEach { (field, message) ->
            context.check(false, field, message)
        }
    }

    fun problems(config: ServerConfig): List<Pair<String, String>> = buildList {
        if (config.referenceInstance.isBlank()) {
            add("referenceInstance" to "must not be blank")
        }
        // An empty activeReference is skipped, so only a non-empty one has to match the pattern.
        if (config.activeReference.isNotEmpty() && !referenceId.matches(config.activeReference)) {
            add("activeReference" to "invalid reference identifier")
        }
        if (config.timeoutSeconds !in 5..600) {
            add("timeoutSeconds" to "must be between 5 and 600")
        }
        // Accepted values are 0 or 30..86400; for example 15 fails the second clause and 90000
        // fails the first.
        if (config.recheckIntervalSeconds !in 0..86_400 ||
            (config.recheckIntervalSeconds in 1..29)
        ) {
            add("recheckIntervalSeconds" to "must be zero or between 30 and 86400")
        }
        if (config.recheckJitterSeconds !in 0..3_600) {
            add("recheckJitterSeconds" to "must be between 0 and 3600")
        }
        if (config.maxElements !in 1..10_000) {
            add("maxElements" to "must be between 1 and 10000")
        }
        // The upper bound is 1024^4 = 1,099,511,627,776 bytes. The Long literals keep the product
        // from overflowing Int.
        if (config.maxScanBytes !in 1L..(1024L * 1024L * 1024L * 1024L)) {
            add("maxScanBytes" to "must be between 1 byte and 1 TiB")
        }
        if (config.rejectedLaunchOptions.size > 64) {
            add("rejectedLaunchOptions" to "at most 64 prefixes are supported")
        }
        // Entries are checked even when the size limit already failed. Any whitespace or control
        // character rejects an entry, not just a space.
        config.rejectedLaunchOptions.forEachIndexed { index, value ->
            if (value.isBlank() || value.length > 128 || value.any { it.isWhitespace() || it.isISOControl() }) {
                add("rejectedLaunchOptions[$index]" to "must be a nonblank prefix of at most 128 characters without spaces")
            }
        }
        val expectedCategories = Category.entries.toSet()
        // This is exact set equality, so both a missing key and an extra key fail.
        if (config.policies.keys != expectedCategories) {
            add("policies" to "all three categories are required")
        }
        if (config.rules.size > 1_000) {
            add("rules" to "at most 1000 rules are supported")
        }
        config.rules.forEachIndexed { index, rule ->
            val field = "rules[$index]"
            if (rule.path != null && rule.modId != null) {
                add(field to "choose path or modId, not both")
            }
            if (rule.path != null && !safePattern(rule.path)) {
                add("$field.path" to "use a relative path with forward slashes and * or ** wildcards")
            }
            // A modId is only valid on a MODS rule and must be 2 to 64 characters starting with a
            // lowercase letter; for example "a" fails.
            if (rule.modId != null && (rule.category != Category.MODS ||
                    !Regex("[a-z][a-z0-9_-]{1,63}").matches(rule.modId))
            ) {
                add("$field.modId" to "requires a valid Fabric mod id in mods")
            }
            if (rule.playerUuid != null) {
                // Only the canonical lowercase UUID form is accepted
                val valid = runCatching {
                    // The round trip rejects forms that parse but are not canonical: "1-1-1-1-1"
                    // comes back zero-padded and differs. Uppercase hex still passes because the
                    // input is lowercased before the comparison.
                    UUID.fromString(rule.playerUuid).toString() == rule.playerUuid.lowercase()
                }.getOrDefault(false)
                if (!valid) add("$field.playerUuid" to "invalid UUID")
            }
            if (rule.deviations.isEmpty()) {
                add("$field.deviations" to "must not be empty")
            }
            // Earlier rules with the same selector must not disagree on DENY for shared deviations
            config.rules.take(index).filter {
                // Only rules before this index are compared, so each conflicting pair is reported
                // once, on the later rule. ALLOW against IGNORE is not a mismatch; only a case
                // where exactly one side is DENY counts. For example, an earlier DENY on {ADDED}
                // and a later ALLOW on {ADDED, MODIFIED} conflict.
                it.category == rule.category && it.path == rule.path &&
                    it.modId == rule.modId && it.playerUuid == rule.playerUuid
            }.forEach { previous ->
                val denyMismatch = (previous.action == RuleAction.DENY) !=
                    (rule.action == RuleAction.DENY)
                if (denyMismatch && previous.deviations.intersect(rule.deviations).isNotEmpty()) {
                    add(field to "conflicting rules for the same selector")
                }
            }
        }
    }

    fun validReferenceId(id: String): Boolean = referenceId.matches(id)

    /**
     * Rejects absolute paths, backslashes and colons before splitting the path into segments.
     */
    private fun safePattern(path: String): Boolean {
        if (path.isBlank() || path.length > 512 || path.startsWith('/') ||
            path.contains('\\') || path.contains(':')
        ) {
            return false
        }
        val segments = path.split('/')
        // Empty segments catch "a//b" and a trailing slash such as "a/".
        if (segments.any { it == ".." || it == "." || it.isEmpty() }) return false
        return path.none { it.isISOControl() || it in "[]{}?" }
    }
}
