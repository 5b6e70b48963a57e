/*
 * Builds an integrity report of the running Fabric instance. The report covers loader, game and
 * mod versions, JVM arguments, `fabric.*` system properties, SHA-1 hashes of the game jars, loaded
 * mods with their origins, the selected packs, the mixin targets of other mods, the class files of
 * other mods that contain the Integrity package name, and an HMAC of Integrity's own jar.
 * `snapshot` returns only the loaded-mod list, while `buildReport` assembles the whole report.
 * Data about other mods is computed once through a lazy value; game jar hashes are cached per path
 * and reused while size and modification time stay the same. Every path is canonicalised and made
 * relative to the game directory, and every list and string is cut to a `RuntimeBounds` limit.
 */
package fr.elrerex.integrity.cache

import fr.elrerex.integrity.IntegrityMod
import fr.elrerex.integrity.IntegrityPreLaunch
import fr.elrerex.integrity.codec.FileHasher
import fr.elrerex.integrity.codec.ProtocolCodec
import fr.elrerex.integrity.model.GameJar
import fr.elrerex.integrity.model.LoadedMod
import fr.elrerex.integrity.model.MixinConfigReport
import fr.elrerex.integrity.model.ModReference
import fr.elrerex.integrity.model.OriginKind
import fr.elrerex.integrity.model.PreLaunchSnapshot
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
import fr.elrerex.integrity.model.SelectedPack
import java.lang.classfile.AnnotationValue
import java.lang.classfile.Attributes
import java.lang.classfile.ClassFile
import java.lang.management.ManagementFactory
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModOrigin

/**
 * Collecteur d'informations d'intégrité.
 *
 * Les configurations de mixins et les références des mods voisins ne sont lues
 * qu'une seule fois, au premier [buildReport]; le reste est relu à chaque appel.
 */
object ModIntegrityScanner {

    /**
     * Placeholder version reported when `getModContainer` finds no container for the id.
     */
    private const val UNKNOWN_VALUE = "unknown"

    /**
     * Propriété système permettant de surcharger la version du mod `integrity`
     * rapportée en développement.
     */
    const val DEV_VERSION_PROPERTY = "integrity.dev.declaredVersion"

    /**
     * Mods dont l'inspection est ignorée, en plus de `integrity` lui-même.
     */
    private val SKIPPED_MOD_IDS = setOf("minecraft", "java", "fabricloader")

    /**
     * Descripteur JVM de `org.spongepowered.asm.mixin.Mixin`, cherché dans les
     * annotations visibles et invisibles des classes de mixin.
     */
    private const val MIXIN_ANNOTATION_DESCRIPTOR = "Lorg/spongepowered/asm/mixin/Mixin;"

    /**
     * Cache du hash du jar Minecraft, indexé par chemin et invalidé par
     * (taille, date de modification).
     */
    private data class Stamp(val size: Long, val modifiedMillis: Long)

    /**
     * Entries are never removed; a jar whose stamp changed is simply overwritten on its next read.
     * Every read and write is wrapped in `synchronized` on the map itself.
     */
    private val GAME_JAR_CACHE = HashMap<Path, Pair<Stamp, GameJar>>()

    /** Signatures recherchées dans les `.class` des autres mods. */
    private val MARKER_SIGNATURES: List<ByteArray> = listOf("fr/elrerex/integrity", "fr.elrerex.integrity")
        .map { it.toByteArray(Charsets.ISO_8859_1) }

    /** Jeu de voisinage, lu paresseusement une seule fois (voir [neighbours]). */
    private class NeighbourData(val mixinConfigs: List<MixinConfigReport>, val modReferences: List<ModReference>)

    /**
     * Lu au premier [buildReport], une seule fois.
     */
    private val neighboursLazy = lazy {
        /**
         * Kotlin's default `lazy` is synchronized, so concurrent first calls to `buildReport`
         * share one scan. Both collectors catch failures per mod, so one unreadable mod does not
         * stop the initializer.
         */
        val loader = FabricLoader.getInstance()
        val data = NeighbourData(collectMixinConfigs(loader), scanModReferences(loader))
        IntegrityMod.LOGGER.info(
            "Neighbour mods read: {} mixin configs, {} references to Integrity",
            data.mixinConfigs.size,
            data.modReferences.size,
        )
        data
    }
    private val neighbours get() = neighboursLazy.value

