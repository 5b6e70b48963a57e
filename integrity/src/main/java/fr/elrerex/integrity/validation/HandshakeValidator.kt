package fr.elrerex.integrity.validation

import fr.elrerex.integrity.codec.FileHasher
import fr.elrerex.integrity.codec.ProtocolCodec
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.expectations.ServerExpectations
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.OriginKind

import java.security.MessageDigest

/**
 * Compares the reports sent by both sides and lists the reasons for refusing
 * the client.
 */
internal object HandshakeValidator {

    const val BASE_PACKAGE = "fr.elrerex.integrity"
    const val DEBUG_PREFIX = "fabric.debug."

    /** Properties that choose the launch path or control the injection of code. */
    val PROTECTED_PROPERTIES = setOf(
        "fabric.addMods",
        "fabric.modsFolder",
        "fabric.skipMcProvider",
        "fabric.systemLibraries",
    )

    /** Properties set by a development environment. */
    val DEVELOPMENT_PROPERTIES = setOf(
        "fabric.development",
        "fabric.classPathGroups",
        "fabric.remapClasspathFile",
        "fabric.gameJarPath",
        "fabric.gameJarPath.client",
        "fabric.gameJarPath.server",
        "fabric.defaultModDistributionNamespace",
        "fabric.defaultMixinRemapType",
    )

    /** Mods that no player installed but that the runtime provides. */
    val CORE_MOD_IDS = setOf("minecraft", "java", "fabricloader")

    /** Preferences with no effect on what is loaded, whose value does not concern the pack. */
    private val LOG_PREFIXES = listOf("fabric.log.")

    /** Launch options that change nothing about the loaded pack. */
    private val NO_GUI_PROPERTIES = setOf("fabric.noGui")

