/*
 * Drives InventoryValidator by comparing a client inventory against the fixed reference list base,
 * then reads back accepted, violations and problems. The same file also checks
 * InventoryValidator.findProblems on raw reports, ConfigValidation.problems on ServerConfig, and
 * the truncation in ValidationResult.playerMessage. Every comparison goes through check. It builds
 * the validator from a config and fixed ServerExpectations, wraps base as the reference report and
 * the client list as the client report, and validates for player. Configuration and report faults
 * come back as problem strings, and every list assertion depends on order.
 */
package fr.elrerex.integrity.validation

import fr.elrerex.integrity.GAME
import fr.elrerex.integrity.PACK
import fr.elrerex.integrity.config.CategoryPolicy
import fr.elrerex.integrity.config.ComplianceRule
import fr.elrerex.integrity.config.ConfigValidation
import fr.elrerex.integrity.config.DeviationKind.ADDED
import fr.elrerex.integrity.config.DeviationKind.MISSING
import fr.elrerex.integrity.config.DeviationKind.MODIFIED
import fr.elrerex.integrity.config.RuleAction.ALLOW
import fr.elrerex.integrity.config.RuleAction.DENY
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.entry
import fr.elrerex.integrity.expectations.ServerExpectations
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.Category.MODS
import fr.elrerex.integrity.model.Category.RESOURCEPACKS
import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.PackIdentity
import fr.elrerex.integrity.model.ValidationResult
import fr.elrerex.integrity.model.Violation
import fr.elrerex.integrity.report
import fr.elrerex.integrity.runtime
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InventoryValidatorTest {
    /**
     * A fresh random UUID per test instance, so player-scoped rules naming it apply, while a rule
     * built with another random UUID does not.
     */
    private val player = UUID.randomUUID()
    /**
     * The reference inventory: one mod carrying the mod id extra and one resource pack. check
     * always uses it as the server side.
     */
    private val base = listOf(entry("mods/extra.jar", 'a', "extra"), entry("resourcepacks/p.zip", 'b'))
    /**
     * The reference plus mods/aa.jar, which the reference lacks, so it yields exactly one ADDED
     * violation in MODS.
     */
    private val added = base + entry("mods/aa.jar", 'd')

    /**
     * Only the client report gets a runtime record. The default ServerConfig() rejects ADDED,
     * MISSING and MODIFIED entries, as the first two tests show.
     */
    private fun check(client: List<InventoryEntry>, config: ServerConfig = ServerConfig()) =
        InventoryValidator(config, ServerExpectations(GAME, "1".repeat(40), "2.0.0"))
            .validate(report(*base.toTypedArray()), report(*client.toTypedArray(), runtime = runtime()), player)

    private fun rules(vararg rules: ComplianceRule) = ServerConfig(rules = rules.toList())

    /**
     * Map plus pair replaces that key. For example, policy(MODS, CategoryPolicy(allowAdded =
     * true)) gives MODS that policy and every other category the default CategoryPolicy().
     */
    private fun policy(category: Category, policy: CategoryPolicy) =
        ServerConfig(policies = Category.entries.associateWith { CategoryPolicy() } + (category to policy))

    @Test
    fun `modified, added and missing entries`() {
        assertTrue(check(base).accepted)
        // extra.jar keeps its path and mod id but changes the second argument, so it is MODIFIED.
        // aa.jar is ADDED. The client lacks p.zip, so it is MISSING.
        val result = check(listOf(entry("mods/extra.jar", 'c', "extra"), entry("mods/aa.jar", 'd')))
        // Lists compare in order: MODS violations first, extra.jar before aa.jar, then the
        // resource pack.
        assertEquals(
            listOf(Violation(MODS, "mods/extra.jar", MODIFIED), Violation(MODS, "mods/aa.jar", ADDED), Violation(RESOURCEPACKS, "resourcepacks/p.zip", MISSING)),
            result.violations,
        )
    }

    @Test
    fun `category policies`() {
        assertFalse(check(added).accepted)
        // allowAdded on MODS clears the only deviation, so the result is accepted.
        assertTrue(check(added, policy(MODS, CategoryPolicy(allowAdded = true))).accepted)
        // Dropping p.zip is a MISSING deviation, which allowAdded does not cover.
        assertFalse(check(base.take(1), policy(RESOURCEPACKS, CategoryPolicy(allowAdded = true))).accepted)
        // ignore skips the whole category, so the missing pack no longer counts.
        assertTrue(check(base.take(1), policy(RESOURCEPACKS, CategoryPolicy(ignore = true))).accepted)
    }

    @Test
    fun `the most specific rule decides`() {
        // The path-pattern rule, given no action, allows aa.jar and beats the category-wide DENY
        // because it is more specific.
        assertTrue(check(added, rules(ComplianceRule(MODS, action = DENY), ComplianceRule(MODS, "mods/*.jar"))).accepted)
        val modified = listOf(entry("mods/extra.jar", 'c', "extra"), base[1])
        // A rule naming the mod id outranks the path pattern, so its DENY wins for the modified
        // extra.jar.
        assertFalse(check(modified, rules(ComplianceRule(MODS, "mods/*.jar"), ComplianceRule(MODS, modId = "extra", action = DENY))).accepted)
        val forPlayer = ComplianceRule(MODS, "mods/*.jar", playerUuid = player.toString())
        // A rule scoped to this player outranks the same pattern without a player, so its ALLOW
        // wins over the DENY.
        assertTrue(check(added, rules(ComplianceRule(MODS, "mods/*.jar", action = DENY), forPlayer)).accepted)
        // A rule for another UUID does not apply, leaving the DENY in force.
        assertFalse(check(added, rules(ComplianceRule(MODS, "mods/*.jar", action = DENY), forPlayer.copy(playerUuid = UUID.randomUUID().toString()))).accepted)
    }

    @Test
    fun `allow and deny at the same score conflict`() {
        // Both patterns match mods/aa.jar with equal specificity but opposite actions. The
        // validator reports a conflict problem and still keeps the ADDED violation, as if nothing
        // allowed it.
        val result = check(added, rules(ComplianceRule(MODS, "mods/a*.jar"), ComplianceRule(MODS, "mods/*a.jar", action = DENY)))
        assertEquals(listOf("Règles contradictoires pour mods/aa.jar."), result.problems)
        assertEquals(listOf(Violation(MODS, "mods/aa.jar", ADDED)), result.violations)
    }

    @Test
    fun `a moved file is judged by path rules only`() {
        val moved = listOf(base[0], entry("resourcepacks/q.zip", 'b'))
        // The client has an entry with p.zip's second argument under q.zip. With the default
        // config nothing is flagged, so it is not reported as MISSING plus ADDED.
        assertTrue(check(moved).accepted)
        val denied = rules(ComplianceRule(RESOURCEPACKS, "resourcepacks/q.zip", action = DENY))
        // A DENY rule on the new path still applies and reports the moved file as ADDED, while no
        // MISSING is listed for p.zip.
        assertEquals(listOf(Violation(RESOURCEPACKS, "resourcepacks/q.zip", ADDED)), check(moved, denied).violations)
    }

    @Test
    fun `report and configuration problems stop the comparison`() {
        // timeoutSeconds = 1 fails ConfigValidation, and check returns that as a problem string
        // naming the field.
        val config = ServerConfig(timeoutSeconds = 1)
        assertEquals(listOf("Configuration invalide : timeoutSeconds."), check(added, config).problems)
        assertEquals(emptyList(), InventoryValidator.findProblems(report(*base.toTypedArray(), runtime = runtime()), 10))
        // Built to trip every report check at once: schema version 2, an error text, a blank first
        // PackIdentity field, three entries against a limit of 2, a repeated path, a repeated mod
        // id aa, and a path with "..". It has no runtime record, and none of the expected problems
        // concerns that.
        val bad = InventoryReport(
            PackIdentity("", "1", GAME),
            listOf(entry("mods/a.jar", 'a', "aa"), entry("mods/a.jar", 'b', "aa"), entry("mods/../x", 'c')),
            error = "boom",
            schemaVersion = 2,
        )
        // Problems come in a fixed order, each message once. The element limit is the second
        // argument of findProblems.
        assertEquals(
            listOf(
                "Format d'inventaire incompatible.",
                "Le client n'a pas pu terminer la vérification ; son journal latest.log donne la cause.",
                "Identité du modpack invalide.",
                "L'inventaire dépasse la limite d'éléments.",
                "L'inventaire contient des chemins en double.",
                "L'inventaire contient des identifiants de mods en double.",
                "L'inventaire contient un élément invalide.",
            ),
            InventoryValidator.findProblems(bad, 2),
        )
        // Only the HMAC field of an otherwise passing runtime record is altered, so the runtime
        // check alone fails.
        val invalidRuntime = InventoryReport(PACK, runtime = runtime().copy(integrityJarHmac = "zz"))
        assertEquals(listOf("Le relevé d'exécution est invalide."), InventoryValidator.findProblems(invalidRuntime, 10))
        // A resource pack entry carrying a mod id and version counts as an invalid element.
        assertEquals(
            listOf("L'inventaire contient un élément invalide."),
            InventoryValidator.findProblems(InventoryReport(PACK, listOf(entry("resourcepacks/a.zip").copy(modId = "aa", modVersion = "1"))), 10),
        )
    }

    @Test
    fun `every configuration problem is listed`() {
        val config = ServerConfig(
            referenceInstance = " ", activeReference = "-x", timeoutSeconds = 1, recheckIntervalSeconds = 10, maxElements = 0,
            rejectedLaunchOptions = listOf("a b"), policies = emptyMap(),
            rules = listOf(
                ComplianceRule(RESOURCEPACKS, path = "/abs", modId = "A"),
                ComplianceRule(MODS, "mods/x", action = DENY),
                ComplianceRule(MODS, "mods/x", action = ALLOW),
                ComplianceRule(MODS, playerUuid = "nope", deviations = emptySet()),
            ),
        )
        // problems returns pairs whose first element is the field path. rules[1] is absent: its
        // clash with rules[2] over the same path is reported only on the later rule. rules[0]
        // yields three entries.
        assertEquals(
            listOf(
                "referenceInstance", "activeReference", "timeoutSeconds", "recheckIntervalSeconds", "maxElements", "rejectedLaunchOptions[0]",
                "policies", "rules[0]", "rules[0].path", "rules[0].modId", "rules[2]", "rules[3].playerUuid", "rules[3].deviations",
            ),
            ConfigValidation.problems(config).map { it.first },
        )
        // recheckIntervalSeconds = 0 passes on its own, whereas 10 in the config above is
        // reported.
        assertEquals(emptyList(), ConfigValidation.problems(ServerConfig(recheckIntervalSeconds = 0)))
    }

    @Test
    fun `the player message shows three problems and five violations at most`() {
        // Six violations and four problems, one over each cap.
        val violations = (1..6).map { Violation(MODS, "mods/$it.jar", ADDED) }
        val lines = ValidationResult(violations, listOf("p1", "p2", "p3", "p4")).playerMessage().lines()
        assertEquals("Integrity : installation non conforme.", lines.first())
        // Index 0 is the header, 1 to 3 are p1 to p3 with p4 dropped, and violations start at
        // index 4.
        assertEquals(listOf("p3", "mods/1.jar : ajout non autorisé"), lines.subList(3, 5))
        // Only mods/1 to mods/5 appear, followed by a closing line. With a single violation and no
        // problems, below, there is no closing line.
        assertEquals(listOf("mods/5.jar : ajout non autorisé", "Consulte l'administrateur pour le détail."), lines.takeLast(2))
        // Header, then the single violation, nothing else.
        assertEquals(listOf("Integrity : installation non conforme.", "mods/1.jar : ajout non autorisé"), ValidationResult(violations.take(1)).playerMessage().lines())
    }
}