    /**
     * Vue pré-lancement des mods chargés.
     */
    fun snapshot(): PreLaunchSnapshot {
        // The game directory is canonicalised here as in `buildReport`, so relative mod paths come
        // out the same in both views.
        val loader = FabricLoader.getInstance()
        val gameDir = canonicalPath(loader.gameDir)
        return PreLaunchSnapshot(collectLoadedMods(loader, gameDir))
    }

    /**
     * Construit le rapport complet de désintégration.
     */
    fun buildReport(
        gameDir: Path,
        selectedPacks: List<SelectedPack>,
        resourcePackDirectory: Path?,
        hmacKey: ByteArray,
        preLaunch: PreLaunchSnapshot? = IntegrityPreLaunch.snapshot,
    ): RuntimeReport {
        val loader = FabricLoader.getInstance()
        // `relativeEntryName` compares canonical file paths with `startsWith`. A non-canonical
        // root, for example one reached through a symlink, would make every path fall back to its
        // absolute form.
        val root = canonicalPath(gameDir)

        val isDev = loader.isDevelopmentEnvironment
        val releaseVersion = modVersion(loader, IntegrityMod.MOD_ID)
        // En dev, la version rapportée peut être remplacée par celle transmise via la propriété système.
        val modVersion = if (isDev) {
            // An absent property falls back to the declared version; a present one is cut to
            // `MAX_NAME` characters.
            System.getProperty(DEV_VERSION_PROPERTY)?.take(MAX_NAME) ?: releaseVersion
        } else {
            releaseVersion
        }
        return RuntimeReport(
            integrityVersion = modVersion,
            protocolVersion = ProtocolCodec.PROTOCOL_VERSION,
            loaderVersion = modVersion(loader, "fabricloader"),
            minecraftVersion = modVersion(loader, "minecraft"),
            developmentEnvironment = isDev,
            jvmArguments = ManagementFactory.getRuntimeMXBean().inputArguments.take(MAX_ARGUMENTS).map { it.take(MAX_STRING) },
            fabricProperties = fabricProperties(),
            gameJars = collectGameJars(loader, root),
            mods = collectLoadedMods(loader, root),
            selectedPacks = selectedPacks.take(MAX_PACKS).map {
                SelectedPack(it.id.take(MAX_NAME), it.source.take(MAX_NAME))
            },
            resourcePackDirectory = resourcePackDirectory?.let { relativeEntryName(root, it) } ?: "",
            preLaunch = preLaunch,
            mixinConfigs = neighbours.mixinConfigs,
            references = neighbours.modReferences,
            integrityJarHmac = findIntegrityJar(loader)?.let { FileHasher.computeHmac(it, hmacKey) },
        )
    }

    /** Retourne le jar du mod `integrity` en cours d'exécution s'il est réellement trouvable sur le disque. */
    fun findIntegrityJar(loader: FabricLoader): Path? {
        // Only a `PATH` origin yields paths; a nested or unknown origin returns null.
        val paths = loader.getModContainer(IntegrityMod.MOD_ID)
            .map { it.origin }
            .orElse(null)
            ?.takeIf { it.kind == ModOrigin.Kind.PATH }
            ?.paths ?: return null
        // Exactly one path is required; zero paths or several root paths both yield null.
        val path = paths.singleOrNull() ?: return null
        // A directory of compiled classes fails both checks: it does not end in `.jar` and it is
        // not a regular file.
        return path.takeIf { it.toString().endsWith(".jar") && Files.isRegularFile(it) }
    }

    private fun modVersion(loader: FabricLoader, modId: String): String =
        loader.getModContainer(modId)
            .map { it.metadata.version.friendlyString }
            .orElse(UNKNOWN_VALUE)
            .take(MAX_NAME)