    /** Returns the reasons for refusing the client; empty when it is accepted. */
    fun validate(
        server: InventoryReport,
        client: InventoryReport,
        config: ServerConfig,
        info: ServerExpectations,
        hmacKey: ByteArray? = null,
    ): List<String> {
        // Without a runtime report nothing else can be checked, so this single reason is returned
        // alone.
        val runtime = client.runtime
            ?: return listOf("Le client n'a pas transmis son relevé d'exécution.")
        val development = config.allowDevelopmentClients
        val categories = config.scannedCategories()
        val reasons = mutableListOf<String>()

        if (runtime.protocolVersion != ProtocolCodec.PROTOCOL_VERSION) {
            reasons += "Protocole Integrity ${runtime.protocolVersion} refusé ; ce serveur parle le protocole 2."
        }

        // A server that cannot read its own version refuses every client rather than skip the
        // comparison.
        val expectedVersion = info.integrityVersion
        when {
            expectedVersion == null ->
                reasons += "Le serveur ne connaît pas sa propre version d'Integrity."
            expectedVersion != runtime.integrityVersion ->
                reasons += "Integrity $expectedVersion est requis ; le client est en ${runtime.integrityVersion}."
        }

        if (config.requireSameMinecraft && runtime.minecraftVersion != server.pack.minecraftVersion) {
            reasons += "Minecraft ${server.pack.minecraftVersion} est requis ; le client exécute ${runtime.minecraftVersion}."
        }

        if (runtime.developmentEnvironment && !development) {
            reasons += "Client de développement refusé (fabric.development)."
        }

        // The order of branches decides the verdict: a debug prefix is refused before any set is
        // checked, and a key in none of the sets is refused unless development clients are
        // allowed.
        for (key in runtime.fabricProperties.keys.sorted()) {
            when {
                // Debug properties are refused.
                key.startsWith(DEBUG_PREFIX) -> {
                    reasons += "Propriété de lancement refusée : $key."
                }
                key in DEVELOPMENT_PROPERTIES -> {
                    // Inherent to a development environment: tolerated for
                    // it, refused otherwise.
                    if (!development) {
                        reasons += "Propriété de développement refusée : $key."
                    }
                }
                key in NO_GUI_PROPERTIES -> {
                    // A property that changes nothing about the loaded pack.
                }
                key in PROTECTED_PROPERTIES -> {
                    // A property that chooses where mods come from.
                    reasons += "Propriété de lancement refusée : $key."
                }
                LOG_PREFIXES.any(key::startsWith) -> {
                    // A logging preference, unrelated to the pack.
                }
                !development -> {
                    reasons += "Propriété de lancement inconnue refusée : $key."
                }
                else -> {
                    // Unknown properties are tolerated for development clients.
                }
            }
        }

        for (argument in runtime.jvmArguments) {
            // For "-Dfabric.addMods=x" the name is "fabric.addMods"; arguments without "-D" are
            // only matched against the configured prefixes, since structural also requires the
            // prefix.
            val name = argument.removePrefix("-D").substringBefore('=')
            val structural = argument.startsWith("-D") &&
                (name in PROTECTED_PROPERTIES || name.startsWith(DEBUG_PREFIX))
            if (structural || config.rejectedLaunchOptions.any(argument::startsWith)) {
                reasons += "Option de lancement refusée : ${argument.take(80)}."
            }
        }

        // The game jar is verified only in production.
        if (!development) {
            // A missing expected hash refuses every production client instead of letting the jar
            // go unchecked.
            val expectedGame = info.clientSha1
            if (expectedGame == null) {
                reasons += "Le serveur ne connaît pas l'empreinte attendue du jar du jeu."
            } else if (runtime.gameJars.size != 1 || runtime.gameJars.single().sha1 != expectedGame) {
                // Only the first 12 characters of each hash are shown, and "aucun" when no jar was
                // reported.
                val observed = runtime.gameJars.joinToString { it.sha1.take(12) }.ifEmpty { "aucun" }
                reasons += "Jar du jeu inattendu : $observed."
            }
        }

        val modsInventoried = Category.MODS in categories
        val expectedMods = client.entries
            .filter { it.category == Category.MODS && it.modId != null }
            .associateBy { it.path }
        val loadedIds = runtime.mods.map { it.id }.toSet()

        for (mod in runtime.mods.filterNot { it.id in CORE_MOD_IDS }) {
            when (mod.origin) {
                OriginKind.PATH -> {
                    if (mod.paths.isEmpty() && !development) {
                        reasons += "Mod chargé sans chemin : ${mod.id}."
                    }
                    for (path in mod.paths) {
                        // Only a direct child of mods/ counts: "mods/a.jar" is accepted,
                        // "mods/sub/a.jar" and "other/a.jar" are not.
                        val inModsFolder = path.startsWith("mods/") && !path.removePrefix("mods/").contains('/')
                        when {
                            !inModsFolder -> if (!development) {
                                reasons += "Mod chargé hors du dossier mods : ${mod.id} ($path)."
                            }
                            // Without an inventory of the mods, there is
                            // nothing to compare the file against.
                            !modsInventoried -> Unit
                            else -> {
                                val expected = expectedMods[path]
                                when {
                                    expected == null ->
                                        reasons += "Mod chargé absent de l'inventaire : ${mod.id} ($path)."
                                    // The file at that path must declare the same id and version
                                    // that the loaded mod reports.
                                    expected.modId != mod.id || expected.modVersion != mod.version ->
                                        reasons += "Mod chargé différent du fichier inventorié : ${mod.id} ($path)."
                                }
                            }
                        }
                    }
                }
                // Nested mods come from their parent, which must be loaded.
                OriginKind.NESTED -> if (mod.parent == null || mod.parent !in loadedIds) {
                    reasons += "Mod imbriqué sans parent chargé : ${mod.id}."
                }
                OriginKind.UNKNOWN -> if (!development) {
                    reasons += "Mod chargé d'origine inconnue : ${mod.id}."
                }
            }
        }

        if (modsInventoried) {
            // Keys are sorted so the reasons come out in a stable order for the same input.
            for (path in expectedMods.keys.sorted()) {
                // Every inventoried mod file must back at least one mod loaded from a path; a file
                // that nothing loaded is refused.
                val present = runtime.mods.any { it.origin == OriginKind.PATH && path in it.paths }
                if (!present) {
                    reasons += "Mod présent mais non chargé : $path."
                }
            }
        }

        // The mod list must not change between launch and the handshake; a
        // missing snapshot is refused as well.
        val before = runtime.preLaunch
        when {
            before == null ->
                reasons += "L'instantané du lancement manque ; le journal du client donne la cause."
            // Sets are compared, so a change in order or a duplicate between the two lists is not
            // reported.
            before.mods.toSet() != runtime.mods.toSet() ->
                reasons += "La liste des mods a changé depuis le lancement."
        }
        // Mixins targeting Integrity's own classes are reported.
        for (config in runtime.mixinConfigs) {
            // At most three targets per mixin configuration are listed, to bound the number of
            // reasons.
            for (target in config.targets.filter { it.startsWith(BASE_PACKAGE) }.take(3)) {
                reasons += "Mixin visant Integrity : ${config.modId} (${config.name}, $target)."
            }
        }
        // Mods that reference Integrity are reported.
        for (reference in runtime.references.take(8)) {
            reasons += "Mod faisant référence à Integrity : ${reference.modId} (${reference.entry})."
        }
        // The JAR check runs only in production and only when a key was given; without a key it is
        // skipped with no reason added.
        if (!development && hmacKey != null) {
            val expected = info.integrityJar
            val received = runtime.integrityJarHmac
            when {
                expected == null -> reasons += "Le serveur ne peut pas authentifier son JAR Integrity."
                received == null -> reasons += "Le client n'a pas authentifié son JAR Integrity."
                // Both sides are compared as ASCII bytes with a constant-time equality, so timing
                // does not reveal how many leading characters match.
                !MessageDigest.isEqual(
                    FileHasher.computeHmac(expected, hmacKey).toByteArray(Charsets.US_ASCII),
                    received.toByteArray(Charsets.US_ASCII),
                ) -> reasons += "Le JAR Integrity du client n'est pas celui du serveur."
            }
        }

        if (Category.RESOURCEPACKS in categories) {
            val clientFiles = client.entries
                .filter { it.category == Category.RESOURCEPACKS }
                .map(InventoryEntry::path)
                .toSet()
            // Only packs whose id starts with "file/" are checked; "file/x.zip" must appear in the
            // inventory under the resourcepacks directory as "x.zip".
            for (pack in runtime.selectedPacks.filter { it.id.startsWith("file/") }) {
                val expectedPath = "${Category.RESOURCEPACKS.directory}/${pack.id.removePrefix("file/")}"
                if (expectedPath !in clientFiles) {
                    reasons += "Resourcepack sélectionné hors de l'inventaire : ${pack.id}."
                }
            }
            // The client must read resource packs from the inventoried folder.
            if (runtime.resourcePackDirectory != Category.RESOURCEPACKS.directory) {
                reasons += "Dossier des resourcepacks déplacé : ${runtime.resourcePackDirectory.take(80)}."
            }
        }

        return reasons
    }
}