    /**
     * Sorting before `take` keeps the same subset when more than `MAX_PROPERTIES` keys start with
     * `fabric.`. `orEmpty` covers a property removed between listing and reading.
     */
    private fun fabricProperties(): Map<String, String> = System.getProperties()
        .stringPropertyNames()
        .filter { it.startsWith("fabric.") }
        .sorted()
        .take(MAX_PROPERTIES)
        .associateWith { key -> System.getProperty(key).orEmpty().take(MAX_STRING) }

    /** Réunit les mods connus de Fabric avec leur origine. Sert de vue pré-lancement. */
    private fun collectLoadedMods(loader: FabricLoader, gameDir: Path): List<LoadedMod> =
        loader.allMods
            .map { container ->
                val metadata = container.metadata
                val origin = container.origin
                val id = metadata.id.take(MAX_NAME)
                val version = metadata.version.friendlyString.take(MAX_NAME)
                // Each origin kind fills a different field: paths for `PATH`, the parent mod id
                // for `NESTED`, and neither for any other kind.
                when (origin.kind) {
                    ModOrigin.Kind.PATH -> LoadedMod(
                        id = id,
                        version = version,
                        origin = OriginKind.PATH,
                        paths = origin.paths.take(MAX_PATHS).map { relativeEntryName(gameDir, it) },
                    )

                    ModOrigin.Kind.NESTED -> LoadedMod(
                        id = id,
                        version = version,
                        origin = OriginKind.NESTED,
                        parent = origin.parentModId.take(MAX_NAME),
                    )

                    else -> LoadedMod(id = id, version = version, origin = OriginKind.UNKNOWN)
                }
            }
            .sortedWith(compareBy({ it.id }, { it.version }))
            .take(MAX_MODS)

    /**
     * Localise et hash (SHA-1) les jars Minecraft chargés, avec leurs chemins
     * relatifs à l'instance.
     */
    private fun collectGameJars(loader: FabricLoader, gameDir: Path): List<GameJar> {
        val paths = loader.getModContainer("minecraft")
            .map { it.origin }
            .orElse(null)
            ?.takeIf { it.kind == ModOrigin.Kind.PATH }
            ?.paths ?: return emptyList()
        // Jars that are missing, or that are not regular files, are dropped by `mapNotNull`.
        return paths.take(MAX_GAME_JARS).mapNotNull { readGameJar(it, gameDir) }
    }

    /**
     * Hash un jar du jeu, mis en cache par (taille, date de modification).
     */
    private fun readGameJar(jarPath: Path, gameDir: Path): GameJar? {
        // Any failure while reading attributes makes this jar disappear from the report instead of
        // failing the whole report.
        val attrs = try {
            Files.readAttributes(jarPath, BasicFileAttributes::class.java)
        } catch (_: Exception) {
            return null
        }
        if (!attrs.isRegularFile) return null

        val stamp = Stamp(attrs.size(), attrs.lastModifiedTime().toMillis())
        synchronized(GAME_JAR_CACHE) {
            // `Stamp` is a data class, so the cache hit compares size and modification millis by
            // value. The `return` leaves `readGameJar` from inside the inline `synchronized`
            // block.
            GAME_JAR_CACHE[jarPath]?.takeIf { it.first == stamp }?.let { return it.second }
        }

        // The lock is not held while hashing, so two concurrent callers can both hash the same
        // jar; the later store wins.
        val digest = MessageDigest.getInstance("SHA-1")
        Files.newInputStream(jarPath).use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                // `read` returns -1 only at end of stream. A zero-length read just updates nothing
                // and loops again.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val entry = relativeEntryName(gameDir, jarPath)
        // The recorded size comes from the attributes read before hashing, which is the same value
        // held in the stamp.
        val jar = GameJar(entry, HexFormat.of().formatHex(digest.digest()), attrs.size())
        synchronized(GAME_JAR_CACHE) { GAME_JAR_CACHE[jarPath] = stamp to jar }
        return jar
    }

    /**
     * Relève, pour chaque mod voisin, ses configurations de mixins ET leurs
     * cibles, lues dans leurs `.class`.
     *
     * Seule l'annotation `@Mixin` de niveau classe est lue. Les limites (nombre
     * de configurations, total de cibles) sont partagées entre tous les mods:
     * un mod aux nombreuses cibles peut repousser les suivants.
     */
    private fun collectMixinConfigs(loader: FabricLoader): List<MixinConfigReport> {
        val reports = ArrayList<MixinConfigReport>()
        // The target budget is shared by all configs. For example, with a budget of 10, a first
        // config with 8 targets leaves 2 for the next one, and later configs are still reported
        // but with empty target lists.
        var remainingTargets = MAX_TARGETS
        loader.allMods.forEach { container ->
            val id = container.metadata.id
            // Integrity itself and the ids in `SKIPPED_MOD_IDS` are never inspected.
            if (id == IntegrityMod.MOD_ID || id in SKIPPED_MOD_IDS) return@forEach
            try {
                readMixinConfigNames(container).forEach { config ->
                    if (reports.size >= MAX_MIXIN_CONFIGS) return reports
                    val targets = readMixinTargets(container, config)
                        .take(remainingTargets)
                        .map { it.take(MAX_NAME) }
                    remainingTargets -= targets.size
                    reports += MixinConfigReport(id.take(MAX_NAME), config.take(MAX_NAME), targets)
                }
            } catch (e: Exception) {
                IntegrityMod.LOGGER.warn("Cannot read the mixin configurations of mod {}", id, e)
            }
        }
        return reports
    }

    /** Noms déclarés par `"mixins"` dans le `fabric.mod.json` du mod (références brutes). */
    private fun readMixinConfigNames(container: ModContainer): List<String> {
        val jsonPath = container.findPath("fabric.mod.json").orElse(null) ?: return emptyList()
        val root = Json.parseToJsonElement(Files.readString(jsonPath, StandardCharsets.UTF_8)).jsonObject
        // If `mixins` is absent or is not an array, the mod has no configs.
        val mixins = root["mixins"] as? JsonArray ?: return emptyList()
        // An entry is either a plain string or an object whose `config` field names the file; any
        // other shape is dropped.
        return mixins.mapNotNull { element ->
            when (element) {
                is JsonPrimitive -> element.content
                is JsonObject -> element["config"]?.jsonPrimitive?.content
                else -> null
            }
        }
    }

    /**
     * Lit le JSON de mixins d'un mod, résout son `"package"` et lit chaque
     * classe de mixin pour en extraire les annotations de niveau classe via
     * l'API Class-File du JDK, sans charger les classes.
     */
    private fun readMixinTargets(container: ModContainer, mixinConfig: String): List<String> {
        val jsonPath = container.findPath(mixinConfig).orElse(null) ?: return emptyList()
        val root = Json.parseToJsonElement(Files.readString(jsonPath, StandardCharsets.UTF_8)).jsonObject
        // Without a `package` field, class paths cannot be resolved, so the config yields no
        // targets.
        val mixinPackage = root["package"]?.jsonPrimitive?.content ?: return emptyList()

        // Les trois catégories (commun, client, serveur) ciblent des classes du jeu.
        val mixinClasses = listOf("mixins", "client", "server").flatMap { key ->
            (root[key] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        }

        // A sorted set removes duplicate targets across classes and gives a deterministic order.
        val targets = sortedSetOf<String>()
        mixinClasses.forEach { className ->
            val classPath = container
                .findPath("${mixinPackage.replace('.', '/')}/${className.replace('.', '/')}.class")
                .orElse(null) ?: return@forEach
            // The Class-File API parses the raw bytes without loading or initialising the class.
            val classModel = ClassFile.of().parse(Files.readAllBytes(classPath))
            // Both invisible and visible annotation tables are searched, so the `@Mixin`
            // annotation is found whichever retention it was compiled with.
            val annotations = classModel.findAttribute(Attributes.runtimeInvisibleAnnotations())
                .map { it.annotations() }.orElse(emptyList()) +
                classModel.findAttribute(Attributes.runtimeVisibleAnnotations())
                    .map { it.annotations() }.orElse(emptyList())

            annotations
                .filter { it.className().stringValue() == MIXIN_ANNOTATION_DESCRIPTOR }
                .forEach { mixin ->
                    mixin.elements().forEach { pair ->
                        // `value = {Cible.class}` et/ou `targets = {"cible.de.Fqn"}`.
                        (pair.value() as? AnnotationValue.OfArray)?.values()?.forEach { reference ->
                            when (reference) {
                                is AnnotationValue.OfClass ->
                                    targets.add(
                                        reference.className().stringValue()
                                            .removePrefix("L").removeSuffix(";").replace('/', '.')
                                    )

                                is AnnotationValue.OfString ->
                                    targets.add(reference.stringValue().replace('/', '.'))

                                else -> {}
                            }
                        }
                    }
                }
        }
        return targets.toList()
    }

    /**
     * Cherche, dans les `.class` de chaque autre mod, les marqueurs d'Integrity:
     *  - chemin de package interne (`fr/elrerex/integrity`);
     *  - nom qualifié du package (`fr.elrerex.integrity`).
     */
    private fun scanModReferences(loader: FabricLoader): List<ModReference> {
        val references = ArrayList<ModReference>()
        loader.allMods.forEach { container ->
            val id = container.metadata.id
            if (id == IntegrityMod.MOD_ID || id in SKIPPED_MOD_IDS) return@forEach
            try {
                // If scanning fails partway, the references already added for this mod are kept.
                scanModJarsForReferences(container, references)
            } catch (e: Exception) {
                IntegrityMod.LOGGER.warn("Cannot scan mod {} for references to Integrity", id, e)
            }
            // `scanModJarsForReferences` also stops at the limit; this check then ends the loop
            // over mods.
            if (references.size >= MAX_REFERENCES) return references
        }
        return references
    }

    private fun scanModJarsForReferences(container: ModContainer, references: MutableList<ModReference>) {
        // A mod may have several root paths; each one is walked in turn.
        container.rootPaths.forEach { root ->
            Files.walk(root).use { walk ->
                walk.iterator().forEach { file ->
                    if (references.size >= MAX_REFERENCES) return
                    if (!file.toString().endsWith(".class") || !Files.isRegularFile(file)) return@forEach
                    val bytes = Files.readAllBytes(file)
                    // A class file yields at most one reference, however many markers it contains.
                    if (MARKER_SIGNATURES.any { containsSequence(bytes, it) }) {
                        references += ModReference(
                            modId = container.metadata.id.take(MAX_NAME),
                            entry = root.relativize(file).toString()
                                .replace('\\', '/')
                                .take(MAX_STRING),
                        )
                    }
                }
            }
        }
    }

    private fun containsSequence(haystack: ByteArray, needle: ByteArray): Boolean {
        // An empty needle, or a haystack shorter than the needle, never matches.
        if (needle.isEmpty() || haystack.size < needle.size) return false
        val firstNeedleByte = needle[0]
        // The upper bound is inclusive. For a haystack of 10 bytes and a needle of 3 bytes, the
        // last start index checked is 7.
        for (index in 0..haystack.size - needle.size) {
            // Bytes other than the needle's first byte are skipped before the full comparison.
            if (haystack[index] != firstNeedleByte) continue
            var matches = true
            for (offset in 1 until needle.size) {
                if (haystack[index + offset] != needle[offset]) {
                    matches = false
                    break
                }
            }
            if (matches) return true
        }
        return false
    }

    /**
     * `toRealPath` resolves symlinks but requires the path to exist. Otherwise the fallback is
     * absolute and normalised, without symlink resolution.
     */
    private fun canonicalPath(path: Path): Path = try {
        path.toRealPath()
    } catch (_: Exception) {
        path.toAbsolutePath().normalize()
    }

    private fun relativeEntryName(gameDir: Path, file: Path): String {
        val canonical = canonicalPath(file)
        // `Path.startsWith` compares whole name components. For a game directory `/g`, the file
        // `/g/mods/a.jar` gives `mods/a.jar`, while `/gx/a.jar` stays absolute.
        val portable = if (canonical.startsWith(gameDir)) {
            gameDir.relativize(canonical).toString()
        } else {
            canonical.toString()
        }
        // Backslashes are replaced by `/` so names look the same on every platform, then the
        // result is cut to `MAX_STRING` characters.
        return portable.replace('\\', '/').take(MAX_STRING)
    }
}
